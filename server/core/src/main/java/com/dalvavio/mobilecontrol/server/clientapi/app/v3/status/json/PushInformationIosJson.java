/*
 * Holds the iOS push fields that Jackson binds from a status JSON object; keys it does not map are
 * ignored, and a key that is absent leaves its field null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The push data an iOS app sends with its status: the APNS device token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushInformationIosJson extends PushInformationJson {

    @JsonProperty(value = "device_token", required = false)
    private String deviceToken;

    /**
     * Filled from the "environment" key as sent; no value is checked here.
     */
    @JsonProperty(value = "environment", required = false)
    private String environment;

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getEnvironment() {
        return environment;
    }

    @Override
    public String toString() {
        return "PushInformationIosJson [deviceToken=" + deviceToken + ", environment=" + environment + "]";
    }
}
