package com.dalvavio.mobilecontrol.server.adminui.devices;

import java.io.Serializable;

/**
 * One row of a device's assigned profiles or policies as the device page shows it: name,
 * description, version, state text and error text (null when there is no error).
 */
public class AssignedProfileContainer implements Serializable {
    private static final long serialVersionUID = -6086203527414871845L;

    private String name;
    private String description;
    private String version;
    private String state;
    private String error;
    private boolean installed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
