package com.dalvavio.mobilecontrol.server.appledep.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device's details from the device enrollment service, with the status of the lookup (SUCCESS or an error).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailedDepDevice extends DepDevice {

    @JsonProperty("response_status")
    private String responseStatus;

    public String getResponseStatus() {
        return responseStatus;
    }
}
