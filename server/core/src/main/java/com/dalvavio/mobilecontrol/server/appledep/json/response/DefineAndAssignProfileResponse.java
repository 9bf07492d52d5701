package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The answer to defining or assigning a profile: its UUID and the status per serial number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefineAndAssignProfileResponse {

    @JsonProperty("profile_uuid")
    private String profileUUID;

    @JsonProperty("devices")
    private Map<String, String> statusBySerialNumber;

    public String getProfileUUID() {
        return profileUUID;
    }

    public Map<String, String> getStatusBySerialNumber() {
        return statusBySerialNumber;
    }
}
