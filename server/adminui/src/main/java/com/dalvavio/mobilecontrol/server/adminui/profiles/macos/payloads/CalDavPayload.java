/*
 * Holds a CalDAV account being edited for a macOS policy. initDefault fills a new account with SSL
 * on port 443, prepareEdit clears the typed password before each edit, and onSave copies a typed
 * password into the payload before store puts the payload into the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCalDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of a CalDAV account of a macOS policy. The password is never shown again: it is written only when
 * typed.
 */
public class CalDavPayload extends AbstractPayload<MacOsCalDAV> {

    /**
     * Only the password typed in this edit, not the stored one; it stays null after prepareEdit,
     * so an untouched field leaves the payload's password as it was.
     */
    private String password;

    public CalDavPayload(MacOsMobileConfig mobileConfig, MacOsCalDAV calDAV) {
        super(mobileConfig, calDAV);
    }

    public void initDefault() {
        tmp.setPayloadDisplayName("CalDAV");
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
    public static void removeCalDAV(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsCalDAV.PAYLOAD_TYPE, uuid);
    }

    public MacOsCalDAV getTmpCalDAV() {
        return tmp;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
