package com.dalvavio.mobilecontrol.server.appledep.json.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A request of the device enrollment service naming devices by serial number.
 */
public class DeviceRequest {

    @JsonProperty("devices")
    private final List<String> devices;

    public DeviceRequest(List<String> devices) {
        this.devices = devices;
    }

    public List<String> getDevices() {
        return devices;
    }
}
