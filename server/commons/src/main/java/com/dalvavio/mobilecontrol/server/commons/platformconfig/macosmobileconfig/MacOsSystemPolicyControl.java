package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.KeyedPayload;

/**
 * Payload of type com.apple.systempolicy.control: Gatekeeper, whether apps are assessed and whether apps of identified developers may run.
 */
public class MacOsSystemPolicyControl extends KeyedPayload {

    public static final String PAYLOAD_TYPE = "com.apple.systempolicy.control";

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    public boolean getEnableAssessment() { return Boolean.TRUE.equals(bool("EnableAssessment")); }
    public void setEnableAssessment(boolean value) { put("EnableAssessment", value); }
    public boolean getAllowIdentifiedDevelopers() { return Boolean.TRUE.equals(bool("AllowIdentifiedDevelopers")); }
    public void setAllowIdentifiedDevelopers(boolean value) { put("AllowIdentifiedDevelopers", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsSystemPolicyControl getClone() {
        return MacOsMobileConfig.copy(this, new MacOsSystemPolicyControl());
    }
}
