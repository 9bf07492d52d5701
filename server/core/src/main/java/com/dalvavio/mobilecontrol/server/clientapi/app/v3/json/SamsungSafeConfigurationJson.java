/*
 * Holds the Samsung SAFE license key, which Jackson maps to and from the JSON field "license_key".
 * Unknown JSON fields are skipped, and an absent key leaves the field null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Samsung SAFE license key the server gives the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamsungSafeConfigurationJson {

    @JsonProperty(value = "license_key", required = false)
    private String licenseKey;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    @Override
    public String toString() {
        return "SamsungSafeConfigurationJson [licenseKey=" + licenseKey + "]";
    }
}
