/*
 * Holds one installed app's identifier, name, version and two optional sizes, and converts it to
 * and from JSON. Jackson fills a new entry through the no-argument constructor and the setters,
 * and writes it out through the getters. Unknown JSON keys are ignored rather than rejected. The
 * all-arguments constructor builds an entry directly, without JSON.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

/**
 * Class represents one entry in the JSON array of {@link InstalledAppInfo}.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstalledAppInfoEntry implements Serializable {

	private static final long serialVersionUID = -6727043501714337037L;
	private String identifier;
	private String appName;
	private String appVersion;
	/**
	 * Boxed Long, so a missing size stays null instead of becoming 0.
	 */
	private Long bundleSize;
	private Long dynamicSize;

	/**
	 * Public constructor
	 */
	public InstalledAppInfoEntry() {

	}

	/**
	 * Constructor with all parameters for convenience reasons
	 *
	 * @param identifier
	 * @param appName
	 * @param appVersion
	 * @param bundleSize
	 * @param dynamicSize
	 */
	public InstalledAppInfoEntry(String identifier, String appName, String appVersion, Long bundleSize, Long dynamicSize){
		this.identifier = identifier;
		this.appName = appName;
		this.appVersion = appVersion;
		this.bundleSize = bundleSize;
		this.dynamicSize = dynamicSize;
	}

	public void setIdentifier(String identifier){
		this.identifier = identifier;
	}

	public void setAppName(String appName){
		this.appName = appName;
	}

	public void setAppVersion(String appVersion){
		this.appVersion = appVersion;
	}

	public void setBundleSize(Long bundleSize){
		this.bundleSize = bundleSize;
	}

	public void setDynamicSize(Long dynamicSize){
		this.dynamicSize = dynamicSize;
	}

	public String getIdentifier(){
		return this.identifier;
	}

	public String getAppName(){
		return this.appName;
	}

	public String getAppVersion(){
		return this.appVersion;
	}

	public Long getBundleSize(){
		return this.bundleSize;
	}
	
	public Long getDynamicSize(){
		return this.dynamicSize;
	}

	/**
	 * A new ObjectMapper is created on each call. Malformed JSON raises an IOException, while
	 * extra keys are skipped because of the class-level ignoreUnknown setting.
	 */
	public static InstalledAppInfoEntry fromJsonString(String json) throws IOException {
		return new ObjectMapper().readValue(json, InstalledAppInfoEntry.class);
	}

	/**
	 * Every getter becomes a JSON key, and null values are written as null.
	 */
	public String toJsonString() throws IOException {
		return new ObjectMapper().writeValueAsString(this);
	}
	
	/**
	 * Null fields are left out entirely. For example, an entry with only appName "Mail" prints as
	 * "InstalledAppInfo [appName=Mail, ]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("InstalledAppInfo [");
		if (identifier != null) {
			builder.append("identifier=");
			builder.append(identifier);
			builder.append(", ");
		}
		if (appName != null) {
			builder.append("appName=");
			builder.append(appName);
			builder.append(", ");
		}
		if (appVersion != null) {
			builder.append("appVersion=");
			builder.append(appVersion);
			builder.append(", ");
		}
		if (bundleSize != null) {
			builder.append("bundleSize=");
			builder.append(bundleSize);
			builder.append(", ");
		}
		if (dynamicSize != null) {
			builder.append("dynamicSize=");
			builder.append(dynamicSize);
		}
		builder.append("]");
		return builder.toString();
	}
}
