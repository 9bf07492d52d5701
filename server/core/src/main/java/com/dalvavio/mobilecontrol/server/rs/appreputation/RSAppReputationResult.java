package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.rs.app.RSAppResult;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * result entry of app reputation, containing identifying classes like:
 * <ul>
 * <li>id and unique name</li>
 * <li>state (editable or not)</li>
 * </ul>
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class RSAppReputationResult {

    /** logger */
    @JsonIgnore
    protected static final Logger logger = Logger.getLogger(RSAppReputationResult.class);

    /** app rep id, required for json */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected Long appReputationId;

    /** app rep name, required for json */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String name;

    /** read or write access for client */
    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    /**
     * constructor using app reputation
     * 
     * @param appRep
     *            for copying
     * @param customerId
     *            to check permissions for allowing technician to edit app
     *            reputation selection list (default)
     */
    public RSAppReputationResult(final AppReputation appRep, final Long customerId) {
        this.name = appRep.getName();
        this.appReputationId = appRep.getAppReputationId();
        // editable is true only when the caller's customer owns the entry. Neither customerId nor
        // the entry's customer may be null.
        this.editable = customerId.equals(appRep.getCustomer().getCustomerId());
    }

    /**
     * default constructor
     */
    public RSAppReputationResult() {
        // Objects built through this constructor, including by Jackson, stay editable unless the
        // JSON sets the flag to false.
        this.editable = true;
    }

    /**
     * gets id
     * 
     * @return id of app reputation for identification
     */
    public Long getAppReputationId() {
        return this.appReputationId;
    }

    /**
     * sets app reputation id
     * 
     * @param appReputationId to set
     */
    public void setAppReputationId(final Long appReputationId) {
        this.appReputationId = appReputationId;
    }

    /**
     * gets name
     * 
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * sets name
     * 
     * @param name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * gets flag if app reputation for rest/ client is editable
     * 
     * @return editable or not for rest/ client
     */
    public boolean isEditable() {
        return this.editable;
    }

    /**
     * sets flag if app reputation for rest/ client is editable
     * 
     * @param editable or not
     */
    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    /**
     * reads rs object from json string
     * 
     * @param s
     *            json string
     * @return rs app rep result or exception if error occured
     */
    public static RSAppReputationResult valueOf(final String s) {
        try {
            final ObjectMapper om = new ObjectMapper();
            // Unknown JSON fields are ignored because of @JsonIgnoreProperties; malformed JSON
            // gives 400 instead of an IOException.
            return om.readValue(s, RSAppReputationResult.class);
        } catch (final IOException e) {
            logger.error("could not read rs app reputation result", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }
}
