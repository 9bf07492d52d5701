/*
 * Keeps a repeating timer that, on each tick, calls the scheduler worker's state 11 query handler
 * whenever the legacy transitions flag is set. The timer is created once in init from the
 * configured interval, and timeout runs on every tick.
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
 * The singleton is created at deployment after the configuration bean, which init needs.
 * Container-managed concurrency with its default write lock runs ticks one at a time.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState11 implements Serializable {

    private static final long serialVersionUID = 8790293688950413665L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState11.class);

    public static final String QUERY_TIMER_11_NAME = "QUERY_TIMER_STATE_11";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SchedulerWorker schedulerWorker;


    @PostConstruct
    public void init() {
        long interval = config.getCoreQueryInterval11();
        LOGGER.info("creating timer \"" + QUERY_TIMER_11_NAME + "\" with " + interval + "ms interval");
        // A negative interval makes createIntervalTimer throw and fails bean startup. Otherwise,
        // for 30000 ms, ticks fall at 30 s, 60 s and so on, and the non-persistent timer is
        // rebuilt on every startup.
        timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_11_NAME, false));
        LOGGER.info("timer \"" + QUERY_TIMER_11_NAME + "\" created");
    }

    @Timeout
    protected void timeout(final Timer timer) {
        // Without the flag the tick returns at once, yet the timer stays scheduled.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer11();
    }
}
