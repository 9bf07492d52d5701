package com.dalvavio.mobilecontrol.server.appledep.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device enrollment service account this server is registered as.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountDetails {

    @JsonProperty("server_uuid")
    private String serverUUID;

    public String getServerUUID() {
        return serverUUID;
    }
}
