/*
 * Wraps the optional security element of a WLAN profile's MSM block in the profile namespace.
 * Equality and the hash depend only on that Security, so two MSMs that both have null security are
 * equal.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The media specific settings of the network.
 */
@Root(name = "MSM", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class MSM implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "security", required = false)
    private Security security;

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MSM)) {
            return false;
        }
        MSM other = (MSM) obj;
        return java.util.Objects.equals(security, other.security);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(security);
    }
}
