package com.dalvavio.mobilecontrol.server.commons.servicestatus.transitions;

import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

/**
 * Fired when a transition's state was updated: the transition with its new status and error code, and
 * when the update happened (epoch millis).
 */
public class TransitionPerformanceEvent {

    private final Transition transition;

    private final long timestamp;

    public TransitionPerformanceEvent(final Transition transition) {
        this.transition = transition;
        this.timestamp = System.currentTimeMillis();
    }

    public Transition getTransition() {
        return transition;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
