package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The status (SUCCESS or an error) per serial number of a profile operation of the device enrollment service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileResponse {

    @JsonProperty("devices")
    private Map<String, String> statusBySerialNumber;

    public Map<String, String> getStatusBySerialNumber() {
        return statusBySerialNumber;
    }
}
