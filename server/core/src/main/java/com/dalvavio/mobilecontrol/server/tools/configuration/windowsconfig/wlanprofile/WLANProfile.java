/*
 * Models a Windows WLAN profile document whose elements all live in NAMESPACE: profile name,
 * SSIDConfig, connection type and mode, and MSM with its security. toXml writes the whole tree
 * with Simple XML's Persister, so nested objects appear as child elements. Wifi uses the name for
 * the device node and this XML as the profile content. Equality compares all five fields,
 * delegating to the nested classes.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * A Wi-Fi network as a Windows WLAN profile document: name, network name, connection type and mode, and security.
 */
@Root(name = "WLANProfile", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class WLANProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NAMESPACE = "http://www.microsoft.com/networking/WLAN/profile/v1";

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "SSIDConfig", required = false)
    private SSIDConfig ssidConfig;

    @Element(name = "connectionType", required = false)
    private String connectionType;

    @Element(name = "connectionMode", required = false)
    private String connectionMode;

    @Element(name = "MSM", required = false)
    private MSM msm;

    /**
     * The profile as the WLAN profile XML the device takes.
     */
    public String toXml() throws Exception {
        StringWriter writer = new StringWriter();
        // A new Persister is made on each call. Write errors propagate as the declared Exception,
        // which Wifi wraps.
        new Persister().write(this, writer);
        return writer.toString();
    }

    /**
     * Wifi builds its device node path from this value, so a null name yields a path ending in
     * null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SSIDConfig getSsidConfig() {
        return ssidConfig;
    }

    public void setSsidConfig(SSIDConfig ssidConfig) {
        this.ssidConfig = ssidConfig;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public MSM getMsm() {
        return msm;
    }

    public void setMsm(MSM msm) {
        this.msm = msm;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WLANProfile)) {
            return false;
        }
        WLANProfile other = (WLANProfile) obj;
        return Objects.equals(name, other.name) && Objects.equals(ssidConfig, other.ssidConfig)
                && Objects.equals(connectionType, other.connectionType)
                && Objects.equals(connectionMode, other.connectionMode) && Objects.equals(msm, other.msm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, ssidConfig, connectionType, connectionMode, msm);
    }
}
