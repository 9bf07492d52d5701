/*
 * Carries one JSON reply to a user listing call: a list of users, a status, a total count, the
 * error fields, and batch and since-modified tokens kept as plain strings. Jackson fills it and
 * skips unknown keys, and callers read every value through the getters.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

import java.util.List;

/**
 * Contains the response to a getUsers() request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetUsersResponse
{

    private List<VPPUser> users;

    private int status;
    private int totalCount;
    private String errorMessage;
    private int errorNumber;
    private String batchToken;
    private String sinceModifiedToken;


    /**
     * Returns the held list itself, which is null when the reply had no users key.
     */
    public List<VPPUser> getUsers()
    {
        return users;
    }

    public int getStatus()
    {
        return status;
    }


    public int getTotalCount()
    {
        return totalCount;
    }


    public String getErrorMessage()
    {
        return errorMessage;
    }


    public int getErrorNumber()
    {
        return errorNumber;
    }


    public String getBatchToken()
    {
        return batchToken;
    }

    public String getSinceModifiedToken()
    {
        return sinceModifiedToken;
    }

    @Override
    public String toString()
    {
        // Prints only the list size, showing null as 0. For example, a reply without users gives
        // users size=0.
        return "VPPGetUsersResponse [users size=" + ((users != null) ? users.size() : 0) + ", status=" + status
                + ", totalCount=" + totalCount + ", errorMessage=" + errorMessage + ", errorNumber=" + errorNumber
                + ", batchToken=" + batchToken + ", sinceModifiedToken=" + sinceModifiedToken + "]";
    }
}
