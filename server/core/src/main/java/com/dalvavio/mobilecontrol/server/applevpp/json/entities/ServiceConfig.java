/*
 * Read-only Jackson binding of the VPP service configuration: the URL of each service, the batch
 * limits for manage licenses requests, and the list of error codes. getErrorCodeByNumber searches
 * that list in order. A missing URL stays null, a missing limit stays 0 and a missing list stays
 * null, so callers must be ready for all three.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The service configuration of the VPP service: the URL of each service, the batch limits of a manage licenses
 * request and the error codes the services answer with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceConfig {

    @JsonProperty("getLicensesSrvUrl")
    private String getLicensesSrvUrl;

    @JsonProperty("getUsersSrvUrl")
    private String getUsersSrvUrl;

    @JsonProperty("getUserSrvUrl")
    private String getUserSrvUrl;

    @JsonProperty("getVPPAssetsSrvUrl")
    private String getVPPAssetsSrvUrl;

    @JsonProperty("registerUserSrvUrl")
    private String registerUserSrvUrl;

    @JsonProperty("retireUserSrvUrl")
    private String retireUserSrvUrl;

    @JsonProperty("manageVPPLicensesByAdamIdSrvUrl")
    private String manageVPPLicensesByAdamIdSrvUrl;

    /**
     * 0 when the configuration omits it.
     */
    @JsonProperty("maxBatchAssociateLicenseCount")
    private int maxBatchAssociateLicenseCount;

    @JsonProperty("maxBatchDisassociateLicenseCount")
    private int maxBatchDisassociateLicenseCount;

    /**
     * Null when the configuration has no errorCodes key, which is why the lookup checks it first.
     */
    @JsonProperty("errorCodes")
    private List<ErrorCode> errorCodes;

    public String getGetLicensesSrvUrl() {
        return getLicensesSrvUrl;
    }

    public String getGetUsersSrvUrl() {
        return getUsersSrvUrl;
    }

    public String getGetUserSrvUrl() {
        return getUserSrvUrl;
    }

    public String getGetVPPAssetsSrvUrl() {
        return getVPPAssetsSrvUrl;
    }

    public String getRegisterUserSrvUrl() {
        return registerUserSrvUrl;
    }

    public String getRetireUserSrvUrl() {
        return retireUserSrvUrl;
    }

    public String getManageVPPLicensesByAdamIdSrvUrl() {
        return manageVPPLicensesByAdamIdSrvUrl;
    }

    public int getMaxBatchAssociateLicenseCount() {
        return maxBatchAssociateLicenseCount;
    }

    public int getMaxBatchDisassociateLicenseCount() {
        return maxBatchDisassociateLicenseCount;
    }

    /**
     * The error code with the given number, or null when the configuration does not list it.
     */
    public ErrorCode getErrorCodeByNumber(int errorNumber) {
        // A missing list is treated the same as a list with no match.
        if (errorCodes != null) {
            for (ErrorCode errorCode : errorCodes) {
                // The first entry with the number wins if the configuration lists a number twice.
                if (errorCode.getErrorNumber() == errorNumber) {
                    return errorCode;
                }
            }
        }
        // A null passed on to AppleVPPException becomes the message "null" through String.valueOf.
        return null;
    }

    @Override
    public String toString() {
        // Leaves out the batch limits and error codes, so a logged configuration does not show
        // them.
        return "ServiceConfig [getLicensesSrvUrl=" + getLicensesSrvUrl + ", getUsersSrvUrl=" + getUsersSrvUrl
                + ", getUserSrvUrl=" + getUserSrvUrl + ", getVPPAssetsSrvUrl=" + getVPPAssetsSrvUrl
                + ", registerUserSrvUrl=" + registerUserSrvUrl + ", retireUserSrvUrl=" + retireUserSrvUrl
                + ", manageVPPLicensesByAdamIdSrvUrl=" + manageVPPLicensesByAdamIdSrvUrl + "]";
    }
}
