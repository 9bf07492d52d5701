package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * JSON wrapper class used in back and forth transmission of status info.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponseJson<APPRESPONSETYPE extends AppResponseJson> {

	/** The identifier of the app for which this response is*/
	@JsonProperty(value= "app_identifier", required = true)
	private String appIdentifier;

	/** The response of the server for the app. */
	@JsonProperty(value= "app_response", required = true)
	private APPRESPONSETYPE appResponse;

	/** State of the 'device managed' flag */
	@JsonProperty(value= "device_managed", required = true)
	private boolean deviceManaged;

	/** Supported protocol versions (protocol ids) */
	@JsonProperty(value = "supported_api_versions", required = true)
	private String[] supportedApiVersions;
 
	/**
	 * Uses Arrays.toString so the versions print as elements instead of the array identity.
	 */
	@Override
	public String toString() {
		return "StatusResponseJson [appIdentifier=" + appIdentifier
				+ ", appResponse=" + appResponse + ", deviceManaged="
				+ deviceManaged + ", supportedApiVersions="
				+ Arrays.toString(supportedApiVersions) + "]";
	}

	public String getAppIdentifier() {
		return appIdentifier;
	}

	public void setAppIdentifier(String appIdentifier) {
		this.appIdentifier = appIdentifier;
	}

	/**
	 * SswStatusResponseJson fixes this to the base AppResponseJson type.
	 */
	public APPRESPONSETYPE getAppResponse() {
		return appResponse;
	}

	public void setAppResponse(APPRESPONSETYPE appResponse) {
		this.appResponse = appResponse;
	}

	/**
	 * Primitive, so it is always written and is false unless set.
	 */
	public boolean isDeviceManaged() {
		return deviceManaged;
	}

	public void setDeviceManaged(boolean deviceManaged) {
		this.deviceManaged = deviceManaged;
	}

	/**
	 * The internal array is returned and stored as is; it has no NON_NULL rule, so a null value is
	 * written as null.
	 */
	public String[] getSupportedApiVersions() {
		return supportedApiVersions;
	}

	public void setSupportedApiVersions(String[] supportedApiVersions) {
		this.supportedApiVersions = supportedApiVersions;
	}
}
