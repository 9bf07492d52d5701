/*
 * Holds one app entry from the JSON answer of an app search or lookup; Jackson fills the private
 * fields by their JSON property names and skips unknown properties, and only getters are offered.
 */
package com.dalvavio.mobilecontrol.server.appsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An app as the app store search and lookup service answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IosResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so it stays null when the JSON has no trackId.
	 */
	@JsonProperty("trackId")
	private Long trackId;

	@JsonProperty("trackName")
	private String trackName;

	@JsonProperty("bundleId")
	private String bundleId;

	@JsonProperty("trackViewUrl")
	private String trackViewUrl;

	@JsonProperty("primaryGenreName")
	private String primaryGenreName;

	public Long getTrackId()
	{
		return trackId;
	}

	public String getTrackName()
	{
		return trackName;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	public String getTrackViewUrl()
	{
		return trackViewUrl;
	}

	public String getPrimaryGenreName()
	{
		return primaryGenreName;
	}

	@Override
	public String toString()
	{
		// Leaves out the view URL and genre.
		return "IosResult [trackId=" + trackId + ", trackName=" + trackName + ", bundleId=" + bundleId + "]";
	}
}
