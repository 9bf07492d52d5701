package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;

/**
 * A VPN payload of a macOS profile.
 */
public class MacOsVpn extends Vpn {

    public void setUserDefinedName(String value) { put("UserDefinedName", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsVpn getClone() {
        return MacOsMobileConfig.copy(this, new MacOsVpn());
    }
}
