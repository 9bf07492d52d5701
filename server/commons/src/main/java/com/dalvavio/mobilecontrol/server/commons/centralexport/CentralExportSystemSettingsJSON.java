package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The system settings of a central export (the APNs keystore, Base64, and its password).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportSystemSettingsJSON {

    private String apnsKeystore;

    private String apnsPassword;

    public String getApnsKeystore() {
        return apnsKeystore;
    }

    public void setApnsKeystore(String apnsKeystore) {
        this.apnsKeystore = apnsKeystore;
    }

    public String getApnsPassword() {
        return apnsPassword;
    }

    public void setApnsPassword(String apnsPassword) {
        this.apnsPassword = apnsPassword;
    }
}
