/*
 * Holds a CardDAV account being edited for a macOS policy. initDefault fills a new account with
 * SSL on port 443, prepareEdit clears the typed password before each edit, and onSave copies a
 * typed password into the payload before store puts the payload into the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCardDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of a CardDAV account of a macOS policy. The password is never shown again: it is written only when
 * typed.
 */
public class CardDavPayload extends AbstractPayload<MacOsCardDAV> {

    /**
     * Only the password typed in this edit, not the stored one; it stays null after prepareEdit,
     * so an untouched field leaves the payload's password as it was.
     */
    private String password;

    public CardDavPayload(MacOsMobileConfig mobileConfig, MacOsCardDAV cardDAV) {
        super(mobileConfig, cardDAV);
    }

    public void initDefault() {
        tmp.setPayloadDisplayName("CardDAV");
        tmp.setPort(443);
        tmp.setUseSSL(true);
    }

    public void prepareEdit() {
        password = null;
    }

    public void onSave(boolean modify) {
        if (StringUtils.isNotEmpty(password)) {
            tmp.setPassword(password);
        }
        store();
    }

    /**
     * Removes the account from the profile by payload type and UUID; the editor state is left as
     * it is.
     */
    public static void removeCardDAV(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsCardDAV.PAYLOAD_TYPE, uuid);
    }

    public MacOsCardDAV getTmpCardDAV() {
        return tmp;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
