/*
 * Edits an LDAP account of a macOS policy, keeping search base and scope in fields of their own
 * and writing them as one search setting on save. initDefault builds the scope choices and presets
 * SSL and the subtree scope for a new account; prepareEdit loads base and scope from the payload
 * and clears the typed password. onSave refuses a blank host name, writes the search setting only
 * for a non-empty base and the password only if typed, and then stores the payload.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsLdap;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of an LDAP account of a macOS policy with its search setting (base and scope). The password is never
 * shown again: it is written only when typed.
 */
public class LdapPayload extends AbstractPayload<MacOsLdap> {

    /**
     * Order matters: initDefault picks index 2, the subtree scope; each label is looked up under
     * "config_macos_ldap_" plus the value.
     */
    private static final String[] SCOPES = { "LDAPSearchSettingScopeBase", "LDAPSearchSettingScopeOneLevel",
            "LDAPSearchSettingScopeSubtree" };

    private List<SelectItem> searchScopes;
    private String searchBase;
    private String searchScope;
    private String password;

    public LdapPayload(MacOsMobileConfig mobileConfig, MacOsLdap ldap) {
        super(mobileConfig, ldap);
    }

    /** A new account uses SSL and searches the whole subtree. */
    public void initDefault() {
        initSelectables();
        tmp.setPayloadDisplayName("LDAP");
        tmp.setUseSSL(true);
        // Only the editor field is set; the payload gets the scope on save, and only together with
        // a base.
        searchScope = SCOPES[2];
    }

    public void initSelectables() {
        searchScopes = new ArrayList<>();
        for (String scope : SCOPES) {
            searchScopes.add(new SelectItem(scope, Utilities.getLocalizedMessage("config_macos_ldap_" + scope)));
        }
    }

    public void prepareEdit() {
        searchBase = tmp.getSearchBase();
        searchScope = tmp.getSearchScope();
        password = null;
    }

    /** False, with a message, without a host name. */
    public boolean onSave(boolean modify) {
        if (!isSet(tmp.getHostName())) {
            return false;
        }
        // With an empty base the payload keeps its earlier search setting even if the scope choice
        // changed; a base "dc=example,dc=com" with scope OneLevel writes both values.
        if (StringUtils.isNotEmpty(searchBase)) {
            tmp.setSearchSetting(searchBase, searchScope);
        }
        if (StringUtils.isNotEmpty(password)) {
            tmp.setPassword(password);
        }
        store();
        return true;
    }

    public static void removeLdap(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsLdap.PAYLOAD_TYPE, uuid);
    }

    public MacOsLdap getTmpLdap() {
        return tmp;
    }

    public List<SelectItem> getSearchScopes() {
        return searchScopes;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public String getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(String searchScope) {
        this.searchScope = searchScope;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
