package com.dalvavio.mobilecontrol.server.rs.androidprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * The RS container object for transferring the editable contents of an Android
 * Profile.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAndroidProfile {

	@JsonIgnore
	private final static Logger logger = Logger
			.getLogger(RSAndroidProfile.class);

	@XmlElement(nillable = false, required = true)
	protected String name;

	@XmlElement(nillable = false, required = true)
	protected String version;

	@XmlElement(nillable = false, required = true)
	protected String description;
	
	/**
	 * Only properties is optional and may be null. The name, version and description are declared
	 * as required elements.
	 */
	@XmlElement(nillable = true, required = false)
	protected List<RSMoProperty> properties;
	
	/**
	 * Needed by JAXB and Jackson, which create the object first and then fill it through the
	 * setters.
	 */
	public RSAndroidProfile() {
	}

	public List<RSMoProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<RSMoProperty> properties) {
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * converts the JSON-formed String automatically into a
	 * RSAndroidProfile
	 * 
	 * @param s
	 *            JSON-formed String which needs to match
	 *            RSAndroidProfile
	 * @return the RSAndroidProfile object if content of s is correct
	 * @throws WebApplicationException
	 *             with status 400 if s cannot be read
	 */
	public static RSAndroidProfile valueOf(String s) {
		// Used by JAX-RS to convert the "profile" form field. Any read failure becomes HTTP 400,
		// and the parse error is only logged.
		ObjectMapper om = new ObjectMapper();
		try {
			return om.readValue(s, RSAndroidProfile.class);
		} catch (IOException e) {
			logger.error("could not read RSAndroidProfile object",
					e);
			throw new WebApplicationException(400);
		}
	}
}
