/*
 * Carries the request data for creating or updating a Windows desktop profile: a name, an optional
 * version, a description and optional key/value properties. It can be bound from JSON or XML, and
 * unknown JSON fields are ignored. The static valueOf(String) follows the JAX-RS convention for
 * turning a string parameter into an object, parsing it as JSON.
 */
package com.dalvavio.mobilecontrol.server.rs.windesktopprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSWindesktopProfile
{

	@JsonIgnore
	private static final Logger logger = Logger.getLogger(RSWindesktopProfile.class);

	/**
	 * createWindesktopProfile rejects a blank name with 400 itself, and updateWindesktopProfile
	 * keeps the stored name when this is blank.
	 */
	@XmlElement(required = true, nillable = false)
	@JsonProperty(required = true)
	protected String name;

	@XmlElement(required = false, nillable = true)
	@JsonProperty(required = false)
	protected String version;

	@XmlElement(required = true, nillable = false)
	@JsonProperty(required = true)
	protected String description;

	@XmlElement(required = false, nillable = true)
	@JsonProperty(required = false)
	protected List<RSMoProperty> properties;

	public List<RSMoProperty> getProperties()
	{
		return properties;
	}

	public void setProperties(List<RSMoProperty> properties)
	{
		this.properties = properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVersion()
	{
		return version;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Uses a fresh ObjectMapper per call. Any parse or mapping failure is logged and turned into a
	 * 400 WebApplicationException, so a parse error never reaches the caller as an IOException.
	 */
	public static RSWindesktopProfile valueOf(String s)
	{
		ObjectMapper om = new ObjectMapper();
		RSWindesktopProfile obj = null;
		try
		{
			obj = om.readValue(s, RSWindesktopProfile.class);
		}
		catch (IOException e)
		{
			logger.error("could not read RSWindowsdesktopProfile object", e);
			throw new WebApplicationException(400);
		}
		return obj;
	}

}
