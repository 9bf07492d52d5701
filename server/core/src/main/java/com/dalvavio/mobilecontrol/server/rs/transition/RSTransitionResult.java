/*
 * Gives a flat JSON/XML view of a server transition. The mapping constructor stores the customer
 * and device as their ids and the transition type as its string form. The no-arg constructor and
 * the setters let Jackson or JAXB fill an instance when reading. The static valueOf(String) parses
 * JSON and ignores unknown properties, which lets JAX-RS build an instance from a string
 * parameter.
 */
package com.dalvavio.mobilecontrol.server.rs.transition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/***
 * transition result
 * 
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSTransitionResult {
	@JsonIgnore
	private static final Logger logger = Logger.getLogger(RSTransitionResult.class);

	/**
	 * These four elements are declared required and non-nillable for XML. A plain ObjectMapper in
	 * valueOf does not apply them, so missing JSON fields stay null.
	 */
	@XmlElement(required = true, nillable = false)
	protected Long      transitionId;
	@XmlElement(required = true, nillable = false)
	protected Long      customer;
	@XmlElement(required = true, nillable = false)
	protected Long      device;
	@XmlElement(required = true, nillable = false)
	protected String    transitionType;
	/**
	 * The optional fields are copied as returned by the transition and may be null.
	 */
	@XmlElement(required = false, nillable = true)
	protected String    name;
	@XmlElement(required = false, nillable = true)
	protected Integer   status;
	@XmlElement(required = false, nillable = true)
	protected Integer   errorCode;
	@XmlElement(required = false, nillable = true)
	protected Date      scheduledDate;
	@XmlElement(required = false, nillable = true)
	protected Date      executionDate;
	@XmlElement(required = false, nillable = true)
	protected String    executorNode;

	public RSTransitionResult(com.dalvavio.mobilecontrol.server.transition.Transition transition) {
		transitionId = transition.getTransitionId();
		// The customer, device and transition type must be non-null here, or a
		// NullPointerException is thrown while getList builds its results.
		customer = transition.getCustomer().getCustomerId();
		device = transition.getDevice().getDeviceId();
		transitionType = transition.getTransitionType().toString();
		name = transition.getName();
		status = transition.getStatus();
		errorCode = transition.getErrorCode();
		scheduledDate = transition.getScheduledDate();
		executionDate = transition.getExecutionDate();
		executorNode = transition.getExecutorNode();
	}

	/**
	 * Needed by Jackson and JAXB, which create the object first and then set the fields.
	 */
	public RSTransitionResult() {
	}

	public Long getTransitionId() {
		
		return transitionId;
	}

	public void setTransitionId(Long transitionId) {
		this.transitionId = transitionId;
	}

	public Long getCustomer() {
		return customer;
	}

	public void setCustomer(Long customer) {
		this.customer = customer;
	}

	public Long getDevice() {
		return device;
	}

	public void setDevice(Long device) {
		this.device = device;
	}

	public String getTransitionType() {
		return transitionType;
	}

	public void setTransitionType(String transitionType) {
		this.transitionType = transitionType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
	
	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public Date getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}

	public String getExecutorNode() {
		return executorNode;
	}

	public void setExecutorNode(String executorNode) {
		this.executorNode = executorNode;
	}

	public static RSTransitionResult valueOf(String s) {
		try {
			// A new mapper is built on each call. Thanks to ignoreUnknown,
			// {"transitionId":1,"extra":2} yields transitionId 1 and all other fields null.
			ObjectMapper om = new ObjectMapper();
			return om.readValue(s, RSTransitionResult.class);
		} catch (IOException e) {
			logger.error("could not read rs transition", e);
			// Malformed or mistyped JSON is reported as a client error. The cause is only logged
			// and is not attached to the exception.
			throw new WebApplicationException(400);
		}
	}
}
