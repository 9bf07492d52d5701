package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPerAppVpn;

import java.util.List;
import java.util.UUID;

import javax.faces.model.SelectItem;

/**
 * Editor state of a per-app VPN connection of a macOS policy: a VPN connection with the UUID apps name to use it and
 * the Safari domains that use it, edited one a line.
 */
public class PerAppVpnPayload extends AbstractVpnPayload<MacOsPerAppVpn> {

    private String safariDomains;

    public PerAppVpnPayload(MacOsMobileConfig mobileConfig, MacOsPerAppVpn perAppVpn, List<SelectItem> clientCertificates) {
        super(mobileConfig, perAppVpn, clientCertificates);
    }

    /** The connection types; a new connection also gets its VPN UUID. */
    @Override
    public void init() {
        super.init();
        if (tmp.getVpnUUID() == null) {
            tmp.setVpnUUID(UUID.randomUUID().toString().toUpperCase());
        }
    }

    @Override
    public void prepareEdit() {
        super.prepareEdit();
        safariDomains = text(tmp.getSafariDomains());
    }

    @Override
    public boolean onSave(boolean modify) {
        tmp.setSafariDomains(lines(safariDomains));
        return super.onSave(modify);
    }

    public static void removePerAppVpn(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsPerAppVpn.PAYLOAD_TYPE, uuid);
    }

    public MacOsPerAppVpn getTmpPerAppVpn() {
        return tmp;
    }

    public String getSafariDomains() {
        return safariDomains;
    }

    public void setSafariDomains(String safariDomains) {
        this.safariDomains = safariDomains;
    }
}
