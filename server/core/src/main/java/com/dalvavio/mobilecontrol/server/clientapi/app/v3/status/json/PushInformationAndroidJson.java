/*
 * Holds a device's push registration as sent in the status request's app data, bound by Jackson
 * from snake_case keys with unknown keys skipped; the Baidu channel, user and status sit beside
 * the standard registration id and status.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Android push information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushInformationAndroidJson extends PushInformationJson {
	/** The registration id of the push context */
	@JsonProperty(value = "registration_id", required = false)
	private String registrationId;

	/** The registration status */
	@JsonProperty(value = "registration_status", required = true)
	private String registrationStatus;

    /** Baidu push channel id */
    @JsonProperty(value = "baidu_channel_id", required = false)
	private String baiduChannelId;

	/** Baidu push user id */
	@JsonProperty(value = "baidu_user_id", required = false)
	private String baiduUserId;

	/** Baidu push registration status */
	@JsonProperty(value = "baidu_registration_status", required = false)
	private String baiduRegistrationStatus;

	/**
	 * Prints all five fields; the three Baidu labels use their JSON key names and have no space
	 * after the comma.
	 */
	@Override
	public String toString() {
		return "PushInformationAndroidJson [registrationId=" + registrationId
				+ ", registrationStatus=" + registrationStatus
				+ ",baidu_channel_id="+ baiduChannelId
				+ ",baidu_user_id=" + baiduUserId
				+ ",baidu_registration_status=" + baiduRegistrationStatus
				+ "]";
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	/**
	 * Jackson checks required only on creator properties and this class binds through fields and
	 * setters, so the value can still be null when the key is missing.
	 */
	public String getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(String registrationStatus) {
		this.registrationStatus = registrationStatus;
	}

    /**
     * Each Baidu value is optional and stays null when its key is absent.
     */
    public void setBaiduChannelId(String baiduChannelId) {
        this.baiduChannelId = baiduChannelId;
    }
    
    public String getBaiduChannelId() {
        return baiduChannelId;
    }

	public void setBaiduRegistrationStatus(String baiduRegistrationStatus) {
		this.baiduRegistrationStatus = baiduRegistrationStatus;
	}

	public String getBaiduRegistrationStatus() {
		return baiduRegistrationStatus;
	}

	public void setBaiduUserId(String baiduUserId) {
		this.baiduUserId = baiduUserId;
	}

	public String getBaiduUserId() {
		return baiduUserId;
	}

}
