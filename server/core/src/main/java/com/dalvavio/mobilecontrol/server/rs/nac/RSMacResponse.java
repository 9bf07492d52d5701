/*
 * Returns two lists of RSMacEntry side by side, one for allowed and one for denied addresses. Both
 * stay null until set, unlike RSDeniedNacUserResponse, which creates its list up front.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The allowed and the denied MAC addresses.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSMacResponse {

    @XmlElement(required = true, nillable = false)
    protected List<RSMacEntry> allowed;

    @XmlElement(required = true, nillable = false)
    protected List<RSMacEntry> denied;

    public List<RSMacEntry> getAllowed() {
        return allowed;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up in the response.
     */
    public void setAllowed(List<RSMacEntry> allowed) {
        this.allowed = allowed;
    }

    public List<RSMacEntry> getDenied() {
        return denied;
    }

    public void setDenied(List<RSMacEntry> denied) {
        this.denied = denied;
    }
}
