/*
 * Jackson fills the page's devices, next cursor and continuation flag from JSON, skipping unknown
 * keys. A missing more_to_follow key leaves the primitive flag false, so paging stops. Missing
 * devices or cursor keys stay null, and callers must check for that.
 */
package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepDevice;

import java.util.List;

/**
 * One page of the device list of the device enrollment service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicesResponse {

    @JsonProperty("devices")
    private List<DepDevice> devices;

    @JsonProperty("cursor")
    private String cursor;

    @JsonProperty("more_to_follow")
    private boolean moreToFollow;

    public List<DepDevice> getDevices() {
        return devices;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean isMoreToFollow() {
        return moreToFollow;
    }
}
