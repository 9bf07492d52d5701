package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;

/**
 * A Wi-Fi payload of a macOS profile.
 */
public class MacOsWifi extends Wifi {

    public void setSsidStr(String value) { put("SSID_STR", value); }
    public boolean getHiddenNetwork() { return Boolean.TRUE.equals(bool("HIDDEN_NETWORK")); }
    public void setHiddenNetwork(boolean value) { put("HIDDEN_NETWORK", value); }
    public String getPassword() { return string("Password"); }
    public void setPayloadCertificateUUID(String value) { put("PayloadCertificateUUID", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsWifi getClone() {
        return MacOsMobileConfig.copy(this, new MacOsWifi());
    }
}
