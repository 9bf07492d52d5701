/*
 * Carries the app identifier Jackson reads from an unenroll request body; unknown keys are
 * ignored, and a missing "app_identifier" leaves it null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The request of an app to be unenrolled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollDataJson {

    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    /**
     * May return null; the identifier is not checked here.
     */
    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public String toString() {
        return "UnenrollDataJson [appIdentifier=" + appIdentifier + "]";
    }
}
