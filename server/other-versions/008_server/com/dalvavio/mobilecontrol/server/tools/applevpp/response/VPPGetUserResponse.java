/*
 * Carries the JSON reply to a single-user lookup: the user with their licenses, plus the status,
 * error message and error number. Jackson fills it and ignores unknown keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUserWithLicenses;

/**
 * Contains the response to a getUser() request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetUserResponse
{

    private VPPUserWithLicenses user;
    private int status;
    private String errorMessage;
    private int errorNumber;


    public VPPUserWithLicenses getUser()
    {
        return user;
    }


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
        // Includes the user through its own toString, or the text null when the reply had no user.
        return "VPPGetUserResponse [user=" + user + ", status=" + status + ", errorMessage=" + errorMessage
                + ", errorNumber=" + errorNumber + "]";
    }
}
