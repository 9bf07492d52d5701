package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of a VPN connection of a macOS policy: a Cisco IPSec connection or one of a VPN app (type VPN, the app
 * named as subtype). The server address and client certificate sit in the dictionary of the connection type; they
 * are edited here and written there on save.
 */
public abstract class AbstractVpnPayload<T extends Vpn> extends AbstractPayload<T> {

    static final String VPN_TYPE_IPSEC = "IPSec";
    static final String VPN_TYPE_APP = "VPN";

    private final List<SelectItem> clientCertificates;
    private List<SelectItem> vpnTypes;
    private String remoteAddress;
    private String certificateUUID;

    protected AbstractVpnPayload(MacOsMobileConfig mobileConfig, T vpn, List<SelectItem> clientCertificates) {
        super(mobileConfig, vpn);
        this.clientCertificates = clientCertificates;
    }

    /** The connection types; a new connection is an IPSec one. */
    public void init() {
        vpnTypes = new ArrayList<>();
        vpnTypes.add(new SelectItem(VPN_TYPE_IPSEC, "IPSec"));
        vpnTypes.add(new SelectItem(VPN_TYPE_APP, Utilities.getLocalizedMessage("config_macos_vpn_app")));
        if (tmp.getVpnType() == null) {
            tmp.setVpnType(VPN_TYPE_IPSEC);
        }
    }

    public void prepareEdit() {
        boolean ipSec = VPN_TYPE_IPSEC.equals(tmp.getVpnType());
        remoteAddress = ipSec ? tmp.getIpSecRemoteAddress() : tmp.getVpnRemoteAddress();
        certificateUUID = ipSec ? tmp.getIpSecPayloadCertificateUUID() : tmp.getVpnPayloadCertificateUUID();
    }

    /**
     * False, with a message, without a name or server. Otherwise writes server and certificate (which then
     * authenticates the connection) into the dictionary of the connection type and stores the connection.
     */
    public boolean onSave(boolean modify) {
        if (!isSet(tmp.getUserDefinedName()) || !isSet(remoteAddress)) {
            return false;
        }
        String certificate = StringUtils.trimToNull(certificateUUID);
        if (VPN_TYPE_IPSEC.equals(tmp.getVpnType())) {
            tmp.setIpSecRemoteAddress(remoteAddress);
            tmp.setIpSecPayloadCertificateUUID(certificate);
            tmp.setIpSecAuthenticationMethod(certificate == null ? "SharedSecret" : "Certificate");
        } else {
            tmp.setVpnRemoteAddress(remoteAddress);
            tmp.setVpnPayloadCertificateUUID(certificate);
            tmp.setVpnAuthenticationMethod(certificate == null ? "Password" : "Certificate");
        }
        store();
        return true;
    }

    public List<SelectItem> getVpnTypes() {
        return vpnTypes;
    }

    public List<SelectItem> getClientCertificates() {
        return clientCertificates;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getCertificateUUID() {
        return certificateUUID;
    }

    public void setCertificateUUID(String certificateUUID) {
        this.certificateUUID = certificateUUID;
    }
}
