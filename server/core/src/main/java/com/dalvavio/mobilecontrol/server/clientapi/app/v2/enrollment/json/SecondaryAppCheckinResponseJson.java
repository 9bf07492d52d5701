/*
 * Models the server's JSON answer to a secondary app's check-in: the supported API versions, the
 * server version, the device id and a URL, plus up to five per-app AppInfoJson blocks. Jackson
 * fills and writes it through the getters and setters, and unknown keys on input are skipped. Each
 * app block is optional and is dropped from output when null, while the four base fields are
 * written even when null. toString gives a log-friendly view that leaves out every null field.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SecondaryAppCheckinResponseJson {
	
	/**
	 * Array of version strings, printed with Arrays.toString in toString so the elements, not the
	 * array reference, appear in logs.
	 */
	@JsonProperty("supported_api_versions")
	private String[] supportedApiVersions;
	
	@JsonProperty("server_version")
	private String serverVersion;
	
	@JsonProperty("device_id")
	private String deviceId;
	
	@JsonProperty("url")
	private String url;
	
	/**
	 * The five optional per-app blocks are keyed "smc", "smsec", "sse", "ssw" and "3rd". Any of
	 * them may be absent on input, and each is omitted on output when null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "smc", required = false)
	private AppInfoJson smcApp;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "smsec", required = false)
	private AppInfoJson smsecApp;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "sse", required = false)
	private AppInfoJson sseApp;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "ssw", required = false)
	private AppInfoJson sswApp;
	
	/**
	 * "3rd" cannot be a Java identifier, so the field is named thirdApp and only the JSON key
	 * keeps the original form.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value = "3rd", required = false)
	private AppInfoJson thirdApp;

	public SecondaryAppCheckinResponseJson() {
	}

	/**
	 * Builds the text field by field and skips nulls. For example, with only thirdApp set it
	 * yields "SecondaryAppCheckinResponseJson [thirdApp=AppInfoJson [...]]", nesting AppInfoJson's
	 * own text.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SecondaryAppCheckinResponseJson [");
		if (supportedApiVersions != null) {
			builder.append("supportedApiVersions=");
			builder.append(Arrays.toString(supportedApiVersions));
			builder.append(", ");
		}
		if (serverVersion != null) {
			builder.append("serverVersion=");
			builder.append(serverVersion);
			builder.append(", ");
		}
		if (deviceId != null) {
			builder.append("deviceId=");
			builder.append(deviceId);
			builder.append(", ");
		}
		if (url != null) {
			builder.append("url=");
			builder.append(url);
			builder.append(", ");
		}
		if (smcApp != null) {
			builder.append("smcApp=");
			builder.append(smcApp);
			builder.append(", ");
		}
		if (smsecApp != null) {
			builder.append("smsecApp=");
			builder.append(smsecApp);
			builder.append(", ");
		}
		if (sseApp != null) {
			builder.append("sseApp=");
			builder.append(sseApp);
			builder.append(", ");
		}
		if (sswApp != null) {
			builder.append("sswApp=");
			builder.append(sswApp);
			builder.append(", ");
		}
		if (thirdApp != null) {
			builder.append("thirdApp=");
			builder.append(thirdApp);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this object
	 * as well.
	 */
	public String[] getSupportedApiVersions() {
		return supportedApiVersions;
	}

	public void setSupportedApiVersions(String[] supportedApiVersions) {
		this.supportedApiVersions = supportedApiVersions;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public AppInfoJson getSmcApp() {
		return smcApp;
	}

	public void setSmcApp(AppInfoJson smcApp) {
		this.smcApp = smcApp;
	}

	public AppInfoJson getSmsecApp() {
		return smsecApp;
	}

	public void setSmsecApp(AppInfoJson smsecApp) {
		this.smsecApp = smsecApp;
	}

	public AppInfoJson getSseApp() {
		return sseApp;
	}

	public void setSseApp(AppInfoJson sseApp) {
		this.sseApp = sseApp;
	}

	public AppInfoJson getSswApp() {
		return sswApp;
	}

	public void setSswApp(AppInfoJson sswApp) {
		this.sswApp = sswApp;
	}

	public AppInfoJson getThirdApp() {
		return thirdApp;
	}

	public void setThirdApp(AppInfoJson thirdApp) {
		this.thirdApp = thirdApp;
	}
}
