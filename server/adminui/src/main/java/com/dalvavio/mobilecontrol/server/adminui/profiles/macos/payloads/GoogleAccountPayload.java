/*
 * Edits a Google account of a macOS policy: onSave stores the payload as the form left it, with no
 * checks, and removeGoogleAccount drops it from the profile by UUID.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsGoogleAccount;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

/**
 * Editor state of a Google account of a macOS policy.
 */
public class GoogleAccountPayload extends AbstractPayload<MacOsGoogleAccount> {

    public GoogleAccountPayload(MacOsMobileConfig mobileConfig, MacOsGoogleAccount googleAccount) {
        super(mobileConfig, googleAccount);
    }

    public void onSave(boolean modify) {
        store();
    }

    public static void removeGoogleAccount(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsGoogleAccount.PAYLOAD_TYPE, uuid);
    }

    /**
     * Returns the payload itself, so form fields bound through it change the payload directly,
     * before onSave.
     */
    public MacOsGoogleAccount getTmpGoogleAccount() {
        return tmp;
    }
}
