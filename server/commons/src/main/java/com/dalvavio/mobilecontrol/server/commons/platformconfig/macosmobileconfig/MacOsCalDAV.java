/*
 * Adds macOS CalDAV account accessors over the inherited keyed storage: setters put values under
 * CalDAV-prefixed keys, and getters read them back with string or bool, so a getter and setter
 * pair must spell the same key.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;

/**
 * A CalDAV account payload of a macOS profile.
 */
public class MacOsCalDAV extends CalDAV {

    public void setAccountDescription(String value) { put("CalDAVAccountDescription", value); }
    public void setHostName(String value) { put("CalDAVHostName", value); }
    public String getUsername() { return string("CalDAVUsername"); }
    /**
     * Any result from bool other than Boolean.TRUE, null included, reads as false.
     */
    public boolean getUseSSL() { return Boolean.TRUE.equals(bool("CalDAVUseSSL")); }
    public String getPrincipalURL() { return string("CalDAVPrincipalURL"); }
    public void setPrincipalURL(String value) { put("CalDAVPrincipalURL", value); }
    public void setPassword(String value) { put("CalDAVPassword", value); }
}
