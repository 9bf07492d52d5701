/*
 * Turns a Wi-Fi payload into OMA DM commands on the device's WiFi profile node named after the
 * WLAN profile's name. Install writes the profile XML from WLANProfile.toXml as WlanXml and then,
 * when a proxy host is set, a Proxy entry of host or host:port. Removal deletes the whole named
 * node. Both builders dereference wlanProfile, so it must be set before either is called. Equality
 * covers the whole profile tree and both proxy fields.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile.WLANProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * A Wi-Fi network for the device: its WLAN profile, and the proxy to use in it.
 */
public class Wifi extends Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NODE_WIFI_PROFILE = "./Vendor/MSFT/WiFi/Profile/";

    @Element(name = "wlanProfile", required = false)
    private WLANProfile wlanProfile;

    @Element(name = "proxyHost", required = false)
    private String proxyHost;

    @Element(name = "proxyPort", required = false)
    private Integer proxyPort;

    public Wifi() {
        setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands(Device device) {
        // The profile name picks the node: name Office gives ./Vendor/MSFT/WiFi/Profile/Office. A
        // null wlanProfile throws NullPointerException here.
        String node = NODE_WIFI_PROFILE + wlanProfile.getName();
        List<OmaDmCommand> commands = new ArrayList<>();
        try {
            commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/WlanXml", OmaDmCommands.FORMAT_CHR,
                    wlanProfile.toXml()));
        } catch (Exception e) {
            // Any serialization failure is rethrown unchecked together with this payload's
            // toString, so callers handle no checked exception.
            throw new IllegalStateException("could not write WLAN profile of " + this, e);
        }
        if (proxyHost != null && !proxyHost.isEmpty()) {
            // The port is appended only when present: host proxy.local with port 8080 gives
            // proxy.local:8080, and with a null port just proxy.local. A null or empty host sends
            // no Proxy command at all.
            commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/Proxy", OmaDmCommands.FORMAT_CHR,
                    proxyPort == null ? proxyHost : proxyHost + ":" + proxyPort));
        }
        return commands;
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        // Deletes by the profile's current name, so renaming the profile after install points
        // removal at a different node.
        return Collections.singletonList(
                OmaDmCommands.command(OmaDmCommands.CMD_DELETE, NODE_WIFI_PROFILE + wlanProfile.getName(), null, null));
    }

    public WLANProfile getWlanProfile() {
        return wlanProfile;
    }

    public void setWlanProfile(WLANProfile wlanProfile) {
        this.wlanProfile = wlanProfile;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * The same network settings: equal WLAN profiles and proxies.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Wifi)) {
            return false;
        }
        Wifi other = (Wifi) obj;
        return Objects.equals(wlanProfile, other.wlanProfile) && Objects.equals(proxyHost, other.proxyHost)
                && Objects.equals(proxyPort, other.proxyPort);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(wlanProfile, proxyHost, proxyPort);
    }

    @Override
    public String toString() {
        // Null-safe for a missing profile, unlike the two command builders.
        return "Wifi [name=" + (wlanProfile == null ? null : wlanProfile.getName()) + ", proxyHost=" + proxyHost + "]";
    }
}
