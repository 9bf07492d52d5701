package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One association or disassociation of a manage licenses request that the VPP service did not carry out as asked:
 * whom it concerned and the error code. Whether it was an association is set after reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManageLicenseResult {

    @JsonProperty("clientUserIdStr")
    private String clientUserIdStr;

    @JsonProperty("serialNumber")
    private String serialNumber;

    @JsonProperty("licenseIdStr")
    private String licenseIdStr;

    @JsonProperty("errorCode")
    private int errorCode;

    @JsonProperty("errorMessage")
    private String errorMessage;

    private boolean associate;

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLicenseIdStr() {
        return licenseIdStr;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isAssociate() {
        return associate;
    }

    public void setAssociate(boolean associate) {
        this.associate = associate;
    }

    @Override
    public String toString() {
        return "ManageLicenseResult [associate=" + associate + ", clientUserIdStr=" + clientUserIdStr + ", serialNumber="
                + serialNumber + ", licenseIdStr=" + licenseIdStr + ", errorCode=" + errorCode + ", errorMessage="
                + errorMessage + "]";
    }
}
