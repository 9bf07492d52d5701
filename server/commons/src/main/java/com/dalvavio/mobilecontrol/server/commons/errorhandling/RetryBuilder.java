/*
 * Collects retry settings fluently and hands them to RetryHandler: the attempt count (default 3),
 * the delay (default 100 ms), cancel predicates and an optional pre-retry action. execute and
 * executeDelayed package these into a RetryState and pass it to the handler's addTimer. execute
 * first runs the action once immediately and schedules only if it throws and no cancel predicate
 * matches; executeDelayed schedules without running first. Instances come only from the
 * package-private constructor.
 */
package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.jboss.logging.Logger;

public class RetryBuilder {
    private static final Logger LOGGER = Logger.getLogger(RetryBuilder.class);

    private int timesToRepeat = 3;

    private long millisToDelay = 100;

    private List<Predicate<Exception>> cancelConditions;

    private RetryHandler retryHandler;

    private RetryHandler.RetryAction preRetryAction = null;

    RetryBuilder(RetryHandler retryHandler) {
        this.retryHandler = retryHandler;
        this.cancelConditions = new LinkedList<>();
    }

    /**
     * Rejects values below 1, so times(0) throws; times(1) is accepted.
     */
    public RetryBuilder times(int timesToRepeat) {
        if (timesToRepeat < 1) {
            throw new IllegalArgumentException("timesToRepeat must be greater than zero.");
        }

        this.timesToRepeat = timesToRepeat;
        return this;
    }

    /**
     * Zero is allowed; only negative delays throw.
     */
    public RetryBuilder delay(long millisToDelay) {
        if (millisToDelay < 0) {
            throw new IllegalArgumentException("delay must not be negative");
        }

        this.millisToDelay = millisToDelay;
        return this;
    }

    /**
     * Predicates accumulate in the builder's list and are never removed, so each one applies to
     * every later execute or executeDelayed on this builder.
     */
    public RetryBuilder cancelRetryOnException(Predicate<Exception> cancelCondition) {
        cancelConditions.add(cancelCondition);
        return this;
    }

    public RetryBuilder preRetryAction(RetryHandler.RetryAction action) {
        this.preRetryAction = action;
        return this;
    }

    public void executeDelayed(RetryHandler.RetryAction action) {
        RetryState retryState = new RetryState(action, timesToRepeat, millisToDelay, cancelConditions, preRetryAction);
        retryHandler.addTimer(retryState);
    }

    public void execute(RetryHandler.RetryAction action) {
        boolean needsRetry = false;
        RetryState retryState = new RetryState(action, timesToRepeat, millisToDelay, cancelConditions, preRetryAction);

        try {
            retryState.executeAction();
        } catch (Exception e) {
            needsRetry = true;
            // The first matching predicate stops the search: with a predicate "e instanceof
            // IllegalStateException", such an exception is logged as a final failure and nothing
            // is scheduled.
            for (Predicate<Exception> cancelCondition : retryState.getCancelConditions()) {
                if (cancelCondition.test(e)) {
                    LOGGER.error("canceling retry due to exception: " + e.getClass().getSimpleName());
                    needsRetry = false;
                    break;
                }
            }

            if (needsRetry) {
                // The log counts this as the first retry of timesToRepeat; any further attempts
                // are driven by the scheduled RetryState, not by this method.
                LOGGER.error("action executed with error. creating 1 of " + timesToRepeat + " retry actions. will be executed in " + millisToDelay + " ms", e);
                retryHandler.addTimer(retryState);
            } else {
                LOGGER.error("action finally failed. no more retries left.", e);
            }
        }
    }

    public int getTimesToRepeat() {
        return timesToRepeat;
    }

    public long getMillisToDelay() {
        return millisToDelay;
    }
}
