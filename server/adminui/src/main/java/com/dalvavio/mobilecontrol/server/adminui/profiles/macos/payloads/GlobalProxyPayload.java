package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of the global HTTP proxy of a macOS policy: a manual proxy (server and port) or an automatic one (PAC
 * URL). The password is never shown again: it is written only when typed.
 */
public class GlobalProxyPayload extends AbstractPayload<ProfileGlobalProxy> {

    public static final String PROXY_TYPE_MANUAL = "Manual";
    public static final String PROXY_TYPE_AUTOMATIC = "Auto";

    private String username;
    private String password;

    /** Edits the proxy of the profile, or a new manual one. */
    public GlobalProxyPayload(MacOsMobileConfig mobileConfig) {
        super(mobileConfig, mobileConfig.getGlobalProxy() != null ? mobileConfig.getGlobalProxy() : new ProfileGlobalProxy());
        if (tmp.getProxyType() == null) {
            tmp.setProxyType(PROXY_TYPE_MANUAL);
        }
    }

    /** Keeps the keys of the chosen proxy type only. */
    public void onSave() {
        if (PROXY_TYPE_AUTOMATIC.equals(tmp.getProxyType())) {
            tmp.setServer(null);
            tmp.setServerPort(null);
        } else {
            tmp.setPacUrl(null);
        }
        if (StringUtils.isNotEmpty(username)) {
            tmp.setUsername(username);
        }
        if (StringUtils.isNotEmpty(password)) {
            tmp.setPassword(password);
        }
        store();
    }

    public static void removeGlobalProxy(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(ProfileGlobalProxy.PAYLOAD_TYPE, null);
    }

    public ProfileGlobalProxy getTmpGlobalProxy() {
        return tmp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
