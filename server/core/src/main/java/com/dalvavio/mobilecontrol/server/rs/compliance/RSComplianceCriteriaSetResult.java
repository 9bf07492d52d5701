/*
 * Flat transfer object that carries one compliance criteria set to REST clients: its id, name,
 * optional description and four per-platform active flags. The converting constructor copies these
 * from the domain set. The no-arg constructor and setters serve the JSON and XML binders. valueOf
 * parses a JSON string into an instance for JAX-RS parameter conversion and answers bad input with
 * HTTP 400. Unknown JSON properties are skipped when reading.
 */
package com.dalvavio.mobilecontrol.server.rs.compliance;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSComplianceCriteriaSetResult {
	/**
	 * Excluded from JSON so that only the set's data fields are bound.
	 */
	@JsonIgnore
	private static final Logger logger = Logger.getLogger(RSComplianceCriteriaSetResult.class);
	/**
	 * The XML schema marks the id, name and all four platform flags as required and non-nillable;
	 * only the description may be absent or nil.
	 */
	@XmlElement(
			required = true,
			nillable = false
	)
	protected Long complianceCriteriaSetId;
	@XmlElement(
			required = true,
			nillable = false
	)
	protected String complianceCriteriaSetName;
	/**
	 * Null when the source description is null or empty, so clients see either real text or
	 * nothing, never an empty string.
	 */
	@XmlElement(
			required = false,
			nillable = true
	)
	protected String complianceCriteriaSetDescription;
	@XmlElement(
			required = true,
			nillable = false
	)
	protected Boolean complianceCriteriaSetPlatformAndroidActive;
	@XmlElement(
			required = true,
			nillable = false
	)
	protected Boolean complianceCriteriaSetPlatformIosActive;
	@XmlElement(
			required = true,
			nillable = false
	)
	protected Boolean complianceCriteriaSetPlatformWpActive;
	@XmlElement(
			required = true,
			nillable = false
	)
	protected Boolean complianceCriteriaSetPlatformWdActive;

	/**
	 * Needed by JAXB and Jackson, which create an empty instance and then fill it through the
	 * setters.
	 */
	public RSComplianceCriteriaSetResult() {
	}

	public RSComplianceCriteriaSetResult(com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet complianceCriteriaSet) {
		this.complianceCriteriaSetId = complianceCriteriaSet.getComplianceCriteriaSetId();
		this.complianceCriteriaSetName = complianceCriteriaSet.getName();
		// Both a null and an empty description leave the field null. For example, a set with
		// description "" produces the same result as one with none.
		if(complianceCriteriaSet.getDescription() != null && !complianceCriteriaSet.getDescription().isEmpty()) {
			this.complianceCriteriaSetDescription = complianceCriteriaSet.getDescription();
		}

		// The four flags are copied unchanged as Boolean objects, so a null from a domain getter
		// stays null here.
		this.complianceCriteriaSetPlatformAndroidActive = complianceCriteriaSet.getAndroidEnabled();
		this.complianceCriteriaSetPlatformIosActive = complianceCriteriaSet.getIosEnabled();
		this.complianceCriteriaSetPlatformWpActive = complianceCriteriaSet.getWinphoneEnabled();
		this.complianceCriteriaSetPlatformWdActive = complianceCriteriaSet.getWindesktopEnabled();
	}

	public Long getComplianceCriteriaSetId() {
		return this.complianceCriteriaSetId;
	}

	public void setComplianceCriteriaSetId(Long complianceCriteriaSetId) {
		this.complianceCriteriaSetId = complianceCriteriaSetId;
	}

	public String getComplianceCriteriaSetName() {
		return this.complianceCriteriaSetName;
	}

	public void setComplianceCriteriaSetName(String complianceCriteriaSetName) {
		this.complianceCriteriaSetName = complianceCriteriaSetName;
	}

	public String getComplianceCriteriaSetDescription() {
		return this.complianceCriteriaSetDescription;
	}

	public void setComplianceCriteriaSetDescription(String complianceCriteriaSetDescription) {
		this.complianceCriteriaSetDescription = complianceCriteriaSetDescription;
	}

	public Boolean getComplianceCriteriaSetPlatformAndroidActive() {
		return this.complianceCriteriaSetPlatformAndroidActive;
	}

	public void setComplianceCriteriaSetPlatformAndroidActive(Boolean complianceCriteriaSetPlatformAndroidActive) {
		this.complianceCriteriaSetPlatformAndroidActive = complianceCriteriaSetPlatformAndroidActive;
	}

	public Boolean getComplianceCriteriaSetPlatformIosActive() {
		return this.complianceCriteriaSetPlatformIosActive;
	}

	public void setComplianceCriteriaSetPlatformIosActive(Boolean complianceCriteriaSetPlatformIosActive) {
		this.complianceCriteriaSetPlatformIosActive = complianceCriteriaSetPlatformIosActive;
	}

	public Boolean getComplianceCriteriaSetPlatformWpActive() {
		return this.complianceCriteriaSetPlatformWpActive;
	}

	public void setComplianceCriteriaSetPlatformWpActive(Boolean complianceCriteriaSetPlatformWpActive) {
		this.complianceCriteriaSetPlatformWpActive = complianceCriteriaSetPlatformWpActive;
	}

	public Boolean getComplianceCriteriaSetPlatformWdActive() {
		return this.complianceCriteriaSetPlatformWdActive;
	}

	public void setComplianceCriteriaSetPlatformWdActive(Boolean complianceCriteriaSetPlatformWdActive) {
		this.complianceCriteriaSetPlatformWdActive = complianceCriteriaSetPlatformWdActive;
	}

	/**
	 * JAX-RS can use a public static valueOf(String) to turn a query, path, header or form value
	 * into this type; the string here must be JSON. Any IOException from parsing, such as
	 * malformed JSON, is logged and becomes HTTP 400. A new ObjectMapper is built on each call.
	 */
	public static RSComplianceCriteriaSetResult valueOf(String s) {
		try {
			ObjectMapper om = new ObjectMapper();
			// Properties in s that have no matching field are skipped, because of the class-level
			// JsonIgnoreProperties.
			return om.readValue(s, RSComplianceCriteriaSetResult.class);
		} catch (IOException e) {
			logger.error("could not read rs compliance criteria set", e);
			throw new WebApplicationException(400);
		}
	}
}
