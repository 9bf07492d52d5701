/*
 * Holds one MAC address with the id of its device; RSMacResponse keeps such entries in an allowed
 * and a denied list.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One MAC address of a device; deniedReason is set for denied entries only.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSMacEntry {

    /**
     * Boxed, so null means no device id was set.
     */
    @XmlElement(required = true, nillable = false)
    protected Long deviceId;

    @XmlElement(required = true, nillable = false)
    protected String mac;

    /**
     * Unlike the other two fields, this one is marked optional and nillable, so null is a valid
     * value here.
     */
    @XmlElement(required = false, nillable = true)
    protected String deniedReason;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeniedReason() {
        return deniedReason;
    }

    public void setDeniedReason(String deniedReason) {
        this.deniedReason = deniedReason;
    }
}
