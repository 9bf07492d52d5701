/*
 * Holds the detailed JSON/XML view of one iOS profile: the summary fields of the parent plus audit
 * data, description and properties. The IosProfile constructor copies every field except
 * properties, which stays null until a caller sets it with setProperties.
 */
package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSIosProfileDetailedResult extends RSIosProfileResult {

    /**
     * Null for a profile that has never been updated.
     */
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
     * Left null by both constructors; filled only through setProperties.
     */
    @XmlElement(required = false, nillable = true)
    protected List<RSMoProperty> properties;

    public RSIosProfileDetailedResult(IosProfile profile, Long customerId) {
        super(profile, customerId);
        this.updateDate = profile.getUpdateDate();
        this.updatedby = profile.getUpdatedBy();
        this.insertDate = profile.getInsertDate();
        this.description = profile.getDescription();
        this.insertedby = profile.getInsertedBy();
    }

    /**
     * No-argument form for JAXB and Jackson; the parent constructor marks the result editable.
     */
    public RSIosProfileDetailedResult() {
        super();
    }

    public Date getUpdateDate() {
        return this.updateDate;
    }

    public Date getInsertDate() {
        return this.insertDate;
    }

    public String getUpdatedby() {
        return this.updatedby;
    }

    public String getInsertedby() {
        return this.insertedby;
    }

    public String getDescription() {
        return this.description;
    }

    public List<RSMoProperty> getProperties() {
        return this.properties;
    }

    public void setProperties(List<RSMoProperty> properties) {
        this.properties = properties;
    }

    /**
     * Lists only non-null fields and leaves out properties and the parent's fields. A ", " follows
     * every field but description, so a result with only insertDate set prints as
     * "RSIosProfileDetailed [insertDate=..., ]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSIosProfileDetailed [");
        if (this.updateDate != null) {
            builder.append("updateDate=");
            builder.append(this.updateDate);
            builder.append(", ");
        }
        if (this.insertDate != null) {
            builder.append("insertDate=");
            builder.append(this.insertDate);
            builder.append(", ");
        }
        if (this.updatedby != null) {
            builder.append("updatedby=");
            builder.append(this.updatedby);
            builder.append(", ");
        }
        if (this.insertedby != null) {
            builder.append("insertedby=");
            builder.append(this.insertedby);
            builder.append(", ");
        }
        if (this.description != null) {
            builder.append("description=");
            builder.append(this.description);
        }

        builder.append("]");
        return builder.toString();
    }
}
