/*
 * Carries device status values for the v3 client API as a Jackson-mapped object. It extends the
 * same-named class from the non-backend package and adds seven snake_case JSON properties. Callers
 * fill it through one of the constructors, each setting a growing prefix of the fields (the last
 * one skips the locate flags), or through the setters. Fields a constructor leaves alone keep
 * their defaults: null for the strings and containerLocked, false for the two locate flags.
 * toString passes deviceName and customAppTitle through the project's StringUtils helper and
 * prints every other field as stored.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

public class ServerDeviceInformationJson extends com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson {

    /**
     * NON_NULL leaves the property out of the output when the field is null, so an object made
     * with the no-argument constructor and no setter calls carries none of the string properties.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "device_name", required = false)
    private String deviceName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "app_sync_interval", required = false)
    private String appSyncIntervall;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "custom_app_title", required = false)
    private String customAppTitle;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "server_version", required = false)
    private String serverVersion;

    /**
     * As a primitive boolean this field can never be null, so NON_NULL has no effect here:
     * locate_allowed_for_user is always written, and as false when no constructor or setter set
     * it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "locate_allowed_for_user", required = false)
    private boolean locateAllowedForUser;

    /**
     * Behaves like the user flag: always serialized, false unless set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "locate_allowed_for_admin", required = false)
    private boolean locateAllowedForadmin;

    /**
     * Boxed Boolean, unlike the locate flags, so the output can show three states: true, false, or
     * no container_locked property at all when the field stays null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "container_locked", required = false)
    private Boolean containerLocked;

    /**
     * Gives Jackson an instance to create before it fills the fields during deserialization.
     */
    public ServerDeviceInformationJson() {
    }

    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
    }

    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
    }

    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle,
            String serverVersion) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
        this.serverVersion = serverVersion;
    }

    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle,
                                       String serverVersion, boolean locateAllowedForUser, boolean locateAllowedForadmin) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
        this.serverVersion = serverVersion;
        this.locateAllowedForUser = locateAllowedForUser;
        this.locateAllowedForadmin = locateAllowedForadmin;
    }

    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle,
                                       String serverVersion, boolean locateAllowedForUser, boolean locateAllowedForadmin, Boolean containerLocked) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
        this.serverVersion = serverVersion;
        this.locateAllowedForUser = locateAllowedForUser;
        this.locateAllowedForadmin = locateAllowedForadmin;
        this.containerLocked = containerLocked;
    }

    /**
     * Sets containerLocked but not the locate flags, which stay false and are still serialized as
     * false.
     */
    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle,
                                       String serverVersion, Boolean containerLocked) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
        this.serverVersion = serverVersion;
        this.containerLocked = containerLocked;
    }

    @Override
    public String toString() {
        // Only deviceName and customAppTitle go through the StringUtils helper; the sync interval,
        // version, both flags and containerLocked (shown as null when unset) appear as stored.
        return "ServerDeviceInformationJson [deviceName=" + StringUtils.obfuscate(deviceName) + ", appSyncIntervall="
                + appSyncIntervall + ", customAppTitle=" + StringUtils.obfuscate(customAppTitle) + ", serverVersion=" + serverVersion
                + ", locateAllowedForUser=" + locateAllowedForUser + ", locateAllowedForadmin=" + locateAllowedForadmin + ", containerLocked="
                + containerLocked + "]";
    }

    public void setAppSyncIntervall(String appSyncIntervall) {
        this.appSyncIntervall = appSyncIntervall;
    }

    public String getAppSyncIntervall() {
        return appSyncIntervall;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCustomAppTitle() {
        return customAppTitle;
    }

    public void setCustomAppTitle(String customAppTitle) {
        this.customAppTitle = customAppTitle;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public boolean isLocateAllowedForUser() {
        return locateAllowedForUser;
    }

    public void setLocateAllowedForUser(boolean locateAllowedForUser) {
        this.locateAllowedForUser = locateAllowedForUser;
    }

    public boolean isLocateAllowedForadmin() {
        return locateAllowedForadmin;
    }

    public void setLocateAllowedForadmin(boolean locateAllowedForadmin) {
        this.locateAllowedForadmin = locateAllowedForadmin;
    }

    public Boolean getContainerLocked() {
        return containerLocked;
    }

    /**
     * Unlike the other setters it returns this, so a call can be chained onto construction, e.g.
     * new ServerDeviceInformationJson(name, interval).setContainerLocked(true).
     */
    public ServerDeviceInformationJson setContainerLocked(Boolean containerLocked) {
        this.containerLocked = containerLocked;
        return this;
    }
}
