/*
 * Holds the app data a client sends to create or update an app, either as a JSON request body or
 * as a JSON string that valueOf parses. Apart from valueOf the class has only plain getters and
 * setters, which do no checks, so an absent value stays null.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSApp {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSApp.class);

    /**
     * name of this app
     */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String name;

    /**
     * version of this app
     */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String version;

    /**
     * description of this app
     */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String description;

    /**
     * URL to the apps file
     */
    @XmlElement(required = false, nillable = true)
    @JsonProperty(required = false)
    private String fileUrl;

    /**
     * Category for this app
     */
    @XmlElement(required = true, nillable = true)
    @JsonProperty(required = true)
    protected String category;

    /**
     * defines the managed status for this app type
     */
    @XmlElement(required = false, nillable = false)
    protected Boolean managed;

    /**
     * List of RcsObjectID's form recommended deviceGroups
     */
    @XmlElement(required = false, nillable = true)
    @JsonProperty(required = false)
    private List<Long> recommendedDeviceGroups;

    /**
     * List of additional properties
     */
    @XmlElement(required = false, nillable = true)
    protected List<RSMoProperty> properties;

    public List<RSMoProperty> getProperties() {
        return properties;
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setProperties(List<RSMoProperty> properties) {
        this.properties = properties;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The value is a boxed Boolean, so when managed is absent from the input it stays null rather
     * than false.
     */
    public Boolean getManaged() {
        return managed;
    }

    public void setManaged(Boolean managed) {
        this.managed = managed;
    }

    /**
     * Holds the RCS object ids of the recommended device groups. The stored list itself is
     * returned, so changes the caller makes to it show up in this object.
     */
    public List<Long> getRecommendedDeviceGroups() {
        return recommendedDeviceGroups;
    }

    public void setRecommendedDeviceGroups(List<Long> recommendedDeviceGroups) {
        this.recommendedDeviceGroups = recommendedDeviceGroups;
    }

    /**
     * JAX-RS can build an RSApp from a string parameter through this static valueOf(String), as
     * with the form-based app parameter of the update endpoint. Unknown JSON properties are
     * skipped because of the class annotation.
     */
    public static RSApp valueOf(String json) {

        ObjectMapper objectMapper = new ObjectMapper();
        // Any parse or mapping failure is logged and turned into an HTTP 400 response, so this
        // method never returns null for bad input.
        try {
            return objectMapper.readValue(json, RSApp.class);
        } catch (IOException e) {
            logger.error("could not read RSApp object", e);
            throw new WebApplicationException(400);
        }
    }

}
