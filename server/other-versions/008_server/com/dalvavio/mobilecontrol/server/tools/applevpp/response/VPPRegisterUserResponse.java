/*
 * Carries the JSON reply to a user registration call: the registered user, the status, the error
 * message and the error number. Jackson fills it and ignores unknown keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

/**
 * Contains the response to a registerUser() request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPRegisterUserResponse
{

    private VPPUser user;
    private int status;
    private String errorMessage;
    private int errorNumber;


    /**
     * Null when the reply has no user key; the status and error number then read as 0 unless the
     * reply set them.
     */
    public VPPUser getUser()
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
        return "VPPRegisterUserResponse [user=" + user + ", status=" + status + ", errorMessage=" + errorMessage
                + ", errorNumber=" + errorNumber + "]";
    }
}
