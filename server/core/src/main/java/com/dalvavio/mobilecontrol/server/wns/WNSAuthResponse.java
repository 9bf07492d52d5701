package com.dalvavio.mobilecontrol.server.wns;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth answer of the Windows push notification service: the access token for sending notifications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WNSAuthResponse {

    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
