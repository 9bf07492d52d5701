package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;

/**
 * A per-app VPN payload of a macOS profile.
 */
public class MacOsPerAppVpn extends PerAppVpn {

    public void setUserDefinedName(String value) { put("UserDefinedName", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsPerAppVpn getClone() {
        return MacOsMobileConfig.copy(this, new MacOsPerAppVpn());
    }
}
