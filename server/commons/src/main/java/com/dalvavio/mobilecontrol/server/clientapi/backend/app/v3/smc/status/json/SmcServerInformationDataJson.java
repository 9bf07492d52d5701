/*
 * Carries the app identifier that Jackson reads from the optional key app_identifier of a server
 * information request; unknown keys are ignored, so the getter returns null when the key is
 * absent.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The request for the server information of the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcServerInformationDataJson {

    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public String toString() {
        return "SmcServerInformationDataJson [appIdentifier=" + appIdentifier + "]";
    }
}
