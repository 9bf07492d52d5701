package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The session token the device enrollment service gives for a signed session request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {

    @JsonProperty("auth_session_token")
    private String authSessionToken;

    public String getAuthSessionToken() {
        return authSessionToken;
    }
}
