package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error the VPP service can answer with: its number and message, as the service configuration lists them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCode {

    @JsonProperty("errorNumber")
    private int errorNumber;

    @JsonProperty("errorMessage")
    private String errorMessage;

    public int getErrorNumber() {
        return errorNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorCode [errorNumber=" + errorNumber + ", errorMessage=" + errorMessage + "]";
    }
}
