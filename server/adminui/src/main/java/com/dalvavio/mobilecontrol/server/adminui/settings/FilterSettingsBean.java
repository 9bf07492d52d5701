/*
 * Session-scoped holder, exposed to views as filterSettingsBean, that keeps one user's device
 * filter settings, global filter settings, a device-filter-active flag and a former page string
 * across requests. Only globalFilterSettings is created at construction; deviceFilterSettings and
 * deviceFilterFormerPage stay null until set.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.tools.filter.GlobalFilterSettings;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

@SessionScoped
@Named(value = "filterSettingsBean")
public class FilterSettingsBean implements Serializable {

    private static final long serialVersionUID = -5597013740798412544L;

    private DeviceFilterSettings deviceFilterSettings;

    /**
     * Boxed Boolean starting at false; the setter accepts null, so readers unboxing it must allow
     * for null.
     */
    private Boolean deviceFilterActive = false;

    private String deviceFilterFormerPage;

    private GlobalFilterSettings globalFilterSettings;

    @PostConstruct
    private void init() {
        setGlobalFilterSettings(new GlobalFilterSettings());
    }

    public DeviceFilterSettings getDeviceFilterSettings() {
        return deviceFilterSettings;
    }

    public void setDeviceFilterSettings(DeviceFilterSettings deviceFilterSettings) {
        this.deviceFilterSettings = deviceFilterSettings;
    }

    public Boolean getDeviceFilterActive() {
        return deviceFilterActive;
    }

    public void setDeviceFilterActive(Boolean deviceFilterActive) {
        this.deviceFilterActive = deviceFilterActive;
    }

    public GlobalFilterSettings getGlobalFilterSettings() {
        return globalFilterSettings;
    }

    public void setGlobalFilterSettings(GlobalFilterSettings globalFilterSettings) {
        this.globalFilterSettings = globalFilterSettings;
    }

    public String getDeviceFilterFormerPage() {
        return deviceFilterFormerPage;
    }

    public void setDeviceFilterFormerPage(String deviceFilterFormerPage) {
        this.deviceFilterFormerPage = deviceFilterFormerPage;
    }
}
