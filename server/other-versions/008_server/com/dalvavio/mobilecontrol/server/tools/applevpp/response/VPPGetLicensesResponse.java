/*
 * Carries one JSON reply to a license listing call: a list of licenses with their users, a status,
 * a total count, the error fields and two tokens. batchToken and sinceModifiedToken are stored as
 * plain strings and returned unchanged. Unknown keys are ignored during deserialization.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;

import java.util.List;

/**
 * Contains the response to a getLicenses() request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetLicensesResponse
{

    private List<VPPLicenseWithUser> licenses;

    private int status;
    private int totalCount;
    private String errorMessage;
    private int errorNumber;
    private String batchToken;
    private String sinceModifiedToken;


    /**
     * Returns the held list itself rather than a copy, so changes made through it affect this
     * object. It is null when the reply has no licenses key.
     */
    public List<VPPLicenseWithUser> getLicenses()
    {
        return licenses;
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
        // Logs the list size instead of its contents. A null list prints as 0, so #licenses=0
        // covers both a missing list and an empty one.
        return "VPPGetLicensesResponse [#licenses=" + ((licenses != null) ? licenses.size() : 0) + ", status="
                + status + ", totalCount=" + totalCount + ", errorMessage=" + errorMessage + ", errorNumber="
                + errorNumber + ", batchToken=" + batchToken + ", sinceModifiedToken=" + sinceModifiedToken + "]";
    }
}
