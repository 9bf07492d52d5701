/*
 * Carries device-specific settings the server sends to the app inside the app response. Every
 * field is optional and marked NON_NULL, so Jackson writes only the keys that were set; the
 * constructors fill a growing prefix of name, sync interval, title and version and leave the rest
 * null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServerDeviceInformationJson {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "device_name", required = false)	
	private String deviceName;
	
    /**
     * The Java name has a double l but the JSON key is app_sync_interval; the explicit name also
     * renames the matching getter and setter. The interval travels as a string.
     */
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
	 * Needed by Jackson, which cannot use the argument constructors below without a creator
	 * annotation.
	 */
	public ServerDeviceInformationJson() {
		//empty constructor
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

    /**
     * For example, with serverVersion null the key server_version is left out of the written JSON.
     */
    public ServerDeviceInformationJson(String deviceName, String appSyncIntervall, String customAppTitle, String serverVersion) {
        this.deviceName = deviceName;
        this.appSyncIntervall = appSyncIntervall;
        this.customAppTitle = customAppTitle;
        this.serverVersion = serverVersion;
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
}
