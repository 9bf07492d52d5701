package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsDirectoryService;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of the Active Directory binding of a macOS policy: a copy of it (or a new one) that replaces it on
 * save. The password is never shown again: it is written only when typed.
 */
public class DirectoryServicePayload extends AbstractPayload<MacOsDirectoryService> {

    private String password;

    public DirectoryServicePayload(MacOsMobileConfig mobileConfig, MacOsDirectoryService directoryService) {
        super(mobileConfig, directoryService);
    }

    /** A new binding creates mobile accounts at login; a stored one keeps its values. */
    public void initDefault() {
        if (tmp.getHostName() == null) {
            tmp.setPayloadDisplayName("Directory");
            tmp.setAdCreateMobileAccountAtLogin(true);
        }
    }

    public void onSave() {
        if (StringUtils.isNotEmpty(password)) {
            tmp.setPassword(password);
        }
        store();
    }

    public static void removeDirectoryService(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(MacOsDirectoryService.PAYLOAD_TYPE, null);
    }

    public MacOsDirectoryService getTmpDirectoryService() {
        return tmp;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
