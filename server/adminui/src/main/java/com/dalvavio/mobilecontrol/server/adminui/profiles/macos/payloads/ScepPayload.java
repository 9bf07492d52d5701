package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsScep;

import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of the SCEP payload of a macOS policy. The certificate it requests joins the client certificate
 * choices of the other payloads. The challenge is never shown again: it is written only when typed.
 */
public class ScepPayload extends AbstractPayload<MacOsScep> {

    private final List<SelectItem> clientCertificates;
    private String challenge;

    /** Edits the SCEP payload of the profile, or a new one. */
    public ScepPayload(MacOsMobileConfig mobileConfig, List<SelectItem> clientCertificates) {
        super(mobileConfig, mobileConfig.getScep() != null ? mobileConfig.getScep() : new MacOsScep());
        this.clientCertificates = clientCertificates;
    }

    /** A new request gets an RSA key of 2048 bits. */
    public void init() {
        if (tmp.getUrl() == null) {
            tmp.setKeyType("RSA");
            tmp.setKeySize(2048);
        }
    }

    public void onSave() {
        if (StringUtils.isNotEmpty(challenge)) {
            tmp.setChallenge(challenge);
        }
        store();
        putChoice(clientCertificates, tmp.getPayloadUUID(), "SCEP");
    }

    public static void removeScep(MacOsMobileConfig mobileConfig, List<SelectItem> clientCertificates) {
        if (mobileConfig.getScep() != null) {
            removeChoice(clientCertificates, mobileConfig.getScep().getPayloadUUID());
        }
        mobileConfig.remove(MacOsScep.PAYLOAD_TYPE, null);
    }

    public MacOsScep getTmpScep() {
        return tmp;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
}
