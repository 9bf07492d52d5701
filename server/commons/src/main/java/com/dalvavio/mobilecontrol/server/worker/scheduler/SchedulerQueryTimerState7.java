/*
 * Owns a repeating timer whose ticks invoke the scheduler worker's state 7 query handler as long
 * as the legacy transitions flag is on. init builds the timer once from the configured interval,
 * and timeout responds to each tick.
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
 * Startup makes init run at deployment, and DependsOn ensures the configuration bean exists before
 * its interval is read. The default write lock serialises timeout calls.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState7 implements Serializable {

    private static final long serialVersionUID = -982490411457348897L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState7.class);

    public static final String QUERY_TIMER_7_NAME = "QUERY_TIMER_STATE_7";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SchedulerWorker schedulerWorker;


    @PostConstruct
    public void init() {
        long interval = config.getCoreQueryInterval7();
        LOGGER.info("creating timer \"" + QUERY_TIMER_7_NAME + "\" with " + interval + "ms interval");
        // The interval is used as both first delay and repeat, so with 120000 ms the ticks fall at
        // 2 and 4 minutes. The timer is not persisted and is created again at each startup.
        timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_7_NAME, false));
        LOGGER.info("timer \"" + QUERY_TIMER_7_NAME + "\" created");
    }

    @Timeout
    protected void timeout(final Timer timer) {
        // Each tick rechecks the flag, so while it is off the timer fires but skips the worker.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer7();
    }
}
