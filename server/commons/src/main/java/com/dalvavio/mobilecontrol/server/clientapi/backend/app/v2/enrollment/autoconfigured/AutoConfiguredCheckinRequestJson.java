/*
 * Holds the check-in body of an auto-configured device as Jackson reads it. Every property is
 * optional and unknown JSON keys are ignored, so a partial or extended body still parses and
 * leaves absent fields null. There are no setters: Jackson fills the private fields through their
 * @JsonProperty annotations, and callers only read them.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.autoconfigured;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Check-in request of an auto-configured device: it brings its own id, name, platform and user
 * instead of an enrollment token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoConfiguredCheckinRequestJson {

    /**
     * Not required, so a missing key gives a null field rather than a parse error, and any
     * presence check is up to the caller.
     */
    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    @JsonProperty(value = "external_device_id", required = false)
    private String externalDeviceId;

    @JsonProperty(value = "external_device_name", required = false)
    private String externalDeviceName;

    @JsonProperty(value = "platform", required = false)
    private String platform;

    @JsonProperty(value = "user_email", required = false)
    private String userEmail;

    /**
     * Stays null when the key is absent, not an empty array.
     */
    @JsonProperty(value = "supported_enrollment_types", required = false)
    private String[] supportedEnrollmentTypes;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }

    public String getExternalDeviceName() {
        return externalDeviceName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String[] getSupportedEnrollmentTypes() {
        return supportedEnrollmentTypes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array's contents, and "null" when the array is missing.
        return "AutoConfiguredCheckinRequestJson [appIdentifier=" + appIdentifier + ", externalDeviceId="
                + externalDeviceId + ", externalDeviceName=" + externalDeviceName + ", platform=" + platform
                + ", userEmail=" + userEmail + ", supportedEnrollmentTypes="
                + Arrays.toString(supportedEnrollmentTypes) + "]";
    }
}
