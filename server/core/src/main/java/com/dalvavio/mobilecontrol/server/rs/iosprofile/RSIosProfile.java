/*
 * Holds the editable fields of an iOS profile as sent by clients: name, version, description and
 * an optional property list. Jackson or JAXB fill it through the no-argument constructor and
 * setters. valueOf parses it from a JSON string, which lets the form-based update endpoint in
 * IosProfile receive it as a form parameter.
 */
package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * RestService class (for mapping) which takes the needed data for a IosProfile-Object.
 * This class holds all possible data for processing objects.
 */
@XmlRootElement
@JsonIgnoreProperties( ignoreUnknown = true )
public class RSIosProfile {

    @JsonIgnore
    private final static Logger logger = Logger.getLogger(RSIosProfile.class);

    @XmlElement(required = true, nillable = false)        
    protected String name;

    @XmlElement(required = true, nillable = false)         
    protected String version;

    @XmlElement(required = true, nillable = false)         
    protected String description;

    /**
     * Optional; it stays null, not an empty list, when the request omits it, because the field has
     * no initializer.
     */
    @XmlElement(required = false, nillable = true)         
    protected List<RSMoProperty> properties;


    /**
     * Default-constructor for this class.
     */
    public RSIosProfile() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<RSMoProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<RSMoProperty> properties) {
        this.properties = properties;
    }

    /**
     * Creates the ObjectMapper before the try block, then reads the JSON and skips unknown keys.
     * An IOException from malformed text is logged and becomes an HTTP 400, so the request fails
     * during parameter conversion and the resource method is not called.
     */
    public static RSIosProfile valueOf(String iosProfileDetailedAsString) {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(iosProfileDetailedAsString, RSIosProfile.class);
        } catch(IOException e) {
            logger.error("could not read RSIosProfileDetailed object", e);
            // throw appropriate exception in case of error
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }
}
