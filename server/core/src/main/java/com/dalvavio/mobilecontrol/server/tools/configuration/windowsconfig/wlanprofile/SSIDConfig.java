/*
 * Pairs an SSID with the nonBroadcast flag of a WLAN profile, both as optional elements in the
 * profile namespace. Because nonBroadcast is a primitive, it is false when the element is absent.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The network name and whether the network hides it.
 */
@Root(name = "SSIDConfig", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class SSIDConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "SSID", required = false)
    private SSID ssid;

    @Element(name = "nonBroadcast", required = false)
    private boolean nonBroadcast;

    public SSID getSsid() {
        return ssid;
    }

    public void setSsid(SSID ssid) {
        this.ssid = ssid;
    }

    public boolean isNonBroadcast() {
        return nonBroadcast;
    }

    public void setNonBroadcast(boolean nonBroadcast) {
        this.nonBroadcast = nonBroadcast;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SSIDConfig)) {
            return false;
        }
        SSIDConfig other = (SSIDConfig) obj;
        // The boolean is autoboxed for Objects.equals, which gives the same result as ==. ssid
        // goes through SSID.equals, so only the names are compared.
        return java.util.Objects.equals(ssid, other.ssid) && java.util.Objects.equals(nonBroadcast, other.nonBroadcast);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(ssid, nonBroadcast);
    }
}
