/*
 * Maintains an interval timer that, on every tick, calls the scheduler worker's state 8 query
 * handler provided the legacy transitions flag is set. init creates the timer at startup from the
 * configured interval, and timeout handles each firing.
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
 * The bean is instantiated at deployment once the configuration bean, needed by init, is ready.
 * Container-managed concurrency with the default write lock runs one tick at a time.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState8 implements Serializable {

    private static final long serialVersionUID = 444450950873397705L;
    private static final Logger LOGGER = Logger.getLogger(SchedulerQueryTimerState8.class);

    public static final String QUERY_TIMER_8_NAME = "QUERY_TIMER_STATE_8";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SchedulerWorker schedulerWorker;


    @PostConstruct
    public void init() {
        long interval = config.getCoreQueryInterval8();
        LOGGER.info("creating timer \"" + QUERY_TIMER_8_NAME + "\" with " + interval + "ms interval");
        // Initial delay and period are the same value, so 15000 ms gives ticks at 15 s, 30 s and
        // so on. A negative interval throws here, and the non-persistent timer is recreated on
        // each restart.
        timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_8_NAME, false));
        LOGGER.info("timer \"" + QUERY_TIMER_8_NAME + "\" created");
    }

    @Timeout
    protected void timeout(final Timer timer) {
        // The flag is evaluated per tick, so disabling it stops the work while the timer keeps
        // running.
        if(!config.getTransitionsLegacyLevel()) return;
        schedulerWorker.handleQueryTimer8();
    }
}
