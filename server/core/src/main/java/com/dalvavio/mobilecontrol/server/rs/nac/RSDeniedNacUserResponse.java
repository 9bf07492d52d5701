/*
 * Groups the denied devices of one user under that user's identifier for serialization. The device
 * list starts empty and has no setter, so callers fill it through the getter.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user denied network access, with the user's denied devices.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeniedNacUserResponse {

    @XmlElement(required = true, nillable = false)
    protected String userIdentifier;

    @XmlElement(required = true, nillable = false)
    protected List<RSDeniedDevice> deniedDevices = new ArrayList<>();

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /**
     * Returns the field itself, not a copy, so adding to this list is how the response gets
     * populated.
     */
    public List<RSDeniedDevice> getDeniedDevices() {
        return deniedDevices;
    }
}
