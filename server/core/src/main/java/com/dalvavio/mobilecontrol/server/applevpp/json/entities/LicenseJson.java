/*
 * Read-only Jackson binding of one license entry, filled through annotated fields with unknown
 * properties ignored. Several JSON keys end in "Str" while their fields drop it (licenseIdStr to
 * licenseId, adamIdStr to adamId, userIdStr to userId), but clientUserIdStr keeps the suffix in
 * both places. A license names its holder through the user fields or the serial number, and the
 * fields that are absent stay null.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A license of the VPP account and whom (user or device) it is associated with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseJson {

    @JsonProperty("licenseIdStr")
    private String licenseId;

    @JsonProperty("adamIdStr")
    private String adamId;

    @JsonProperty("pricingParam")
    private String pricingParam;

    @JsonProperty("productTypeName")
    private String productTypeName;

    @JsonProperty("isIrrevocable")
    private boolean irrevocable;

    /**
     * Kept as the raw string the service sends, so any status value is accepted.
     */
    @JsonProperty("status")
    private String status;

    /**
     * The service's user id; the client user id is the next field.
     */
    @JsonProperty("userIdStr")
    private String userId;

    @JsonProperty("clientUserIdStr")
    private String clientUserIdStr;

    /**
     * Set when the license is tied to a device rather than a user.
     */
    @JsonProperty("serialNumber")
    private String serialNumber;

    public String getLicenseId() {
        return licenseId;
    }

    public String getAdamId() {
        return adamId;
    }

    public String getPricingParam() {
        return pricingParam;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public boolean isIrrevocable() {
        return irrevocable;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "LicenseJson [licenseId=" + licenseId + ", adamId=" + adamId + ", pricingParam=" + pricingParam + ", productTypeName=" + productTypeName + ", irrevocable=" + irrevocable + ", status=" + status + ", userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", serialNumber=" + serialNumber + "]";
    }
}
