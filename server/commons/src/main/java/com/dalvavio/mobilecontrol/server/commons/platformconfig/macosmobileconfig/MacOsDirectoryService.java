/*
 * Holds the Active Directory binding settings of a macOS profile as keyed values, read and written
 * through the inherited string, bool and put accessors under the key names shown.
 * getSupportedPayloadType ties the class to PAYLOAD_TYPE, and getClone copies the whole payload
 * into a fresh instance to edit.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.KeyedPayload;

/**
 * Payload of type com.apple.DirectoryService.managed: binds the Mac to an Active Directory domain.
 */
public class MacOsDirectoryService extends KeyedPayload {

    public static final String PAYLOAD_TYPE = "com.apple.DirectoryService.managed";

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    public String getHostName() { return string("HostName"); }
    public void setHostName(String value) { put("HostName", value); }
    public String getUserName() { return string("UserName"); }
    public void setUserName(String value) { put("UserName", value); }
    public String getPassword() { return string("Password"); }
    public void setPassword(String value) { put("Password", value); }
    public String getClientID() { return string("ClientID"); }
    public void setClientID(String value) { put("ClientID", value); }
    public String getAdOrganizationalUnit() { return string("ADOrganizationalUnit"); }
    public void setAdOrganizationalUnit(String value) { put("ADOrganizationalUnit", value); }
    /**
     * Any value from bool but Boolean.TRUE, null included, reads as false.
     */
    public boolean getAdCreateMobileAccountAtLogin() { return Boolean.TRUE.equals(bool("ADCreateMobileAccountAtLogin")); }
    public void setAdCreateMobileAccountAtLogin(boolean value) { put("ADCreateMobileAccountAtLogin", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsDirectoryService getClone() {
        // The new instance passed to copy is the target, so the clone keeps this subclass and its
        // accessors.
        return MacOsMobileConfig.copy(this, new MacOsDirectoryService());
    }
}
