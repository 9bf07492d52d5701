/*
 * Maps the mail account settings of an IMAP or POP payload to Email-, IncomingMailServer- and
 * OutgoingMailServer-prefixed keys via the inherited put and string accessors. Incoming and
 * outgoing servers use separate keys, so setting one side never fills in the other.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;

/**
 * An IMAP or POP mail account payload of a macOS profile.
 */
public class MacOsIMAP extends IMAP {

    public void setAccountDescription(String value) { put("EmailAccountDescription", value); }
    public String getAccountType() { return string("EmailAccountType"); }
    /**
     * The account type is kept as a free string; nothing here limits it to IMAP or POP values.
     */
    public void setAccountType(String value) { put("EmailAccountType", value); }
    public String getIncomingMailServerHostName() { return string("IncomingMailServerHostName"); }
    public void setIncomingMailServerHostName(String value) { put("IncomingMailServerHostName", value); }
    public String getIncomingMailServerUsername() { return string("IncomingMailServerUsername"); }
    public void setIncomingMailServerUsername(String value) { put("IncomingMailServerUsername", value); }
    public String getIncomingMailServerAuthentication() { return string("IncomingMailServerAuthentication"); }
    /**
     * Like its outgoing counterpart, the authentication method is stored as a plain string,
     * exactly as passed in.
     */
    public void setIncomingMailServerAuthentication(String value) { put("IncomingMailServerAuthentication", value); }
    public void setIncomingPassword(String value) { put("IncomingPassword", value); }
    public String getOutgoingMailServerHostName() { return string("OutgoingMailServerHostName"); }
    public void setOutgoingMailServerHostName(String value) { put("OutgoingMailServerHostName", value); }
    public String getOutgoingMailServerUsername() { return string("OutgoingMailServerUsername"); }
    public void setOutgoingMailServerUsername(String value) { put("OutgoingMailServerUsername", value); }
    public String getOutgoingMailServerAuthentication() { return string("OutgoingMailServerAuthentication"); }
    public void setOutgoingMailServerAuthentication(String value) { put("OutgoingMailServerAuthentication", value); }
}
