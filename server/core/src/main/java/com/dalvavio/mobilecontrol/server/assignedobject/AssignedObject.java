/*
 * Persists one assignment to a device, together with a map from component string to
 * ActiveAssignedObject that records the active revision and error per component. The map is the
 * inverse side of ActiveAssignedObject.assignedObject and is loaded eagerly. It cascades every
 * operation with orphan removal, so saving this entity saves new entries and removing a map entry
 * deletes its row. setActiveRevision creates entries with the back reference and component that
 * the child's key needs.
 */
package com.dalvavio.mobilecontrol.server.assignedobject;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "assignedobject")
@NamedQueries({})
public class AssignedObject extends Base {

    private static final long serialVersionUID = -3822623141075102088L;

    // Generated by the database on insert, so it is null until the entity is persisted, and it has
    // no setter.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "assignedobjectid")
    private Long assignedObjectId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", nullable = false)
    private Device device;

    // Not nullable and stored by constant name. It is protected rather than private, so subclasses
    // and classes in the same package can set it directly.
    @Basic
    @Column(name = "managedobjecttype", nullable = false)
    @Enumerated(EnumType.STRING)
    protected ManagedObjectType managedObjectType;

    // Nullable, unlike device, so an assignment can exist without a managed object.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectid", nullable = true)
    private ManagedObject assigned;

    /**
     * This map holds the active revision for every component.
     * 
     * <pre>
     * key = component
     * value = active object
     * </pre>
     * 
     */
    @OneToMany(mappedBy = "assignedObject", fetch = FetchType.EAGER, orphanRemoval = true, cascade = { CascadeType.ALL })
    @MapKeyColumn(name = "component")
    private Map<String, ActiveAssignedObject> activeAssignedObjects;

    /**
     * Sets the active revision for the given component, creating the entry if it does not exist yet.
     */
    @Transient
    public void setActiveRevision(String component, ManagedObjectRevision activeRevision) {
        // The map is created lazily because it is null on a new instance until a first entry is
        // added.
        if (activeAssignedObjects == null) {
            activeAssignedObjects = new HashMap<String, ActiveAssignedObject>();
        }
        ActiveAssignedObject active = activeAssignedObjects.get(component);
        // For a first revision of a component, the new child gets this object as owner and its
        // component key before it is added, since the child side writes the foreign key and
        // @MapsId fills assignedObjectId from it. For example, on an empty map a call with
        // component "sse config profile" and revision r1 adds one entry. A second call with r2
        // finds that entry and only replaces its active revision, adding no row.
        if (active == null) {
            active = new ActiveAssignedObject();
            active.setAssignedObject(this);
            active.setComponent(component);
            active.setActive(activeRevision);
            activeAssignedObjects.put(component, active);
        }
        // Runs for both new and existing entries and leaves the entry's error untouched, so an
        // earlier error stays until the three-argument overload sets it.
        active.setActive(activeRevision);
    }

    /**
     * Sets the active revision for the given component and the outcome of applying it on the device.
     */
    @Transient
    public void setActiveRevision(String component, ManagedObjectRevision activeRevision, ActiveAssignedObjectError error) {
        setActiveRevision(component, activeRevision);
        // This lookup cannot miss, since the call above always leaves an entry for the component.
        // Passing a null error clears any earlier one.
        activeAssignedObjects.get(component).setError(error);
    }

    public Map<String, ActiveAssignedObject> getActiveAssignedObjects() {
        // Returns the live mapped map, so changes made through it are persisted and removed
        // entries are deleted as orphans.
        return activeAssignedObjects;
    }

    public void setActiveAssignedObjects(Map<String, ActiveAssignedObject> activeAssignedObjects) {
        this.activeAssignedObjects = activeAssignedObjects;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * The assigned managed object, may be null.
     */
    public ManagedObject getAssigned() {
        return assigned;
    }

    public void setAssigned(ManagedObject assigned) {
        this.assigned = assigned;
    }

    public Long getAssignedObjectId() {
        return assignedObjectId;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    @Override
    public String toString() {
        // Prints only the ids of related objects and the map's size, not its entries, then Base's
        // toString.
        StringBuilder builder = new StringBuilder();
        builder.append("AssignedObject [");
        if (assignedObjectId != null) {
            builder.append("assignedObjectId=");
            builder.append(assignedObjectId);
            builder.append(", ");
        }
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
            builder.append(", ");
        }
        if (assigned != null) {
            builder.append("assignedManagedObjectId=");
            builder.append(assigned.getManagedObjectId());
            builder.append(", ");
        }
        if (activeAssignedObjects != null) {
            builder.append("activeAssignedObjectsSize=");
            builder.append(activeAssignedObjects.size());
            builder.append(", ");
        }
        if (managedObjectType != null) {
            builder.append("managedObjectType=");
            builder.append(managedObjectType);
            builder.append(", ");
        }
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
