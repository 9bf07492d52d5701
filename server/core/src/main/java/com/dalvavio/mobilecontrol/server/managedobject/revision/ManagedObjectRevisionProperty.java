/*
 * Maps one row of managedobjectrevisionproperty, a string value kept under a property key for one
 * ManagedObjectRevision. The composite key pairs that key with the revision id. The revision id
 * comes from the managedObjectRevision association, while the property key goes in through
 * setPropertyKey, which builds the key object on demand. A new property therefore needs
 * setPropertyKey and setManagedObjectRevision before it is persisted.
 */
package com.dalvavio.mobilecontrol.server.managedobject.revision;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

/**
 * The value of a managed object property as it was in a revision of the object.
 */
@Entity
@Table(name = "managedobjectrevisionproperty")
public class ManagedObjectRevisionProperty extends Base {

    private static final long serialVersionUID = 4906384178853101763L;

    /**
     * Replacing this through setId drops any property key set earlier through setPropertyKey.
     */
    @EmbeddedId
    private ManagedObjectRevisionPropertyPK id;

    @Column(name = "value")
    private String value;

    // @MapsId fills the owner's part of the key from this association.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "managedobjectrevisionid", updatable = false)
    @MapsId("managedObjectRevisionId")
    private ManagedObjectRevision managedObjectRevision;

    public ManagedObjectRevisionPropertyPK getId() {
        return id;
    }

    public void setId(ManagedObjectRevisionPropertyPK id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ManagedObjectRevision getManagedObjectRevision() {
        return managedObjectRevision;
    }

    public void setManagedObjectRevision(ManagedObjectRevision managedObjectRevision) {
        this.managedObjectRevision = managedObjectRevision;
    }

    public String getPropertyKey() {
        // Returns null while no key object exists yet, so reading a fresh property does not throw.
        return id == null ? null : id.getPropertyKey();
    }

    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            // Building the key here lets callers set the property key first; the revision id
            // inside it stays null until the association supplies it.
            id = new ManagedObjectRevisionPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    @Override
    public String toString() {
        // Prints the key through its own toString and leaves out the association, so printing does
        // not walk into the revision.
        return "ManagedObjectRevisionProperty [id=" + id + ", value=" + value + "]";
    }
}
