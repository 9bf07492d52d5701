/*
 * Gives the detailed, serializable view of an Android profile: it adds audit dates and users, the
 * description and an optional property list to the summary fields that RSAndroidProfileResult
 * already carries. The constructor copies everything except the properties from the entity, so the
 * caller fills the properties afterwards through setProperties. On JSON input, unknown fields are
 * ignored.
 */
package com.dalvavio.mobilecontrol.server.rs.androidprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The class can be written as a JAXB root element, and Jackson skips JSON fields it does not know
 * when reading it.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAndroidProfileDetailedResult extends RSAndroidProfileResult {

    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    @XmlElement(required = false, nillable = true)
    protected String updatedby;

    @XmlElement(required = false, nillable = true)
    protected String insertedby;

    @XmlElement(required = true, nillable = false)
    protected String description;

    /**
     * This stays null unless a caller sets it, so an absent list means no properties were
     * supplied.
     */
    @XmlElement(required = false, nillable = true)
    protected List<RSMoProperty> properties;

    /**
     * The superclass fills the summary fields. Here the audit data and description are copied,
     * while properties are left null.
     */
    public RSAndroidProfileDetailedResult(AndroidProfile profile, Long customerId) {
        super(profile, customerId);

        this.updateDate = profile.getUpdateDate();
        this.updatedby = profile.getUpdatedBy();
        this.insertDate = profile.getInsertDate();
        this.description = profile.getDescription();
        this.insertedby = profile.getInsertedBy();
    }

    /**
     * No-argument constructor used when JAXB or Jackson builds an instance from input.
     */
    public RSAndroidProfileDetailedResult() {

    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public String getUpdatedby() {
        return updatedby;
    }

    public String getInsertedby() {
        return insertedby;
    }

    public String getDescription() {
        return description;
    }

    public List<RSMoProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<RSMoProperty> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSAndroidProfileDetailed [");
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
        if (updatedby != null) {
            builder.append("updatedby=");
            builder.append(updatedby);
            builder.append(", ");
        }
        if (insertedby != null) {
            builder.append("insertedby=");
            builder.append(insertedby);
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
