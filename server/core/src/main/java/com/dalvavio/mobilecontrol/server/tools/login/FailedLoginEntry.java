/*
 * Holds a failure reason code and free-text info with no setters, so both are fixed at
 * construction or stay null from the empty constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.login;

/**
 * Represents a failed login entry
 */
public class FailedLoginEntry {

    private Integer reasonCode;

    private String info;

    public FailedLoginEntry() {
    }

    public FailedLoginEntry(Integer reasonCode, String info) {
        this.reasonCode = reasonCode;
        this.info = info;
    }

    public Integer getReasonCode() {
        return reasonCode;
    }

    public String getInfo() {
        return info;
    }

}
