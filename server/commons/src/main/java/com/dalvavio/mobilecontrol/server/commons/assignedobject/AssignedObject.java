/*
 * Persists the link between one device and one managed object assigned to it, together with the
 * revision of that object active on each device component. Active revisions sit in a map keyed by
 * component name. setActiveRevision creates or updates the per-component ActiveAssignedObject and
 * sets its back-reference to this owner, and the cascade settings let JPA save and delete those
 * children with the owner. The named queries look up customer ids or assigned-object ids, and
 * delete by a list of ids.
 */
package com.dalvavio.mobilecontrol.server.commons.assignedobject;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;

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
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "assignedobject")
@NamedQueries({
        // Each query binds one named parameter, :param1, and the IN variants expect a collection,
        // so callers must pass a list of ids rather than a single value.
        @NamedQuery(name = AssignedObject.NQ_SELECT_ALL_CUSTOMERS_WITH_ASSIGNED_PROFILES_IN_DEVICES,
                query = "SELECT this.device.deviceGroup.customer.customerId From AssignedObject this "
                        + "WHERE this.assigned.managedObjectId = :param1"),
        @NamedQuery(name = AssignedObject.NQ_SELECT_ALL_CUSTOMERS_WITH_ASSIGNED_TASKBUNDLES,
                query = "SELECT this.taskBundle.customer.customerId From TaskBundleTask this "
                        + "WHERE this.managedObject.managedObjectId = :param1"),
        @NamedQuery(name = AssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID,
                query = "DELETE FROM AssignedObject this "
                        + "WHERE this.assignedObjectId IN :param1"),
        @NamedQuery(name = AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID,
                query = "SELECT this.assignedObjectId FROM AssignedObject this "
                        + "WHERE this.device.deviceGroup.customer.customerId=:param1"),
        @NamedQuery(name = AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID_LIST,
                query = "SELECT this.assignedObjectId FROM AssignedObject this "
                        + "WHERE this.device.deviceGroup.customer.customerId IN :param1")
})
public class AssignedObject extends Base {

    private static final long serialVersionUID = -3822623141075102088L;

    // The customer is reached through device, device group and customer, and there is no DISTINCT,
    // so a customer with several devices holding the same object appears once per device.
    public static final String NQ_SELECT_ALL_CUSTOMERS_WITH_ASSIGNED_PROFILES_IN_DEVICES =
            "AssignedObject.select_all_customers_with_assigned_profiles_in_devices";
    // Names a query that reads TaskBundleTask rather than AssignedObject and returns the customer
    // id of each task bundle containing the managed object given as :param1.
    public static final String NQ_SELECT_ALL_CUSTOMERS_WITH_ASSIGNED_TASKBUNDLES =
            "AssignedObject.select_all_customers_with_assigned_taskbundles";
    // A JPQL bulk delete does not apply the JPA cascade or orphan removal set on
    // activeAssignedObjects, and it does not update entities already loaded in the persistence
    // context.
    public static final String NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID =
            "AssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID";
    public static final String NQ_SELECT_ALL_IDS_BY_CUSTOMERID =
            "AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID";
    public static final String NQ_SELECT_ALL_IDS_BY_CUSTOMERID_LIST =
            "AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID_LIST";

    // With identity generation the id stays null until the row is inserted, which is why toString
    // checks it for null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "assignedobjectid")
    private Long assignedObjectId;

    // Device
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", nullable = false)
    private Device device;

    // Stored as the enum constant's name, so renaming a ManagedObjectType constant leaves existing
    // rows unreadable.
    @Basic
    @Column(name = "managedobjecttype", nullable = false)
    @Enumerated(EnumType.STRING)
    protected ManagedObjectType managedObjectType;

    // Assigned managed object
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectid", nullable = true)
    private ManagedObject assigned;

    // activeRevisions of the managed object (managed object revision)
    @OneToMany(mappedBy = "assignedObject",
            fetch = FetchType.EAGER,
            orphanRemoval = true,
            cascade = CascadeType.ALL)
    @MapKeyColumn(name = "component")
    private Map<String, ActiveAssignedObject> activeAssignedObjects;

    /**
     * Sets the active managed object revision for the given component. If there
     * is no ActiveAssignedObject present, a new one will be created.
     *
     * @param activeRevision the management object revision active on the device
     */
    @Transient
    public void setActiveRevision(String component, ManagedObjectRevision activeRevision) {
        // Delegates with NO_ERROR, so this call also clears any error previously recorded for the
        // component.
        setActiveRevision(component, activeRevision, ActiveAssignedObjectError.NO_ERROR);
    }

    /**
     * Sets the active managed object revision for the given component and the
     * error for this revision represented by the given error. If there is no
     * ActiveAssignedObject present, a new one will be created.
     *
     * @param activeRevision the managed object revision active on the device
     * @param error representative for the resulting error
     */
    @Transient
    public void setActiveRevision(String component, ManagedObjectRevision activeRevision,
            ActiveAssignedObjectError error) {
        // The map is null on an instance built by the no-argument constructor until it is set or
        // loaded, so it is created here on first use.
        if (this.activeAssignedObjects == null) {
            this.activeAssignedObjects = new HashMap<>();
        }

        // Each component holds at most one entry, so a second call for the same component
        // overwrites its revision and error instead of adding an entry.
        ActiveAssignedObject aao = this.activeAssignedObjects.get(component);
        if (aao == null) {
            aao = new ActiveAssignedObject();
            // The relation is mapped by assignedObject on the child, so the child owns the foreign
            // key, and without this back-reference the link would not be written.
            aao.setAssignedObject(this);
            aao.setComponent(component);
            aao.setActive(activeRevision);
            aao.setError(error);
            this.activeAssignedObjects.put(component, aao);
        }

        // Runs for new and existing entries alike, so an existing entry keeps its identity and
        // only its revision and error change.
        aao.setActive(activeRevision);
        aao.setError(error);
    }

    // JPA needs a no-argument constructor, and every field starts out null.
    public AssignedObject() {
    }

    /**
     * @return the full map of active assigned objects
     */
    public Map<String, ActiveAssignedObject> getActiveAssignedObjects() {
        // Returns the live map, not a copy, so changes made through it are what JPA persists; it
        // can be null.
        return this.activeAssignedObjects;
    }

    // Only the reference is replaced and no back-references are set, so each ActiveAssignedObject
    // passed in must already point to this owner for its foreign key to be written.
    public void setActiveAssignedObjects(Map<String, ActiveAssignedObject> relations) {
        this.activeAssignedObjects = relations;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public ManagedObject getAssigned() {
        return this.assigned;
    }

    public void setAssigned(ManagedObject assigned) {
        this.assigned = assigned;
    }

    // There is no setter, because the database assigns the id on insert.
    public Long getAssignedObjectId() {
        return this.assignedObjectId;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    @Override
    public String toString() {
        // Prints only ids, the map's size and the type rather than the related entities, and
        // leaves out null fields. An unsaved instance with only a type set gives "AssignedObject
        // [managedObjectType=<type>, " followed by the superclass text and "]".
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
