package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.KeyedPayload;

/**
 * Payload of type com.apple.google-oauth: a Google account the user signs in to.
 */
public class MacOsGoogleAccount extends KeyedPayload {

    public static final String PAYLOAD_TYPE = "com.apple.google-oauth";

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    public String getAccountName() { return string("AccountName"); }
    public void setAccountName(String value) { put("AccountName", value); }
    public String getAccountDescription() { return string("AccountDescription"); }
    public void setAccountDescription(String value) { put("AccountDescription", value); }
    public String getEmailAddress() { return string("EmailAddress"); }
    public void setEmailAddress(String value) { put("EmailAddress", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsGoogleAccount getClone() {
        return MacOsMobileConfig.copy(this, new MacOsGoogleAccount());
    }
}
