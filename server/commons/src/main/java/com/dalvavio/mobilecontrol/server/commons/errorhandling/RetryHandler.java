/*
 * Schedules a failed action to run again on a non-persistent single-action EJB timer and, each
 * time the timer fires, runs it and decides from any exception whether to schedule another timer.
 * A RetryState travels as the timer info and carries the action, the delay, the attempt count, the
 * retry limit and the cancel predicates from one firing to the next.
 */
package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import java.util.function.Predicate;

import javax.annotation.Resource;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.jboss.logging.Logger;

/**
 * Runs actions again after a delay when they failed. Use {@link #retry()} to configure and start an action; the
 * retries run on non-persistent EJB timers.
 */
@Singleton
public class RetryHandler {

    private static final Logger LOGGER = Logger.getLogger(RetryHandler.class);

    /**
     * An action that may be retried.
     */
    @FunctionalInterface
    public interface RetryAction {
        void execute() throws Exception;
    }

    @Resource
    private TimerService timerService;

    /**
     * @return a new retry configuration bound to this handler
     */
    public RetryBuilder retry() {
        return new RetryBuilder(this);
    }

    /**
     * Package-private. The delay is read from the state, so every retry of one action waits the
     * same time. The false flag makes the timer non-persistent, so pending retries do not survive
     * a server restart.
     */
    void addTimer(final RetryState retryState) {
        timerService.createSingleActionTimer(retryState.getMillisToDelay(), new TimerConfig(retryState, false));
    }

    @Timeout
    public void onTimeout(final Timer timer) {
        final RetryState retryState = (RetryState) timer.getInfo();
        // Counts this run before anything executes, so the first timer firing is attempt 1
        // whatever its outcome.
        final int attempt = retryState.nextAttempt();
        try {
            // The optional pre-retry action runs before each attempt. If it throws, the main
            // action is skipped and that exception goes through the same cancel and retry checks.
            if (retryState.getPreRetryAction() != null) {
                retryState.getPreRetryAction().execute();
            }
            // On success nothing is logged and no new timer is set, which ends the chain.
            retryState.executeAction();
        } catch (Exception e) {
            // Predicates are tested in list order. The first match ends all retries, and only the
            // exception's class name is logged, without a stack trace.
            for (Predicate<Exception> cancelCondition : retryState.getCancelConditions()) {
                if (cancelCondition.test(e)) {
                    LOGGER.error("canceling retry due to exception: " + e.getClass().getSimpleName());
                    return;
                }
            }
            // With timesToRepeat 3, failures on attempts 1 and 2 schedule another timer, and a
            // failure on attempt 3 ends here. A limit of 0 or less never reschedules.
            if (attempt < retryState.getTimesToRepeat()) {
                LOGGER.error("retry " + attempt + " of " + retryState.getTimesToRepeat() + " failed. next retry in "
                    + retryState.getMillisToDelay() + " ms", e);
                addTimer(retryState);
            } else {
                LOGGER.error("action finally failed. no more retries left.", e);
            }
        }
    }
}
