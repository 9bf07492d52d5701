/*
 * Carries the JSON reply to a user retirement call, which holds nothing beyond the status, error
 * message and error number. Jackson fills it and skips unknown keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Contains the response to a retireUser() request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPRetireUserResponse
{

    private int status;
    private String errorMessage;
    private int errorNumber;


    /**
     * Stays 0 when the reply has no status key.
     */
    public int getStatus()
    {
        return status;
    }


    public String getErrorMessage()
    {
        return errorMessage;
    }


    public int getErrorNumber()
    {
        return errorNumber;
    }


    @Override
    public String toString()
    {
        return "VPPRetireUserResponse [status=" + status + ", errorMessage=" + errorMessage + ", errorNumber="
                + errorNumber + "]";
    }
}
