/*
 * Binds an admin user request body from JSON or XML into six fields, all declared required.
 * valueOf lets JAX-RS build this type from a string parameter by parsing it as JSON, and it logs
 * any read failure.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Request body for creating and updating admin users.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAdminUser {

    /**
     * Static, so it belongs to no instance and is not part of the bound data.
     */
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAdminUser.class);

    @XmlElement(required = true, nillable = false)
    protected String firstName;

    @XmlElement(required = true, nillable = false)
    protected String lastName;

    @XmlElement(required = true, nillable = false)
    protected String loginName;

    @XmlElement(required = true, nillable = false)
    protected String email;

    /**
     * A boxed Long, so a missing role id stays null rather than becoming 0.
     */
    @XmlElement(required = true, nillable = false)
    protected Long userRoleId;

    @XmlElement(required = true, nillable = false)
    protected String password;

    public RSAdminUser() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getUserRoleId() {
        return userRoleId;
    }

    public void setUserRoleId(Long userRoleId) {
        this.userRoleId = userRoleId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Used for the "adminuser" form parameter; unreadable JSON is answered with 400.
     */
    public static RSAdminUser valueOf(String json) {
        // A new ObjectMapper is built on every call. Because ignoreUnknown is set on the class,
        // extra JSON fields are skipped; malformed JSON or a value of the wrong type raises an
        // IOException, since Jackson's JsonProcessingException extends it.
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(json, RSAdminUser.class);
        } catch (IOException e) {
            logger.error("could not read rs admin user", e);
            // WebApplicationException(400) makes the JAX-RS runtime answer Bad Request rather than
            // 500. The parse error itself goes only to the log, not to the response.
            throw new WebApplicationException(400);
        }
    }
}
