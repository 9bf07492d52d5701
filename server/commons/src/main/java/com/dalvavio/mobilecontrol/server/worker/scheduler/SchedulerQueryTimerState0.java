/*
 * Runs a fixed-interval timer whose ticks call the scheduler worker's state 0 query handler, but
 * only while the legacy transitions flag is on. init creates the timer once at startup from the
 * configured interval, and timeout handles each tick.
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
 * Startup runs init at deployment, and DependsOn initialises the configuration first because init
 * reads it. The default container write lock lets only one tick run at a time.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState0 implements Serializable
{

    private static final long serialVersionUID = 2275682995507212706L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState0.class);

    public static final String QUERY_TIMER_0_NAME = "QUERY_TIMER_STATE_0";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SchedulerWorker schedulerWorker;


    @PostConstruct
    public void init()
    {
        long queryInterval0 = config.getCoreQueryInterval0();

        LOGGER.info("creating timer \"" + QUERY_TIMER_0_NAME + "\" with " + queryInterval0 + "ms interval");
        // The interval is both the first delay and the period, so 60000 ms gives a tick after 60 s
        // and then every 60 s. The timer is non-persistent, so each startup creates it again.
        timerService.createIntervalTimer(queryInterval0, queryInterval0, new TimerConfig(QUERY_TIMER_0_NAME, false));

        LOGGER.info("timer \"" + QUERY_TIMER_0_NAME + "\" created");
    }


    @Timeout
    protected void timeout(final Timer timer) {
        // The flag is read on every tick, so while it is off the timer keeps firing but does no
        // work.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer0();
    }
}
