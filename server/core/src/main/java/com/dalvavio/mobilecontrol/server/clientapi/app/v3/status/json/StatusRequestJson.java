/*
 * Base shape of the status request an app posts, with device information as string pairs, the app
 * identifier, a timestamp string and the app data. Subclasses fix the type parameter, such as the
 * SSW Android and iOS requests, so Jackson knows which concrete app data and push information to
 * build.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Abstract base class for status request POJO classes.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class StatusRequestJson<APPDATATYPE extends AppDataJson<? extends PushInformationJson>> {
	/** Device information */
	@JsonProperty(value = "device_information", required = true)
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	private Map<String, String> deviceInformation;

	/** The app for which the status is sent */
	@JsonProperty(value = "app_identifier", required = true)
	private String appIdentifier;

	/** The app data */
	@JsonProperty(value = "app_data", required = true)
	private APPDATATYPE appData;

	/** The timestamp that was used during creating the status request. */
	@JsonProperty(value = "ts", required = true)
	private String timestamp;

	/**
	 * Prints every field, including the whole device information map.
	 */
	@Override
	public String toString() {
		return "StatusRequestJson [deviceInformation=" + deviceInformation
				+ ", appIdentifier=" + appIdentifier + ", appData="
				+ appData + ", timestamp=" + timestamp + "]";
	}

	public Map<String, String> getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(Map<String, String> deviceInformation) {
		this.deviceInformation = deviceInformation;
	}

	public String getAppIdentifier() {
		return appIdentifier;
	}

	public void setAppIdentifier(String appIdentifier) {
		this.appIdentifier = appIdentifier;
	}

	/**
	 * Returns the subclass's concrete app data type, so callers need no cast.
	 */
	public APPDATATYPE getAppData() {
		return appData;
	}

	public void setAppData(APPDATATYPE appData) {
		this.appData = appData;
	}
	
	/**
	 * The timestamp is kept as the raw string sent under ts, unparsed.
	 */
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
