/*
 * This has the same shape as the plain device page, but each entry is a synced device carrying its
 * operation type and date. Jackson fills the fields directly from JSON. An absent more_to_follow
 * reads as false, and absent devices or cursor keys stay null.
 */
package com.dalvavio.mobilecontrol.server.appledep.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.SyncedDepDevice;

import java.util.List;

/**
 * One page of device changes of the device enrollment service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncedDevicesResponse {

    @JsonProperty("devices")
    private List<SyncedDepDevice> devices;

    @JsonProperty("cursor")
    private String cursor;

    @JsonProperty("more_to_follow")
    private boolean moreToFollow;

    public List<SyncedDepDevice> getDevices() {
        return devices;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean isMoreToFollow() {
        return moreToFollow;
    }
}
