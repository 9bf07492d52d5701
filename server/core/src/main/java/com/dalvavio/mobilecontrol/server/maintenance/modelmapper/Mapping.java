/*
 * Holds one entry of the mapping service's JSON response. Jackson fills the fields straight from
 * their keys, since there are no setters, and ignores any other keys. ModelMappingUpdater matches
 * platform, manufacturer and model against local models, ignoring case.
 */
package com.dalvavio.mobilecontrol.server.maintenance.modelmapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The display names the model mapping service knows for a device model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mapping {

	@JsonProperty("platform")
	private String platform;

	@JsonProperty("manufacturer")
	private String manufacturer;

	@JsonProperty("model")
	private String model;

	/**
	 * If either manufacturer_name or display_name is null, a matching local model's names are left
	 * unchanged.
	 */
	@JsonProperty("manufacturer_name")
	private String manufacturerName;

	@JsonProperty("display_name")
	private String displayName;

	public String getPlatform() {
		return platform;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
