/*
 * One app entry that is both JAXB and Jackson mapped, through annotated fields with public
 * accessors. Unknown JSON properties are ignored when reading.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;

/**
 * One app of an {@link AppReputationListJson}: its name, its identifier (package name, bundle id or
 * app GUID) and where it can be downloaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppReputationJson {

    @XmlElement
    @JsonProperty
    private String name;

    /**
     * Marks identifier as required in both mappings; name and fileUrl may be absent and stay null.
     */
    @XmlElement(required = true)
    @JsonProperty(required = true)
    private String identifier;

    @XmlElement
    @JsonProperty
    private String fileUrl;

    /**
     * Used by Jackson and JAXB, which create the object empty and then fill its fields.
     */
    public AppReputationJson() {
    }

    /**
     * Sets all three values as given, with no checks, so null values pass through.
     */
    public AppReputationJson(String name, String identifier, String fileUrl) {
        this.name = name;
        this.identifier = identifier;
        this.fileUrl = fileUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public String toString() {
        return "AppReputationJson [name=" + name + ", identifier=" + identifier + ", fileUrl=" + fileUrl + "]";
    }
}
