/*
 * Holds the writable attributes of a device as nullable strings plus a numeric group id, exposed
 * through getter/setter pairs that JAXB and Jackson can both bind. The static valueOf turns a JSON
 * text into an instance, which lets JAX-RS build this type directly from a single string
 * parameter. It maps any parse failure to HTTP 400 instead of a server error. No field has a
 * default, so each key absent from the input stays null.
 */
package com.dalvavio.mobilecontrol.server.rs.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Request body for creating and updating devices. States and owner are given by their enum names,
 * deviceGroup by the group's id; blank fields are left unchanged on update.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDevice {

    /**
     * Only valueOf writes to this logger, recording the parse exception before the 400 is thrown.
     */
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSDevice.class);

    @XmlElement(required = false, nillable = true)
    protected String name;

    @XmlElement(required = false, nillable = true)
    protected String description;

    @XmlElement(required = false, nillable = true)
    protected String phonenumber;

    @XmlElement(required = false, nillable = true)
    protected String email;

    @XmlElement(required = false, nillable = true)
    protected String deviceOwner;

    @XmlElement(required = false, nillable = true)
    protected String containerState;

    @XmlElement(required = false, nillable = true)
    protected String easState;

    @XmlElement(required = false, nillable = true)
    protected String nacState;

    /**
     * Unlike the other fields this is a number, so a JSON value that cannot be read as a long,
     * such as "abc", fails the parse in valueOf.
     */
    @XmlElement(required = false, nillable = true)
    protected Long deviceGroup;

    @XmlElement(required = false, nillable = true)
    protected String osPlatform;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDeviceOwner() {
        return deviceOwner;
    }

    public void setDeviceOwner(String deviceOwner) {
        this.deviceOwner = deviceOwner;
    }

    public String getContainerState() {
        return containerState;
    }

    public void setContainerState(String containerState) {
        this.containerState = containerState;
    }

    public String getEasState() {
        return easState;
    }

    public void setEasState(String easState) {
        this.easState = easState;
    }

    public String getNacState() {
        return nacState;
    }

    public void setNacState(String nacState) {
        this.nacState = nacState;
    }

    public Long getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Long deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }

    /**
     * Used for the "device" form parameter; unreadable JSON is answered with 400.
     */
    public static RSDevice valueOf(String json) {
        // A new mapper is built on every call and binds by the setter names. Because the class
        // ignores unknown properties, input such as {"name":"x","foo":1} yields name "x" and drops
        // foo.
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(json, RSDevice.class);
        } catch (IOException e) {
            logger.error("could not read rs device", e);
            throw new WebApplicationException(400);
        }
    }
}
