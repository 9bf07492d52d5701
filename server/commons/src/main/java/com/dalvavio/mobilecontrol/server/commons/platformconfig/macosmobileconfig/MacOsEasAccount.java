package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;

/**
 * An Exchange account payload of a macOS profile: macOS takes it as com.apple.ews.account, with host name, port and path of the Exchange Web Services.
 */
public class MacOsEasAccount extends EasAccount {

    public static final String PAYLOAD_TYPE = "com.apple.ews.account";

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    public String getHostName() { return string("HostName"); }
    public void setHostName(String value) { put("HostName", value); }
    public Integer getPort() { return integer("Port"); }
    public void setPort(Integer value) { put("Port", value); }
    public String getPath() { return string("Path"); }
    public void setPath(String value) { put("Path", value); }
    public void setPassword(String value) { put("Password", value); }

    /** A copy to edit, with the same payload UUID. */
    public MacOsEasAccount getClone() {
        return MacOsMobileConfig.copy(this, new MacOsEasAccount());
    }
}
