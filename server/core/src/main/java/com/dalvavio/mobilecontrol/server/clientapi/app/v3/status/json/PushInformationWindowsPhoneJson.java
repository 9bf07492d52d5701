/*
 * Holds the two push host values that Jackson binds from a status JSON object under the keys
 * "host" and "wnsHost"; other keys are ignored, and absent ones leave null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The push data a Windows Phone app sends with its status: the notification channel URI.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushInformationWindowsPhoneJson extends PushInformationJson {

    @JsonProperty(value = "host", required = false)
    private String host;

    @JsonProperty(value = "wnsHost", required = false)
    private String wnsHost;

    public String getHost() {
        return host;
    }

    public String getWnsHost() {
        return wnsHost;
    }

    @Override
    public String toString() {
        // Includes both host strings verbatim; a null field is printed as "null".
        return "PushInformationWindowsPhoneJson [host=" + host + ", wnsHost=" + wnsHost + "]";
    }
}
