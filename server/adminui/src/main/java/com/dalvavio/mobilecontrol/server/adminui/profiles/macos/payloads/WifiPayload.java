/*
 * Edits a copy of a Wi-Fi network. The page binds to the copy, to the encryption choices built by
 * initSelectables, and to the two certificate lists passed in by the caller. onSave checks the
 * network name, writes a typed password, normalises the certificate choice and then stores the
 * copy. initSelectables has to run before the page renders encryptionTypes: initDefault calls it
 * for a new network, while for an existing one the caller must call it.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWifi;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of a Wi-Fi network of a macOS policy, with the choices of security type and of the policy's
 * certificates. The password is never shown again: it is written only when typed.
 */
public class WifiPayload extends AbstractPayload<MacOsWifi> {

    /**
     * Each entry is both the stored encryption type and the suffix of its label key; "WEP", for
     * example, is labelled by config_macos_wifi_encryption_WEP.
     */
    private static final String[] ENCRYPTION_TYPES = { "None", "WEP", "WPA", "Any" };

    private final List<SelectItem> rootCertificates;
    private final List<SelectItem> clientCertificates;
    private List<SelectItem> encryptionTypes;
    private String password;

    public WifiPayload(MacOsMobileConfig mobileConfig, MacOsWifi wifi, List<SelectItem> rootCertificates,
            List<SelectItem> clientCertificates) {
        super(mobileConfig, wifi);
        this.rootCertificates = rootCertificates;
        this.clientCertificates = clientCertificates;
    }

    /** A new network is a WPA network joined automatically. */
    public void initDefault() {
        initSelectables();
        tmp.setPayloadDisplayName("Wi-Fi");
        tmp.setAutoJoin(true);
        tmp.setEncryptionType("WPA");
    }

    public void initSelectables() {
        encryptionTypes = new ArrayList<>();
        for (String type : ENCRYPTION_TYPES) {
            encryptionTypes.add(new SelectItem(type, Utilities.getLocalizedMessage("config_macos_wifi_encryption_" + type)));
        }
    }

    public void prepareEdit() {
        // The field starts empty, so the stored password is never sent back to the page.
        password = null;
    }

    /** False, with a message, without a network name. */
    public boolean onSave(boolean modify) {
        if (!isSet(tmp.getSsidStr())) {
            return false;
        }
        if (StringUtils.isNotEmpty(password)) {
            tmp.setPassword(password);
        }
        // A blank or whitespace-only certificate choice is stored as null rather than as text, and
        // " abc " is stored as "abc".
        tmp.setPayloadCertificateUUID(StringUtils.trimToNull(tmp.getPayloadCertificateUUID()));
        store();
        return true;
    }

    public static void removeWifi(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsWifi.PAYLOAD_TYPE, uuid);
    }

    public MacOsWifi getTmpWifi() {
        return tmp;
    }

    public List<SelectItem> getEncryptionTypes() {
        return encryptionTypes;
    }

    public List<SelectItem> getRootCertificates() {
        return rootCertificates;
    }

    public List<SelectItem> getClientCertificates() {
        return clientCertificates;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
