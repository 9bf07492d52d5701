package com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One key of the managed configuration of an iOS app: its value as text and the type it is sent to the app as.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSManagedAppConfigurationParam {

	/**
	 * The value types of the managed configuration dictionary.
	 */
	public enum ParamType {
		string, bool, integer, real
	}

	private ParamType type;
	private String paramKey;
	private String paramValue;

	public IOSManagedAppConfigurationParam() {
	}

	public IOSManagedAppConfigurationParam(ParamType type, String paramKey, String paramValue) {
		this.type = type;
		this.paramKey = paramKey;
		this.paramValue = paramValue;
	}

	public ParamType getType() {
		return type;
	}

	public void setType(ParamType type) {
		this.type = type;
	}

	public String getParamKey() {
		return paramKey;
	}

	public void setParamKey(String paramKey) {
		this.paramKey = paramKey;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	@Override
	public String toString() {
		return "IOSManagedAppConfigurationParam [type=" + type + ", paramKey=" + paramKey + ", paramValue=" + paramValue
				+ "]";
	}
}
