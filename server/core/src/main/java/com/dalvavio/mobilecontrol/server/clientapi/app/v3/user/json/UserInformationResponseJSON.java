/*
 * Adds an optional "app_identifier" JSON property to the basic user holder, so serialized
 * instances carry both "user" and "app_identifier"; unknown incoming properties are ignored, and
 * toString reports only the app identifier.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user the device is assigned to, answered to the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInformationResponseJSON extends UserInformationBasicJSON {

    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    @Override
    public String toString() {
        return "UserInformationResponseJSON [appIdentifier=" + appIdentifier + "]";
    }
}
