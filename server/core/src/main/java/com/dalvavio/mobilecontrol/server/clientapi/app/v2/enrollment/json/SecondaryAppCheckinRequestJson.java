package com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The check-in of a secondary app on an enrolled device: which app checks in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecondaryAppCheckinRequestJson {

    @JsonProperty(value = "app_identifier", required = true)
    private String appIdentifier;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public String toString() {
        return "SecondaryAppCheckinRequestJson [appIdentifier=" + appIdentifier + "]";
    }
}
