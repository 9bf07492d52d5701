/*
 * Adds setters for a display name and for the Kerberos principal name and realm, plus a realm
 * getter, storing each value under its plist key through the inherited put and string helpers.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;

/**
 * A single sign-on (Kerberos) payload of a macOS profile.
 */
public class MacOsSingleSignOn extends SingleSignOn {

    public void setName(String value) { put("Name", value); }
    public void setPrincipalName(String value) { put("Kerberos/PrincipalName", value); }
    public String getRealm() { return string("Kerberos/Realm"); }
    public void setRealm(String value) { put("Kerberos/Realm", value); }
}
