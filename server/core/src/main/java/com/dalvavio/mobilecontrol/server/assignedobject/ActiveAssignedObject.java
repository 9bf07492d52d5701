/*
 * Persists, for each AssignedObject and component string, which ManagedObjectRevision is active
 * and the stored error outcome for it. The row key is an embedded ActiveAssignedObjectPK. Its
 * component is set here through setComponent, and its assignedObjectId is filled from the linked
 * AssignedObject through @MapsId, so the key is complete only once the AssignedObject is set. Both
 * named queries read only rows whose active revision is not null: one returns whole entities, the
 * other only the revision ids.
 */
package com.dalvavio.mobilecontrol.server.assignedobject;

import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "activeassignedobject")
@NamedQueries({
    @NamedQuery(name = ActiveAssignedObject.NQ_SELECT_ALL_WHERE_ACTIVE_NOT_NULL, query = "SELECT this FROM ActiveAssignedObject this WHERE this.active is not null"),
    @NamedQuery(name = "ActiveAssignedObject.NQ_LIST_REVISION_IDS_WHERE_ACTIVE_IS_NOT_NULL", query = "SELECT this.active.managedObjectRevisionId FROM ActiveAssignedObject this WHERE this.active is not null")
})
public class ActiveAssignedObject extends Base {

    private static final long serialVersionUID = -7649339777774917414L;

    // Only the first query has a name constant, so callers of the second query must repeat its
    // literal name exactly.
    public static final String NQ_SELECT_ALL_WHERE_ACTIVE_NOT_NULL = "ActiveAssignedObject.NQ_SELECT_ALL_WHERE_ACTIVE_NOT_NULL";

    @EmbeddedId
    private ActiveAssignedObjectPK id;

    // keep the Id because of the MapsId
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "assignedobjectid", updatable = false)
    @MapsId("assignedObjectId")
    private AssignedObject assignedObject;

    /**
     * This is the currently active revision or null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectrevisionid", nullable = true)
    private ManagedObjectRevision active;

    // The outcome of applying the active revision on the device.
    @Enumerated(EnumType.STRING)
    @Column(name = "error")
    private ActiveAssignedObjectError error;

    @Transient
    public void setComponent(String component) {
        if (id == null) {
            id = new ActiveAssignedObjectPK();
        }
        id.setComponent(component);
    }

    @Transient
    public String getComponent() {
        // Returns null when no key exists yet, rather than throwing.
        return id == null ? null : id.getComponent();
    }

    public AssignedObject getAssignedObject() {
        return assignedObject;
    }

    public void setAssignedObject(AssignedObject assignedObject) {
        this.assignedObject = assignedObject;
    }

    public ManagedObjectRevision getActive() {
        return active;
    }

    public void setActive(ManagedObjectRevision active) {
        this.active = active;
    }

    public ActiveAssignedObjectError getError() {
        return error;
    }

    public void setError(ActiveAssignedObjectError error) {
        this.error = error;
    }

    public ActiveAssignedObjectPK getId() {
        return id;
    }

    public void setId(ActiveAssignedObjectPK id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints the key and only the active revision's id, not the whole revision, followed by
        // Base's toString.
        StringBuilder builder = new StringBuilder();
        builder.append("ActiveAssignedObject [");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (active != null) {
            builder.append("activeRevisionId=");
            builder.append(active.getManagedObjectRevisionId());
        }
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
