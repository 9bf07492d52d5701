/*
 * Edits a PKCS#12 client certificate of a macOS policy and keeps a list of client certificate
 * choices in step with the profile. onSave requires a file name and content, proves the content by
 * loading it as a PKCS#12 keystore with the payload's password, and only then writes the content,
 * stores the payload and adds or renames its choice. removeClientCert drops the payload from the
 * profile and its choice from both lists.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPkcs12Certificate;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

/**
 * Editor state of a client certificate (PKCS#12, given Base64 encoded) of a macOS policy. Saved, it joins the client
 * certificate choices of the other payloads.
 */
public class ClientCertificatePayload extends AbstractPayload<MacOsPkcs12Certificate> {

    /**
     * Changed in place, so every holder of this same list sees a new or renamed choice at once.
     */
    private final List<SelectItem> clientCertificates;
    private String content;

    public ClientCertificatePayload(MacOsMobileConfig mobileConfig, MacOsPkcs12Certificate certificate,
            List<SelectItem> clientCertificates) {
        super(mobileConfig, certificate);
        this.clientCertificates = clientCertificates;
    }

    public void initDefault() {
        tmp.setPayloadDisplayName("Certificate");
    }

    public void prepareEdit() {
        content = tmp.getPayloadContent();
    }

    /** False, with a message, without a name, or if the keystore does not open with the password. */
    public boolean onSave(boolean modify) {
        // Blank content fails with the same required-field message as a blank file name.
        if (!isSet(tmp.getPayloadCertificateFileName()) || !isSet(content)) {
            return false;
        }
        try {
            String password = tmp.getPassword();
            // The MIME decoder accepts line breaks in pasted Base64, and a null password is tried
            // as an empty one; bad Base64, a wrong password or a damaged keystore all land in the
            // catch, and the content is then not written to the payload.
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(content)),
                    password == null ? new char[0] : password.toCharArray());
            tmp.setPayloadContent(content);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("config_macos_certificate_invalid", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        // store runs before putChoice, so a choice appears only for a payload already put into the
        // profile; putChoice drops any choice of the same UUID first, so saving again renames the
        // entry instead of duplicating it.
        store();
        putChoice(clientCertificates, tmp.getPayloadUUID(), tmp.getPayloadCertificateFileName());
        return true;
    }

    public static void removeClientCert(MacOsMobileConfig mobileConfig, List<SelectItem> clientCertificates,
            List<SelectItem> rootCertificates, String uuid) {
        mobileConfig.remove(MacOsPkcs12Certificate.PAYLOAD_TYPE, uuid);
        removeChoice(clientCertificates, uuid);
        // The UUID is removed from the root list as well; removeChoice leaves a list without that
        // UUID unchanged.
        removeChoice(rootCertificates, uuid);
    }

    public MacOsPkcs12Certificate getTmpCertificate() {
        return tmp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
