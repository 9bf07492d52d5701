/*
 * Carries the minimal identity of a device for output: its id (exposed as rcsObjectId), its name
 * and, when known, the name of its OS platform.
 */
package com.dalvavio.mobilecontrol.server.rs.device;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List entry returned by GET on the device resource.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceResult {

    @XmlElement(required = true, nillable = false)
    protected Long rcsObjectId;

    @XmlElement(required = true, nillable = false)
    protected String name;

    @XmlElement(required = false, nillable = true)
    protected String osPlatform;

    /**
     * customerId is the caller's customer; devices are only loaded within it.
     */
    public RSDeviceResult(Device device, Long customerId) {
        this.rcsObjectId = device.getDeviceId();
        this.name = device.getName();
        // Both the OS and its platform are checked before name() is called; if either is null,
        // osPlatform stays null rather than throwing.
        if (device.getOs() != null && device.getOs().getPlatform() != null) {
            this.osPlatform = device.getOs().getPlatform().name();
        }
    }

    /**
     * Leaves all three fields null, as for an instance created by JAXB or Jackson before binding.
     */
    public RSDeviceResult() {
    }

    public Long getRcsObjectId() {
        return rcsObjectId;
    }

    public String getName() {
        return name;
    }

    public String getOsPlatform() {
        return osPlatform;
    }
}
