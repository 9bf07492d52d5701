package com.dalvavio.mobilecontrol.server.monitoring;

/**
 * One timed call of a bean method: the method's name and how long the call took (milliseconds).
 */
public class CallEvent {

    private final String method;
    private final long duration;

    public CallEvent(String method, long duration) {
        this.method = method;
        this.duration = duration;
    }

    public String getMethod() {
        return method;
    }

    public long getDuration() {
        return duration;
    }
}
