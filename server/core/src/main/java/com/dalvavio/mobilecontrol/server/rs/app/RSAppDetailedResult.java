/*
 * Builds the detailed REST view of an app. The super constructor fills the list-entry fields; this
 * one then copies the audit fields and app data, turns the recommended device groups into their
 * ids, and turns the managed object properties into RSMoProperty pairs. The no-argument
 * constructor is there for binding, and fields are only read through getters.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Detailed view of an app: the list entry plus audit fields, the fields of RSApp and the
 * properties.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAppDetailedResult extends RSAppResult {

    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    /**
     * Declared required and non-nillable, yet the constructor copies whatever App returns, null
     * included.
     */
    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    @XmlElement(required = false, nillable = true)
    protected String updatedBy;

    @XmlElement(required = false, nillable = true)
    protected String insertedBy;

    @XmlElement(required = true, nillable = false)
    protected String description;

    @XmlElement(required = true, nillable = true)
    protected String category;

    @XmlElement(required = false, nillable = true)
    protected String fileUrl;

    @XmlElement(required = false, nillable = false)
    protected Boolean managed;

    @XmlElement(required = false, nillable = true)
    protected List<Long> recommendedDeviceGroups;

    @XmlElement(required = false, nillable = true)
    protected List<RSMoProperty> properties;

    /**
     * app must be non-null. customerId is handed unchanged to RSAppResult and is not used in this
     * class.
     */
    public RSAppDetailedResult(App app, Long customerId) {
        super(app, customerId);
        this.updateDate = app.getUpdateDate();
        this.updatedBy = app.getUpdatedBy();
        this.insertDate = app.getInsertDate();
        this.insertedBy = app.getInsertedBy();
        this.description = app.getDescription();
        this.category = app.getCategory();
        this.fileUrl = app.getFileUrl();
        // Copied as a Boolean, so an app whose managed flag is null keeps null here.
        this.managed = app.getManaged();
        // A null group collection leaves recommendedDeviceGroups null rather than empty. Clients
        // therefore see a difference between an app with no collection and an app whose collection
        // is empty. For example, groups with ids 4 and 9 give [4, 9], in the collection's
        // iteration order.
        if (app.getAssignedRecommendedDeviceGroups() != null) {
            this.recommendedDeviceGroups = new ArrayList<>();
            for (DeviceGroup group : app.getAssignedRecommendedDeviceGroups()) {
                this.recommendedDeviceGroups.add(group.getDeviceGroupId());
            }
        }
        // Same null-versus-empty rule as for the groups: without a property map, properties stays
        // null.
        if (app.getManagedObjectProperties() != null) {
            this.properties = new ArrayList<>();
            // Only the map's values are read. Each pair takes its key from the property itself,
            // not from the map key, and the order follows the map's iteration order.
            for (ManagedObjectProperty prop : app.getManagedObjectProperties().values()) {
                this.properties.add(new RSMoProperty(prop.getPropertyKey(), prop.getValue()));
            }
        }
    }

    /**
     * No-argument constructor for JSON and XML binding.
     */
    public RSAppDetailedResult() {
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getInsertedBy() {
        return insertedBy;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Boolean getManaged() {
        return managed;
    }

    public List<Long> getRecommendedDeviceGroups() {
        return recommendedDeviceGroups;
    }

    public List<RSMoProperty> getProperties() {
        return properties;
    }
}
