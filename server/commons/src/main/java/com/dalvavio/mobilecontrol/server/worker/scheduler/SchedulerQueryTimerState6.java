/*
 * Schedules a periodic timer that calls the scheduler worker's state 6 query handler on each tick
 * while the legacy transitions flag holds. The interval comes from the system configuration once,
 * in init, which creates the timer that timeout then serves.
 */
package com.dalvavio.mobilecontrol.server.worker.scheduler;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * The bean is built eagerly at deployment, after the configuration bean that init reads. The
 * default container write lock keeps ticks from overlapping.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState6 implements Serializable {

    private static final long serialVersionUID = -2574101149429409989L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState6.class);

    public static final String QUERY_TIMER_6_NAME = "QUERY_TIMER_STATE_6";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SchedulerWorker schedulerWorker;
    
    
    @PostConstruct
    public void init() {
        long interval = config.getCoreQueryInterval6();
        LOGGER.info("creating timer \"" + QUERY_TIMER_6_NAME + "\" with " + interval + "ms interval");
        // Both durations equal the interval, so 5000 ms yields ticks at 5 s, 10 s and onward. A
        // negative value makes the call throw, and being non-persistent, the timer is recreated on
        // each startup.
        timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_6_NAME, false));
        LOGGER.info("timer \"" + QUERY_TIMER_6_NAME + "\" created");
    }

    @Timeout
    protected void timeout(final Timer timer) {
        // The flag is read on every tick; when it is off the tick ends without calling the worker.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer6();
    }
    
    
}
