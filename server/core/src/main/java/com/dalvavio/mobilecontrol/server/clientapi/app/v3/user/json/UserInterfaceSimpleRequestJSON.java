package com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request of the app to the user interface: the app and the time of the request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInterfaceSimpleRequestJSON {

    @JsonProperty(value = "timestamp", required = false)
    private Long timestamp;

    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    public Long getTimestamp() {
        return timestamp;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public String toString() {
        return "UserInterfaceSimpleRequestJSON [timestamp=" + timestamp + ", appIdentifier=" + appIdentifier + "]";
    }
}
