/*
 * Adds macOS CardDAV account accessors that store and read values under CardDAV-prefixed keys
 * through the inherited put, string and bool; the principal URL getter and setter share one key
 * literal, which must stay identical.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;

/**
 * A CardDAV account payload of a macOS profile.
 */
public class MacOsCardDAV extends CardDAV {

    public void setAccountDescription(String value) { put("CardDAVAccountDescription", value); }
    public void setHostName(String value) { put("CardDAVHostName", value); }
    public String getUsername() { return string("CardDAVUsername"); }
    /**
     * A null or false value from bool both give false here.
     */
    public boolean getUseSSL() { return Boolean.TRUE.equals(bool("CardDAVUseSSL")); }
    public String getPrincipalURL() { return string("CardDAVPrincipalURL"); }
    public void setPrincipalURL(String value) { put("CardDAVPrincipalURL", value); }
    public void setPassword(String value) { put("CardDAVPassword", value); }
}
