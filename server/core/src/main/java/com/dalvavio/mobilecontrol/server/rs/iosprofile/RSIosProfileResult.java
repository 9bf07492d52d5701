/*
 * Holds the summary REST view of a managed object: name, version, object id, and whether the
 * requesting customer may edit it. valueOf builds an instance from a JSON string and turns bad
 * JSON into a 400.
 */
package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class RSIosProfileResult {

	/**
	 * JsonIgnore keeps the static logger out of JSON.
	 */
	@JsonIgnore
	private static final Logger logger = Logger.getLogger(RSIosProfileResult.class);
	
	@XmlElement(required = true, nillable = false)
	protected String name;
	
	@XmlElement(required = true, nillable = false)
	protected String version;
	
	@XmlElement(required = true, nillable = false)
	protected Long rcsObjectId;
			
	@XmlElement(required = true, nillable = false)
	protected boolean editable;
	
	public RSIosProfileResult(ManagedObject managedObjectProfile, Long customerId) {
		this.name = managedObjectProfile.getName();
		this.rcsObjectId = managedObjectProfile.getManagedObjectId();
		this.version = managedObjectProfile.getVersion();
		// Editable only when the owner's customer id equals the caller's, e.g. caller 7 on a
		// profile owned by customer 7 gives true, on one owned by customer 1 gives false;
		// customerId and the owner must not be null.
		this.editable = customerId.equals(managedObjectProfile.getCustomer().getCustomerId());
	}
	
	public RSIosProfileResult() {
		// Instances built without an entity start out editable.
		this.editable = true;
	}

	public String getName() {
		return this.name;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public Long getRcsObjectId() {
		return this.rcsObjectId;
	}
	
	/**
	 * Static factory that reads one instance from a JSON string; an IOException from Jackson
	 * becomes 400.
	 */
	public static RSIosProfileResult valueOf(String s) {
		ObjectMapper om;
		try {
			om = new ObjectMapper();
			return om.readValue(s, RSIosProfileResult.class);
		} catch (IOException e) {
			logger.error("could not read rs ios profile", e);
			throw new WebApplicationException(400);
		}
	}
	
}
