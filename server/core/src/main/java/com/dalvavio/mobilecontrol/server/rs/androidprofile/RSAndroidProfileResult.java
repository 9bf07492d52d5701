/*
 * Gives REST clients a short summary of one Android profile: name, version, object id, whether the
 * caller's customer owns it, and the profile type. It is built either from a ManagedObject and the
 * caller's customer id, or from JSON through valueOf, which JAX-RS can use to turn a string
 * parameter into this type.
 */
package com.dalvavio.mobilecontrol.server.rs.androidprofile;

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
public class RSAndroidProfileResult {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAndroidProfileResult.class);

    @XmlElement(required = true, nillable = false)
    protected String name;

    @XmlElement(required = true, nillable = false)
    protected String version;

    @XmlElement(required = true, nillable = false)
    protected Long rcsObjectId;

    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    @XmlElement(required = true, nillable = false)
    protected String profileType;

    /**
     * Copies the name, id and version from the managed object. profileType is set only when the
     * object is an AndroidProfile and otherwise stays null. customerId must not be null, because
     * equals is called on it.
     */
    public RSAndroidProfileResult(ManagedObject managedObjectProfile,
                                  Long customerId) {
        this.name = managedObjectProfile.getName();
        this.rcsObjectId = managedObjectProfile.getManagedObjectId();
        this.version = managedObjectProfile.getVersion();
        // The profile is editable only for its owning customer: with customerId 5 and an owner id
        // of 5 the result is true, and with owner id 7 it is false. Long.equals compares the
        // values, where == would compare the boxed references.
        editable = customerId.equals(managedObjectProfile.getCustomer()
                                                         .getCustomerId());
        if (managedObjectProfile instanceof com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile) {
            com.dalvavio.mobilecontrol.server.managedobject.androidprofile
                    .AndroidProfile androidProfile
                    = (com.dalvavio.mobilecontrol.server.managedobject
                            .androidprofile.AndroidProfile) managedObjectProfile;
            this.profileType = androidProfile.getAndroidProfileType().toString();
        }
    }

    /**
     * The no-arg form lets a mapper build the object; editable starts as true here.
     */
    public RSAndroidProfileResult() {
        this.editable = true;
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

    public String getProfileType() {
        return profileType;
    }

    public static RSAndroidProfileResult valueOf(String json) {

        // A new ObjectMapper is made on each call. Any read failure is logged and reported to the
        // client as HTTP 400.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json, RSAndroidProfileResult.class);
        } catch (IOException e) {
            logger.error("could not read rs android profile", e);
            throw new WebApplicationException(400);
        }
    }
}
