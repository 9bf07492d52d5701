/*
 * Holds a Windows Phone profile's name, version, object id and editable flag for JSON/XML binding.
 * Instances come either from a ManagedObject, with ownership compared against the caller's
 * customer, or from JSON parsed by valueOf, the static string factory JAX-RS can use for
 * parameters.
 */
package com.dalvavio.mobilecontrol.server.rs.winphoneprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * rs object for winphone profiles, which is used in json requests to this rs
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSWinphoneProfileResult {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSWinphoneProfileResult.class);

    @XmlElement(required = true, nillable = false)
    protected String name;

    @XmlElement(required = false, nillable = false)
    protected String version;

    @XmlElement(required = true, nillable = false)
    protected Long rcsObjectId;

    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    public RSWinphoneProfileResult(ManagedObject managedObjectProfile, Long customerId) {
        this.name = managedObjectProfile.getName();
        this.rcsObjectId = managedObjectProfile.getManagedObjectId();
        this.version = managedObjectProfile.getVersion();
        // True only when the profile's owning customer id equals customerId; customerId must be
        // non-null because equals is called on it.
        this.editable = customerId.equals(managedObjectProfile.getCustomer().getCustomerId());
    }

    public RSWinphoneProfileResult() {
        // Jackson builds through this constructor and then sets fields, so JSON that omits
        // editable yields true.
        editable = true;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Long getRcsObjectId() {
        return rcsObjectId;
    }

    public boolean isEditable() {
        return editable;
    }

    public static RSWinphoneProfileResult valueOf(final String value) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(value, RSWinphoneProfileResult.class);
        } catch (IOException e) {
            logger.error("could not read rs winphone profile", e);
            // Malformed JSON becomes HTTP 400, a client error; unknown properties never reach here
            // because the class ignores them.
            throw new WebApplicationException(400);
        }
    }

}
