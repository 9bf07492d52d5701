/*
 * Jackson-mapped answer to the unenroll request. Unknown properties are ignored.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to the unenrollment: status 0 is okay.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollCustomerResponseJson {

    /**
     * Reads as 0, the okay value, when the JSON has no status, so a missing field cannot be told
     * apart from success.
     */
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
