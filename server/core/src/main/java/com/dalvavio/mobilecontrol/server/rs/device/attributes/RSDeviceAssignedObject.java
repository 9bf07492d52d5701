/*
 * Flattens an assignment into the id, name and version of the assigned managed object, plus the
 * type of that assignment as a string.
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A managed object assigned to a device.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceAssignedObject {

    @XmlElement(required = false, nillable = true)
    protected Long rcsObjectId;

    @XmlElement(required = false, nillable = true)
    protected String name;

    @XmlElement(required = false, nillable = true)
    protected String version;

    @XmlElement(required = false, nillable = true)
    protected String type;

    public RSDeviceAssignedObject() {
    }

    /**
     * getAssigned() is dereferenced three times without a check, so it must return a non-null
     * object; the id it gives is exposed as rcsObjectId.
     */
    public RSDeviceAssignedObject(AssignedObject assignedObject) {
        this.rcsObjectId = assignedObject.getAssigned().getManagedObjectId();
        this.name = assignedObject.getAssigned().getName();
        this.version = assignedObject.getAssigned().getVersion();
        // Only the type is null-guarded, so an assignment without a managed object type yields
        // type null.
        this.type = assignedObject.getManagedObjectType() == null ? null : assignedObject.getManagedObjectType().name();
    }

    public Long getRcsObjectId() {
        return rcsObjectId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }
}
