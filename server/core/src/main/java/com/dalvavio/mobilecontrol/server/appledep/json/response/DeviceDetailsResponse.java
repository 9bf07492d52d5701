/*
 * Jackson reads the "devices" JSON object into a map from each key to a detailed device. Other
 * keys are ignored, and a missing devices key leaves the map null.
 */
package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DetailedDepDevice;

import java.util.Map;

/**
 * Device details of the device enrollment service by serial number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceDetailsResponse {

    @JsonProperty("devices")
    private Map<String, DetailedDepDevice> devices;

    public Map<String, DetailedDepDevice> getDevices() {
        return devices;
    }
}
