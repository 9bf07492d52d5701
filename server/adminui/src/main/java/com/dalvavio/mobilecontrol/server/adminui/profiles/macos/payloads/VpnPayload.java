/*
 * Binds the shared VPN editor of AbstractVpnPayload to plain MacOsVpn connections. It adds only
 * removal by UUID and a typed getter for the page's copy.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsVpn;

import java.util.List;

import javax.faces.model.SelectItem;

/**
 * Editor state of a VPN connection of a macOS policy.
 */
public class VpnPayload extends AbstractVpnPayload<MacOsVpn> {

    public VpnPayload(MacOsMobileConfig mobileConfig, MacOsVpn vpn, List<SelectItem> clientCertificates) {
        super(mobileConfig, vpn, clientCertificates);
    }

    /**
     * Static, so a connection can be removed from the configuration without building an editor for
     * it.
     */
    public static void removeVpn(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsVpn.PAYLOAD_TYPE, uuid);
    }

    public MacOsVpn getTmpVpn() {
        return tmp;
    }
}
