/*
 * Pairs a device id with the reason that device was denied; RSDeniedNacUserResponse gathers these
 * per user. Plain getters and setters hold the only state.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device denied network access, with the reason.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeniedDevice {

    /**
     * Boxed Long, so an unset id stays null rather than 0.
     */
    @XmlElement(required = true, nillable = false)
    protected Long deviceId;

    @XmlElement(required = true, nillable = false)
    protected String deniedReason;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeniedReason() {
        return deniedReason;
    }

    public void setDeniedReason(String deniedReason) {
        this.deniedReason = deniedReason;
    }
}
