package com.dalvavio.mobilecontrol.server.maintenance.modelmapper;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device model with no display name yet, sent to the model mapping service: platform, manufacturer and model as
 * the devices report them.
 */
public class Unresolved {

	@JsonProperty("platform")
	private String platform;

	@JsonProperty("manufacturer")
	private String manufacturer;

	@JsonProperty("model")
	private String model;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
