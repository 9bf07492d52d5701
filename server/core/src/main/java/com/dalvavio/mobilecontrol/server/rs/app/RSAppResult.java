/*
 * Summarizes one app for list responses: name, version, RCS object id and whether the caller's
 * customer owns it. It is filled either from a ManagedObject and the caller's customer id, or
 * parsed from JSON by valueOf.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAppResult {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAppResult.class);

    @XmlElement(required = true, nillable = false)
    protected String name;

    @XmlElement(required = true, nillable = false)
    protected String version;

    @XmlElement(required = true, nillable = false)
    protected Long rcsObjectId;

    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    /**
     * customerId must not be null, because equals is called on it. editable is true only when it
     * matches the owner's id: 12 against 12 gives true, and 12 against 30 gives false.
     */
    public RSAppResult(ManagedObject managedObjectApp,
                       Long customerId) {
        this.name = managedObjectApp.getName();
        this.rcsObjectId = managedObjectApp.getManagedObjectId();
        this.version = managedObjectApp.getVersion();
        editable = customerId.equals(managedObjectApp.getCustomer()
                                                     .getCustomerId());
    }

    /**
     * The no-arg form is for mappers; editable stays true until setEditable changes it.
     */
    public RSAppResult() {
        this.editable = true;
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

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setRcsObjectId(Long rcsObjectId) {
        this.rcsObjectId = rcsObjectId;
    }

    public Long getRcsObjectId() {
        return rcsObjectId;
    }

    public static RSAppResult valueOf(String json) {

        // Unknown JSON properties are skipped. A read failure is logged and answered with HTTP 400
        // through a WebApplicationException.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json, RSAppResult.class);
        } catch (IOException e) {
            logger.error("could not read rs app", e);
            throw new WebApplicationException(400);
        }
    }
}
