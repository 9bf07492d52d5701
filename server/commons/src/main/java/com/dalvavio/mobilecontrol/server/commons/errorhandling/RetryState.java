package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

/**
 * State of an action under retry: the action, how often and how late it is repeated, and when to give up. It is
 * the info of non-persistent timers only, so the actions are never written out.
 */
public class RetryState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RetryHandler.RetryAction action;

    private final int timesToRepeat;

    private final long millisToDelay;

    private final List<Predicate<Exception>> cancelConditions;

    private final RetryHandler.RetryAction preRetryAction;

    private int attempts;

    public RetryState(RetryHandler.RetryAction action, int timesToRepeat, long millisToDelay,
        List<Predicate<Exception>> cancelConditions, RetryHandler.RetryAction preRetryAction) {
        this.action = action;
        this.timesToRepeat = timesToRepeat;
        this.millisToDelay = millisToDelay;
        this.cancelConditions = cancelConditions;
        this.preRetryAction = preRetryAction;
    }

    public void executeAction() throws Exception {
        action.execute();
    }

    /**
     * @return the number of the retry that is about to run, counting from 1
     */
    synchronized int nextAttempt() {
        return ++attempts;
    }

    public int getTimesToRepeat() {
        return timesToRepeat;
    }

    public long getMillisToDelay() {
        return millisToDelay;
    }

    public List<Predicate<Exception>> getCancelConditions() {
        return cancelConditions;
    }

    public RetryHandler.RetryAction getPreRetryAction() {
        return preRetryAction;
    }
}
