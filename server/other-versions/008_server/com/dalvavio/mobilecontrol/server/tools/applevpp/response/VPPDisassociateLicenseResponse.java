/*
 * Carries the JSON reply to a license disassociation call: the status, the error message and
 * number, and the affected license. Unlike the association reply, it holds no user. Jackson fills
 * it and ignores unknown keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicense;

/**
 * Contains the response to a disassociation request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPDisassociateLicenseResponse
{

    private int status;
    private String errorMessage;
    private int errorNumber;
    private VPPLicense license;


    public int getStatus()
    {
        return status;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Reads as 0 when the reply has no errorNumber key, so a 0 cannot be told apart from an absent
     * value.
     */
    public int getErrorNumber()
    {
        return errorNumber;
    }

    public VPPLicense getLicense()
    {
        return license;
    }

    @Override
    public String toString()
    {
        return "VPPDisassociateLicenseResponse [status=" + status + ", errorMessage=" + errorMessage + ", errorNumber="
                + errorNumber + ", license=" + license + "]";
    }
}
