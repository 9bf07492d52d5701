/*
 * Lists the enrollment types and the string each one is sent as.
 */
package com.dalvavio.mobilecontrol.server.commons.clientapi.backend;

/**
 * Supported enrollment types
 */
public enum SupportedEnrollmentType {

    FULL("full"),
    DALVAVIO_CONTAINER("sophoscontainer");

    private String transferName;

    private SupportedEnrollmentType(String transferName) {
        this.transferName = transferName;
    }

    public String transferName() {
        return transferName;
    }

    /**
     * String conversion yields the transfer name, not the constant name, so FULL prints as "full".
     */
    @Override
    public String toString() {
        return transferName;
    }
}
