/*
 * Jackson maps the service's snake_case JSON keys onto these private fields through @JsonProperty.
 * There are no setters, so it fills the fields directly, and the getters only read them back.
 * Unknown keys are skipped, so extra service fields do not break parsing, and absent keys leave
 * the matching field null. Every value, including the times and the profile status, stays a raw
 * string, so callers must parse or compare it themselves. Subclasses for detail lookups and sync
 * pages add their own fields and inherit this whole mapping unchanged.
 */
package com.dalvavio.mobilecontrol.server.appledep.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device as the device enrollment service lists it; dates are ISO 8601 strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DepDevice {

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("model")
    private String model;

    @JsonProperty("description")
    private String description;

    @JsonProperty("color")
    private String color;

    @JsonProperty("asset_tag")
    private String assetTag;

    @JsonProperty("profile_status")
    private String profileStatus;

    @JsonProperty("profile_uuid")
    private String profileUUID;

    @JsonProperty("profile_assign_time")
    private String profileAssignTime;

    @JsonProperty("profile_push_time")
    private String profilePushTime;

    @JsonProperty("device_assigned_date")
    private String deviceAssignedDate;

    @JsonProperty("device_assigned_by")
    private String deviceAssignedBy;

    @JsonProperty("os")
    private String os;

    @JsonProperty("device_family")
    private String deviceFamily;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public String getProfileUUID() {
        return profileUUID;
    }

    public String getProfileAssignTime() {
        return profileAssignTime;
    }

    public String getProfilePushTime() {
        return profilePushTime;
    }

    public String getDeviceAssignedDate() {
        return deviceAssignedDate;
    }

    public String getDeviceAssignedBy() {
        return deviceAssignedBy;
    }

    public String getOs() {
        return os;
    }

    public String getDeviceFamily() {
        return deviceFamily;
    }
}
