/*
 * Creates one interval timer at startup and, on each tick, hands work to the scheduler worker's
 * state 13 query handler if the legacy transitions flag is on. init reads the interval from the
 * system configuration and registers the timer, which then drives timeout.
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
 * Startup triggers init during deployment, and DependsOn makes the configuration ready before it
 * is read. Under the default container write lock, one timeout runs at a time.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState13 implements Serializable {

    private static final long serialVersionUID = 8790293688950413665L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState13.class);

    public static final String QUERY_TIMER_13_NAME = "QUERY_TIMER_STATE_13";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    protected SchedulerWorker schedulerWorker;

    @PostConstruct
    public void init() {
        long interval = config.getCoreQueryInterval13();
        LOGGER.info("creating timer \"" + QUERY_TIMER_13_NAME + "\" with " + interval + "ms interval");
        // The same value serves as initial delay and period: with 10000 ms the ticks come at 10 s,
        // 20 s and 30 s. Because the timer is non-persistent, a restart creates it anew.
        timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_13_NAME, false));
        LOGGER.info("timer \"" + QUERY_TIMER_13_NAME + "\" created");
    }

    @Timeout
    protected void timeout(final Timer timer) {
        // The flag is checked per tick, so turning it off silences the work without cancelling the
        // timer.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer13();
    }
}
