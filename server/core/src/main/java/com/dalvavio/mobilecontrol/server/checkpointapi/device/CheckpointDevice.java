/*
 * Holds one device of a gateway device answer for Jackson to write as JSON; there are only
 * setters, so Jackson reads the annotated fields, and any field left null is dropped from the
 * output.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi.device;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device by MAC address with its compliance, OS version and whether it is managed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckpointDevice {

    @JsonProperty("mac_address")
    private String macAddress;

    @JsonProperty("compliance")
    private Compliance compliance;

    @JsonProperty("os_version")
    private String osVersion;

    /**
     * Boxed Boolean so an unset status stays null and is omitted, instead of being written as
     * false.
     */
    @JsonProperty("managed")
    private Boolean managedStatus;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setManagedStatus(Boolean managedStatus) {
        this.managedStatus = managedStatus;
    }
}
