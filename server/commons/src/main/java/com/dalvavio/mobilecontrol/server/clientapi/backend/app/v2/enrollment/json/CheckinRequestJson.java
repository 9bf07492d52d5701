/*
 * Holds the v2 check-in body as Jackson reads it, with every property optional and unknown keys
 * ignored, so absent fields stay null. The token is the only field with a setter, so a caller can
 * set it after parsing.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * v2 check-in request: the enrollment token and email of an enrollment, or the identifier of a
 * secondary app enrolling on an already enrolled device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckinRequestJson {

    @JsonProperty(value = "token", required = false)
    private String token;

    @JsonProperty(value = "email", required = false)
    private String email;

    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    @JsonProperty(value = "supported_enrollment_types", required = false)
    private String[] supportedEnrollmentTypes;

    public String getToken() {
        return token;
    }

    /**
     * The only setter, so code outside the JSON body can supply or replace the token after
     * parsing.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String[] getSupportedEnrollmentTypes() {
        return supportedEnrollmentTypes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array's contents, and "null" when it is missing.
        return "CheckinRequestJson [token=" + token + ", email=" + email + ", appIdentifier=" + appIdentifier
                + ", supportedEnrollmentTypes=" + Arrays.toString(supportedEnrollmentTypes) + "]";
    }
}
