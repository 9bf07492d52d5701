/*
 * Holds the certificate bytes plus an optional password and external id sent with a create or
 * update request. The static valueOf lets a JAX-RS string parameter become this type by reading
 * the string as JSON with Jackson.
 */
package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Request body for creating or updating a user certificate; data is the certificate file (base64
 * in JSON).
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSUserCertificate {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSUserCertificate.class);

    @XmlElement(required = true, nillable = false)
    protected byte[] data;

    /**
     * Optional; stays null when the request leaves it out.
     */
    @XmlElement(required = false, nillable = true)
    protected String password;

    @XmlElement(required = false, nillable = true)
    protected String externalId;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Used for the "certificate" form parameter; unreadable JSON is answered with 400.
     */
    public static RSUserCertificate valueOf(String json) {
        // Each call builds its own mapper with default settings; the class-level ignoreUnknown
        // still lets extra JSON keys through without error.
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(json, RSUserCertificate.class);
        } catch (IOException e) {
            logger.error("could not read rs user certificate", e);
            throw new WebApplicationException(400);
        }
    }
}
