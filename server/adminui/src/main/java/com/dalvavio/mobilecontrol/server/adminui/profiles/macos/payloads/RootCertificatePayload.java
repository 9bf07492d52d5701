/*
 * Edits a copy of a root certificate payload and writes it back only after its Base64 text parses
 * as an X.509 certificate. prepareEdit copies the stored text into content, the page edits that
 * field, and onSave validates it before it reaches the payload, so invalid input never replaces a
 * stored certificate. A saved certificate is offered under its file name in the rootCertificates
 * list the caller passed in, and removal drops its UUID from both certificate lists.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRootCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

/**
 * Editor state of a root certificate (DER or PEM, given Base64 encoded) of a macOS policy. Saved, it joins the root
 * certificate choices of the other payloads.
 */
public class RootCertificatePayload extends AbstractPayload<MacOsRootCertificate> {

    private final List<SelectItem> rootCertificates;
    private String content;

    public RootCertificatePayload(MacOsMobileConfig mobileConfig, MacOsRootCertificate certificate,
            List<SelectItem> rootCertificates) {
        super(mobileConfig, certificate);
        this.rootCertificates = rootCertificates;
    }

    public void initDefault() {
        tmp.setPayloadDisplayName("Root certificate");
    }

    public void prepareEdit() {
        content = tmp.getPayloadContent();
    }

    /** False, with a message, without a name, or if the text is no X.509 certificate. */
    public boolean onSave(boolean modify) {
        if (!isSet(tmp.getPayloadCertificateFileName()) || !isSet(content)) {
            return false;
        }
        try {
            // The MIME decoder skips line breaks, so pasted multi-line Base64 is accepted. A
            // decoding error and an unparsable certificate both land in the catch below. The
            // parsed certificate is thrown away and only the text is kept.
            CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(content)));
            tmp.setPayloadContent(content);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("config_macos_certificate_invalid", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        store();
        putChoice(rootCertificates, tmp.getPayloadUUID(), tmp.getPayloadCertificateFileName());
        return true;
    }

    public static void removeRootCert(MacOsMobileConfig mobileConfig, List<SelectItem> clientCertificates,
            List<SelectItem> rootCertificates, String uuid) {
        // Both lists are cleaned, so neither one keeps offering the deleted UUID.
        mobileConfig.remove(MacOsRootCertificate.PAYLOAD_TYPE, uuid);
        removeChoice(clientCertificates, uuid);
        removeChoice(rootCertificates, uuid);
    }

    public MacOsRootCertificate getTmpCertificate() {
        return tmp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
