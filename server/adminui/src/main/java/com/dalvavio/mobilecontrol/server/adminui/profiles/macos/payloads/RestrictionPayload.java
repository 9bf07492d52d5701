package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRestrictions;

/**
 * Editor state of the restrictions of a macOS policy: a copy of them (or new ones) that replaces them on save.
 */
public class RestrictionPayload extends AbstractPayload<MacOsRestrictions> {

    public RestrictionPayload(MacOsMobileConfig mobileConfig, MacOsRestrictions restrictions) {
        super(mobileConfig, restrictions);
    }

    public void onSave() {
        store();
    }

    public static void removeRestrictions(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(MacOsRestrictions.PAYLOAD_TYPE, null);
    }

    public MacOsRestrictions getTmpRestrictions() {
        return tmp;
    }
}
