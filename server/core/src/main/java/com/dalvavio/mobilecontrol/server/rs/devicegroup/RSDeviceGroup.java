package com.dalvavio.mobilecontrol.server.rs.devicegroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Unknown JSON properties are ignored rather than rejected.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceGroup {

	@JsonIgnore
	private static final Logger logger = Logger.getLogger(RSDeviceGroup.class);

	/**
	 * The required and nillable flags here are not enforced when Jackson reads this class. Create
	 * checks the name and both set ids itself, while update treats every field as optional.
	 */
	@XmlElement(name = "name", required = true, nillable = false)
	protected String name;

	@XmlElement(name = "description", required = false, nillable = true)
	protected String description;

	/**
	 * Null means the field was not given. Create then stores false, and update keeps the stored
	 * value.
	 */
	@XmlElement(name = "autoEnrollmentEnabled", required = false, nillable = true)
	protected Boolean autoEnrollmentEnabled;

	@XmlElement(name = "corporateComplianceCriteriaSetId", required = true, nillable = false)
	protected Long corporateComplianceCriteriaSetId;

	@XmlElement(name = "employeeComplianceCriteriaSetId", required = true, nillable = false)
	protected Long employeeComplianceCriteriaSetId;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the autoEnrollmentEnabled
	 */
	public Boolean getAutoEnrollmentEnabled() {
		return autoEnrollmentEnabled;
	}

	/**
	 * @param autoEnrollmentEnabled
	 *            the autoEnrollmentEnabled to set
	 */
	public void setAutoEnrollmentEnabled(Boolean autoEnrollmentEnabled) {
		this.autoEnrollmentEnabled = autoEnrollmentEnabled;
	}

	/**
	 * @return the corporateComplianceCriteriaSetId
	 */
	public Long getCorporateComplianceCriteriaSetId() {
		return corporateComplianceCriteriaSetId;
	}

	/**
	 * @param corporateComplianceCriteriaSetId
	 *            the corporateComplianceCriteriaSetId to set
	 */
	public void setCorporateComplianceCriteriaSetId(Long corporateComplianceCriteriaSetId) {
		this.corporateComplianceCriteriaSetId = corporateComplianceCriteriaSetId;
	}

	/**
	 * @return the employeeComplianceCriteriaSetId
	 */
	public Long getEmployeeComplianceCriteriaSetId() {
		return employeeComplianceCriteriaSetId;
	}

	/**
	 * @param employeeComplianceCriteriaSetId
	 *            the employeeComplianceCriteriaSetId to set
	 */
	public void setEmployeeComplianceCriteriaSetId(Long employeeComplianceCriteriaSetId) {
		this.employeeComplianceCriteriaSetId = employeeComplianceCriteriaSetId;
	}

	/**
	 * Converts the data from the given jsonString into an instance of {@link RSDeviceGroup}
	 *
	 * @param jsonString
	 *            a string containing JSON
	 * @return a instance of {@link RSDeviceGroup}
	 */
	public static RSDeviceGroup valueOf(String jsonString) {

		// JAX-RS uses this static valueOf(String) to convert a @FormParam value into this type.
		ObjectMapper om = new ObjectMapper();

		try {
			return om.readValue(jsonString, RSDeviceGroup.class);
		} catch (IOException e) {
			logger.error("could not read RSDeviceGroup object", e);
		}

		// Reached only when readValue threw an IOException, so malformed JSON reaches the client
		// as 400. Other runtime exceptions propagate unchanged.
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}
}
