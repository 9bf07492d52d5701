package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * App part of the v2 check-in answer; besides the push, iOS agent and Knox sections it names the
 * device id, the enrollment type and the Android Enterprise authentication token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfoJson extends com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json.AppInfoJson {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("device_id")
	private String deviceId;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("enrollment_type")
	private String enrollmentType;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("afw_authentication_token")
	private String afwAuthenticationToken;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEnrollmentType() {
		return enrollmentType;
	}

	public void setEnrollmentType(String enrollmentType) {
		this.enrollmentType = enrollmentType;
	}

	public String getAfwAuthenticationToken() {
		return afwAuthenticationToken;
	}

	public void setAfwAuthenticationToken(String afwAuthenticationToken) {
		this.afwAuthenticationToken = afwAuthenticationToken;
	}
}
