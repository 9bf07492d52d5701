/*
 * Carries an admin user role's id, name and description to and from JSON or XML. One constructor
 * copies the values from an MdmRole. The other takes no arguments and works with the setters when
 * a framework fills the object. valueOf turns a JSON string into an instance and reports bad input
 * as HTTP 400. JSON properties the class does not declare are skipped rather than rejected.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuserrole;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAdminUserRoleResult {

	@JsonIgnore
	private final static Logger logger = Logger
			.getLogger(RSAdminUserRoleResult.class);

	@XmlElement(nillable = false, required = true)
	protected Long adminUserRoleId;
	
	@XmlElement(nillable = false, required = true)
	protected String adminUserRoleName;
	
	@XmlElement(nillable = false, required = true)
	protected String adminUserRoleDescription;
	
	/**
	 * JAXB and Jackson need this no-argument constructor to create the object before they set its
	 * fields.
	 */
	public RSAdminUserRoleResult() {
	}

	/**
	 * Copies the role's id, name and description as they are; a null value in the role stays null
	 * here.
	 */
	public RSAdminUserRoleResult(MdmRole mdmRole) {
		this.adminUserRoleId=mdmRole.getRoleId();
		this.adminUserRoleName=mdmRole.getName();
		this.adminUserRoleDescription=mdmRole.getDescription();
	}

	public Long getAdminUserRoleId() {
		return adminUserRoleId;
	}

	public void setAdminUserRoleId(Long adminUserRoleId) {
		this.adminUserRoleId = adminUserRoleId;
	}

	public String getAdminUserRoleName() {
		return adminUserRoleName;
	}

	public void setAdminUserRoleName(String adminUserRoleName) {
		this.adminUserRoleName = adminUserRoleName;
	}

	public String getAdminUserRoleDescription() {
		return adminUserRoleDescription;
	}

	public void setAdminUserRoleDescription(String adminUserRoleDescription) {
		this.adminUserRoleDescription = adminUserRoleDescription;
	}

	
	/**
	 * converts the JSON-formed String automatically into a RSAdminUserRoleResult
	 * 
	 * @param s
	 *            JSON-formed String which needs to match RSAdminUserRoleResult
	 * @return the RSAdminUserRoleResult if content of s is correct
	 * @throws WebApplicationException
	 *             with status 400 if s cannot be read
	 */
	public static RSAdminUserRoleResult valueOf(String s) {
		try {
			// A new ObjectMapper is built on each call. The class annotation makes it skip unknown
			// properties, so {"adminUserRoleId":1,"extra":2} still parses.
			ObjectMapper om = new ObjectMapper();
			return om.readValue(s, RSAdminUserRoleResult.class);
		} catch (IOException e) {
			logger.error("could not read rs adminuser role", e);
			// The parse error is only logged; the client gets a bare 400 with no detail of what
			// failed to parse.
			throw new WebApplicationException(400);
		}
	}
	
}
