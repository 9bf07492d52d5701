/*
 * Top-level JSON answer to a gateway device query, wrapping an API version and the device list;
 * null fields are left out, so an unset list produces no devices key at all.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi.device;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The answer to a device query of the gateway.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceResponse {

    @JsonProperty("api_version")
    private String apiVersion;

    @JsonProperty("devices")
    private List<CheckpointDevice> deviceList;

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setDeviceList(List<CheckpointDevice> deviceList) {
        this.deviceList = deviceList;
    }
}
