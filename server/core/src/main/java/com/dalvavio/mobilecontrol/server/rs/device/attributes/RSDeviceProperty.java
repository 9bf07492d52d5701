/*
 * Turns a device property into a flat key, value and type triple for output, with the type given
 * as the string from its name().
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key, value and type of a device property.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceProperty {

    @XmlElement(required = false, nillable = true)
    protected String propertyKey;

    @XmlElement(required = false, nillable = true)
    protected String propertyValue;

    @XmlElement(required = false, nillable = true)
    protected String type;

    public RSDeviceProperty() {
    }

    public RSDeviceProperty(DeviceProperty property) {
        this.propertyKey = property.getPropertyKey();
        // The value comes from getValue but is published under the key propertyValue; the type is
        // null-guarded, giving null when the property has none.
        this.propertyValue = property.getValue();
        this.type = property.getType() == null ? null : property.getType().name();
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getType() {
        return type;
    }
}
