/*
 * Holds the network name of a WLAN profile's SSID element; there is no setter, so the name comes
 * from the constructor or from XML reading. Equality compares only the name.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The name of a network.
 */
@Root(name = "SSID", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class SSID implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "name", required = false)
    private String name;

    public SSID() {
    }

    public SSID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SSID && Objects.equals(name, ((SSID) obj).name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which fits equals treating two null names as equal.
        return Objects.hashCode(name);
    }
}
