/*
 * Per-device outcome element of an action response, filled either through the two-argument
 * constructor or through the setters.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.action;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The outcome of an action on one device.
 */
@Root(name = "result", strict = false)
public class Result {

    @Element(name = "message_status", required = false)
    private Boolean messageStatus;

    @Element(name = "failure_reason", required = false)
    private String failureReason;

    /**
     * The empty constructor leaves both fields null and gives the XML framework a way to create
     * instances.
     */
    public Result() {
    }

    public Result(Boolean messageStatus, String failureReason) {
        this.messageStatus = messageStatus;
        this.failureReason = failureReason;
    }

    public void setMessageStatus(Boolean messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
