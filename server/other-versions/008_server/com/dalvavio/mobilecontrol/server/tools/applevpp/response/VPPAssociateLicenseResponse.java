/*
 * Carries the JSON reply to a license association call: a status code, an error message and
 * number, the license with its user, and the user. Jackson fills the fields and skips unknown
 * keys, and callers read them only through the getters.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

/**
 * Contains the response to a association request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPAssociateLicenseResponse
{

    private int status;
    private String errorMessage;
    private int errorNumber;
    private VPPLicenseWithUser license;
    private VPPUser user;


    /**
     * Stays 0 when the reply has no status key, since an int field cannot hold null.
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

    public VPPLicenseWithUser getLicense()
    {
        return license;
    }


    public VPPUser getUser()
    {
        return user;
    }


    @Override
    public String toString()
    {
        return "VPPAssociateLicenseResponse [status=" + status + ", errorMessage=" + errorMessage + ", errorNumber="
                + errorNumber + ", license=" + license + ", user=" + user + "]";
    }
}
