/*
 * One device element of a device answer: the MAC address plus its attribute block, both optional,
 * so either is left out of the XML when not set.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A device by MAC address with its attributes.
 */
@Root(name = "device", strict = false)
public class CiscoISEDevice {

    @Element(name = "macaddress", required = false)
    private String macAddress;

    @Element(name = "attributes", required = false)
    private Attributes attributes;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }
}
