/*
 * A customer property as the REST interface sends and receives it, in XML or JSON; unknown JSON
 * keys are ignored.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key/value pair of a customer property.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSCustomerProperty {

    @XmlElement(required = true, nillable = false)
    protected String propertyKey;

    /**
     * The value may be sent as null or left out.
     */
    @XmlElement(required = false, nillable = true)
    protected String propertyValue;

    public RSCustomerProperty() {
    }

    /**
     * Takes the property's key and stored value unchanged.
     */
    public RSCustomerProperty(CustomerProperty property) {
        this.propertyKey = property.getPropertyKey();
        this.propertyValue = property.getValue();
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
