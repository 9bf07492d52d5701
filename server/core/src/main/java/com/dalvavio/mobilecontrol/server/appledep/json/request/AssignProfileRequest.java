package com.dalvavio.mobilecontrol.server.appledep.json.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A request of the device enrollment service to assign a profile to devices by serial number.
 */
public class AssignProfileRequest extends DeviceRequest {

    @JsonProperty("profile_uuid")
    private final String profileUUID;

    public AssignProfileRequest(String profileUUID, List<String> devices) {
        super(devices);
        this.profileUUID = profileUUID;
    }

    public String getProfileUUID() {
        return profileUUID;
    }
}
