/*
 * Carries one key/value pair for JSON or XML binding, built either through the no-argument
 * constructor and setters or directly from a key and a value. Unknown JSON fields are skipped
 * rather than failing the read.
 */
package com.dalvavio.mobilecontrol.server.rs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Key/value pair of a managed object property as sent and returned by the rs resources.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSMoProperty {

    /**
     * The key is declared required and non-nillable, while the value is optional and nillable, so
     * a pair may carry a null value.
     */
    @XmlElement(required = true, nillable = false)
    protected String propertyKey;

    @XmlElement(required = false, nillable = true)
    protected String propertyValue;

    public RSMoProperty() {
    }

    public RSMoProperty(String propertyKey, String propertyValue) {
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
