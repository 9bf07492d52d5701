/*
 * Carries the detail view of a Windows Phone profile on top of the fields of
 * RSWinphoneProfileResult: audit dates and users, the description, and the property list. The
 * entity constructor passes the profile and the caller's customer id to the parent, copies the
 * audit fields and description, and turns each property map value into an RSMoProperty key/value
 * pair. The no-arg constructor leaves every field null for binding frameworks. toString prints
 * only the non-null audit fields and description, never the properties.
 */
package com.dalvavio.mobilecontrol.server.rs.winphoneprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data transfer object containing detailed data of windowsphone profiles.
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSWinphoneProfileDetailedResult extends RSWinphoneProfileResult {

    /**
     * update timestamp.
     */
    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    /**
     * insert timestamp.
     */
    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    /**
     * Update user.
     */
    @XmlElement(required = false, nillable = true)
    protected String updatedBy;

    /**
     * insert user.
     */
    @XmlElement(required = false, nillable = true)
    protected String insertedBy;

    /**
     * managed object description.
     */
    @XmlElement(required = true, nillable = false)
    protected String description;

    /**
     * The list of properties of the profile.
     */
    @XmlElement(required = false, nillable = true)
    protected List<RSMoProperty> properties;

    /**
     * The parent constructor runs first with the profile and caller's customer id; the audit
     * fields and description are then copied straight from the entity.
     */
    public RSWinphoneProfileDetailedResult(
            final WindowsPhoneProfile profile, final Long loginCustomerId) {
        super(profile, loginCustomerId);
        this.updateDate = profile.getUpdateDate();
        this.updatedBy = profile.getUpdatedBy();
        this.insertDate = profile.getInsertDate();
        this.description = profile.getDescription();
        this.insertedBy = profile.getInsertedBy();
        // After this constructor, properties is never null. A profile without properties gives an
        // empty list, and each map value becomes one RSMoProperty.
        setProperties(new ArrayList<RSMoProperty>());
        for (ManagedObjectProperty prop: profile.getManagedObjectProperties().values()) {
            RSMoProperty rsProp = new RSMoProperty();
            rsProp.setPropertyKey(prop.getPropertyKey());
            rsProp.setPropertyValue(prop.getValue());
            getProperties().add(rsProp);
        }
    }

    /**
     * JAXB and Jackson create instances through a no-arg constructor. Here every field, properties
     * included, stays null until set.
     */
    public RSWinphoneProfileDetailedResult() {
        super();
    }

    /**
     * @return the updateDate
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * @return the insertDate
     */
    public Date getInsertDate() {
        return insertDate;
    }

    /**
     * @return the updatedBy
     */
    public String getUpdatedBy() {
        return updatedBy;
    }

    /**
     * @return the insertedBy
     */
    public String getInsertedBy() {
        return insertedBy;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the properties
     */
    public List<RSMoProperty> getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(List<RSMoProperty> properties) {
        this.properties = properties;
    }

    /**
     * Each non-null field is followed by ", " except description. With only updatedBy set to u,
     * the output is RSWinphoneProfileDetailedResult [updatedBy=u, ].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSWinphoneProfileDetailedResult [");
        if (updateDate != null) {
            builder.append("updateDate=");
            builder.append(updateDate);
            builder.append(", ");
        }
        if (insertDate != null) {
            builder.append("insertDate=");
            builder.append(insertDate);
            builder.append(", ");
        }
        if (updatedBy != null) {
            builder.append("updatedBy=");
            builder.append(updatedBy);
            builder.append(", ");
        }
        if (insertedBy != null) {
            builder.append("insertedBy=");
            builder.append(insertedBy);
            builder.append(", ");
        }
        if (description != null) {
            builder.append("description=");
            builder.append(description);
        }
        builder.append("]");
        return builder.toString();
    }
}
