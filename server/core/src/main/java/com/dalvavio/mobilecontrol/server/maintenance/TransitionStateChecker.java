/*
 * Runs transition state checks on a container timer that switches phases after the first check
 * that does not throw. At startup, a non-persistent interval timer tagged with the state-0 name
 * first fires after 10 s and then every 5 min. When one of its timeouts calls checkState(0)
 * without an exception, that timer cancels itself and creates a state-1 timer whose delay and
 * period both come from the configured check interval. State-1 timeouts only run the check. The
 * bean is initialised after ClusterNodeController, and as a container-managed singleton with the
 * default lock its timeouts run one at a time.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.TransitionStateTools;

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
 * Timer that periodically checks the processing state of transitions. Until the first
 * successful check it runs at a fixed interval; afterwards it is replaced by a timer using
 * <code>{@link MdmSystemConfiguration#getTransitionStateCheckInterval()}</code>.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn(value = { "ClusterNodeController" })
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class TransitionStateChecker implements Serializable {
    
    private static final long serialVersionUID = -3201142873106506475L;

    // The timer info strings tell timeout() which phase the firing timer belongs to; a timer with
    // any other info does nothing.
    public static final String TRANSITION_CHECKER_TIMER_STATE_0 = "TRANSITION_CHECKER_TIMER_STATE_0";
    public static final String TRANSITION_CHECKER_TIMER_STATE_1 = "TRANSITION_CHECKER_TIMER_STATE_1";

    @Inject private Logger logger;
    @Resource private TimerService timerService;
    
    @Inject private TransitionStateTools transitionStateTools;
    @Inject private MdmSystemConfiguration config;
    
    /** The startup timer service start in ms for every first success request. */
    private final long initialTimeOut = 10 * 1000;
    
    /** The timer service interval in ms after which every first success request is repeated. */
    private final long intervalUntilFirstSuccess =  5 * 60 * 1000;

    
    // Runs once when the container creates this startup singleton; because the TimerConfig marks
    // the timer non-persistent, it is not kept across restarts and is created again here on each
    // start.
    @PostConstruct
    public void init() {
        
        logger.info("creating timer \"" + TRANSITION_CHECKER_TIMER_STATE_0
                + "\" with initial of " + initialTimeOut + "ms"
                + " and general interval of " + intervalUntilFirstSuccess + "ms");
        
        timerService.createIntervalTimer(initialTimeOut, intervalUntilFirstSuccess, new TimerConfig(TRANSITION_CHECKER_TIMER_STATE_0, false));
        
        logger.info("timer \"" + TRANSITION_CHECKER_TIMER_STATE_0 + "\" created");

    }
    
    @Timeout
    private void timeout(Timer timer) {
        
        // Read on every firing but used only when the state-1 timer is created, so a later change
        // to the configured interval does not alter an already running state-1 timer.
        long interval = config.getTransitionStateCheckInterval();
        
        if (TRANSITION_CHECKER_TIMER_STATE_0.equals(timer.getInfo()) || TRANSITION_CHECKER_TIMER_STATE_1.equals(timer.getInfo())) {
            
            // If the check throws, the phase switch below is skipped and the state-0 timer keeps
            // retrying every 5 minutes; "success" in the log means only that no exception
            // occurred.
            transitionStateTools.checkState(0);
        }
        
        // Reached only for the state-0 timer after its check returned; cancelling it before
        // creating the state-1 timer makes the switch happen once.
        if (TRANSITION_CHECKER_TIMER_STATE_0.equals(timer.getInfo())) {
            
            logger.info("success in checking transition states, cancelling timer \"" + TRANSITION_CHECKER_TIMER_STATE_0
                    + "\" with " + intervalUntilFirstSuccess + "ms" + " general interval");
            
            timer.cancel();
            
            logger.info("timer \"" + TRANSITION_CHECKER_TIMER_STATE_0 + "\" cancelled");
            logger.info("creating timer \"" + TRANSITION_CHECKER_TIMER_STATE_1 + "\" with overall interval of " + interval + "ms");
            
            // The value is used as milliseconds for both delay and period, so with 60000
            // configured the next check runs 60 s after the switch and then every 60 s.
            timerService.createIntervalTimer(interval, interval, new TimerConfig(TRANSITION_CHECKER_TIMER_STATE_1, false));

            logger.info("timer \"" + TRANSITION_CHECKER_TIMER_STATE_1 + "\" created");
        }
    }
}
