/*
 * Holds one app configuration object together with a format version and converts the pair to and
 * from JSON with Jackson. When reading, JSON keys that match no property are ignored, and when
 * writing, null fields are left out. fromJson and toJson each build a new ObjectMapper per call
 * and turn any failure into a javax.json JsonException that keeps the cause.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssb.SsbConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssw.SswConfiguration;

import javax.json.JsonException;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationContainer<APPCONFIGURATIONTYPE extends AppConfiguration<? extends SmSecConfiguration, ? extends AppConfigurationGeneral, ? extends SseConfiguration, ? extends SswConfiguration, ? extends SsbConfiguration, ? extends ClientCertificate, ? extends RootCertificate, ? extends Scep>>
{
	
	/**
	 * Defaults to 1, so a container built in code writes a version without a setter call; setting
	 * it to null drops the key from the output.
	 */
	@JsonProperty(value = "formatVersion", required = true)
	private Integer formatVersion = 1;
	
	@JsonProperty(value = "configuration", required = true)
	private APPCONFIGURATIONTYPE configuration;

	
	public Integer getFormatVersion()
	{
		return formatVersion;
	}

	public void setFormatVersion(Integer formatVersion)
	{
		this.formatVersion = formatVersion;
	}

	public APPCONFIGURATIONTYPE getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(APPCONFIGURATIONTYPE configuration)
	{
		this.configuration = configuration;
	}
	
	
	/**
	 * Generic over T rather than the container's own type, so the caller's class argument decides
	 * which class is instantiated and how the configuration is read.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			// Parse and mapping errors alike become an unchecked JsonException, so callers need no
			// checked-exception handling.
			throw new JsonException("could not read app configuration container from json", e);
		}
	}

	/**
	 * Serializes this container, including the nested configuration, using the annotations on each
	 * class.
	 */
	public String toJson() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (Exception e) {
			throw new JsonException("could not write app configuration container to json", e);
		}
	}
	
}
