package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsSystemPolicyControl;

/**
 * Editor state of the Gatekeeper settings of a macOS policy: a copy of them (or new ones) that replaces them on save.
 */
public class SystemPolicyControlPayload extends AbstractPayload<MacOsSystemPolicyControl> {

    public SystemPolicyControlPayload(MacOsMobileConfig mobileConfig, MacOsSystemPolicyControl systemPolicyControl) {
        super(mobileConfig, systemPolicyControl);
    }

    /** New settings assess apps and let apps of identified developers run, as a Mac does by default. */
    public void initDefault() {
        tmp.setPayloadDisplayName("Gatekeeper");
        tmp.setEnableAssessment(true);
        tmp.setAllowIdentifiedDevelopers(true);
    }

    /** A stored setting left out reads as off; it is written as shown, so the Mac gets what the page showed. */
    public void prepareEdit() {
        tmp.setEnableAssessment(tmp.getEnableAssessment());
        tmp.setAllowIdentifiedDevelopers(tmp.getAllowIdentifiedDevelopers());
    }

    public void onSave() {
        store();
    }

    public static void removeSystemPolicyControl(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(MacOsSystemPolicyControl.PAYLOAD_TYPE, null);
    }

    public MacOsSystemPolicyControl getTmpSystemPolicyControl() {
        return tmp;
    }
}
