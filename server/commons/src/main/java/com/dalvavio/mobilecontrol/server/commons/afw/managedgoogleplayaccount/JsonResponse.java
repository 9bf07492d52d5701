package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common part of the answers of the managed Google Play enrollment service: 0 is okay, anything else an error with its message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JsonResponse {

    private int status;

    private String errorMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
