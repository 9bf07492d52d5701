/*
 * Key/value view of an admin user property. The MdmUserProperty constructor copies both strings,
 * and the no-argument constructor leaves them null. Only getters are declared.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key/value pair of an admin user property.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAdminUserProperty {

    @XmlElement(required = true, nillable = false)
    protected String propertyKey;

    @XmlElement(required = false, nillable = true)
    protected String propertyValue;

    public RSAdminUserProperty() {
    }

    /**
     * property must be non-null, or a NullPointerException is thrown. Key and value are copied
     * once, so later changes to the MdmUserProperty do not show here.
     */
    public RSAdminUserProperty(MdmUserProperty property) {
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
