package com.dalvavio.mobilecontrol.server.clientapi.app.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Samsung SAFE license key the server gives an Android app with the server information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamsungSafeConfiguration
{
    @JsonProperty("license_key")
    private String licenseKey;

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    @Override
    public String toString()
    {
        return "SamsungSafeConfiguration [licenseKey=" + (licenseKey == null ? null : "***") + "]";
    }
}
