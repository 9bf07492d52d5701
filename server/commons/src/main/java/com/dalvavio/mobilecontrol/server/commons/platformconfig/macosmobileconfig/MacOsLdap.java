package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.KeyedPayload;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/**
 * Payload of type com.apple.ldap.account: an LDAP directory account with its search settings.
 */
public class MacOsLdap extends KeyedPayload {

    public static final String PAYLOAD_TYPE = "com.apple.ldap.account";

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    public String getAccountDescription() { return string("LDAPAccountDescription"); }
    public void setAccountDescription(String value) { put("LDAPAccountDescription", value); }
    public String getHostName() { return string("LDAPAccountHostName"); }
    public void setHostName(String value) { put("LDAPAccountHostName", value); }
    public boolean getUseSSL() { return Boolean.TRUE.equals(bool("LDAPAccountUseSSL")); }
    public void setUseSSL(boolean value) { put("LDAPAccountUseSSL", value); }
    public String getUserName() { return string("LDAPAccountUserName"); }
    public void setUserName(String value) { put("LDAPAccountUserName", value); }
    public void setPassword(String value) { put("LDAPAccountPassword", value); }
    public String getSearchBase() { return string("LDAPSearchSettings/0/LDAPSearchSettingSearchBase"); }
    public String getSearchScope() { return string("LDAPSearchSettings/0/LDAPSearchSettingScope"); }

    /** Sets the one search setting of the account: its search base and scope (LDAPSearchSettingScopeBase, ...OneLevel or ...Subtree). */
    public void setSearchSetting(String searchBase, String scope) {
        NSDictionary setting = new NSDictionary();
        setting.put("LDAPSearchSettingSearchBase", searchBase);
        setting.put("LDAPSearchSettingScope", scope);
        put("LDAPSearchSettings", new NSArray(setting));
    }

    /** A copy to edit, with the same payload UUID. */
    public MacOsLdap getClone() {
        return MacOsMobileConfig.copy(this, new MacOsLdap());
    }
}
