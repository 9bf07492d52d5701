/*
 * Maps a property row's key to its two columns, propertykey and managedobjectid, so one entity id
 * combines the property name with the owning managed object. equals and hashCode both use exactly
 * these two fields, which lets JPA match entities by key and lets keys serve in hashed
 * collections.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Composite primary key of a managed object property: one value per managed object and property key.
 */
@Embeddable
public class ManagedObjectPropertyPK implements Serializable {

    private static final long serialVersionUID = -2387761105529417361L;

    /**
     * The key is capped at 100 characters twice: by the column length and by bean validation. It
     * may never be null.
     */
    @Column(name = "propertykey", nullable = false, length = 100)
    @Size(max = 100)
    @NotNull
    private String propertyKey;

    @Column(name = "managedobjectid")
    private Long managedObjectId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getManagedObjectId() {
        return managedObjectId;
    }

    public void setManagedObjectId(Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    /**
     * Objects.hash accepts null fields, so a key with no id yet still hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(propertyKey, managedObjectId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes exactly means an instance of a subclass never equals a plain key.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ManagedObjectPropertyPK other = (ManagedObjectPropertyPK) obj;
        return Objects.equals(propertyKey, other.propertyKey) && Objects.equals(managedObjectId, other.managedObjectId);
    }

    @Override
    public String toString() {
        return "ManagedObjectPropertyPK [propertyKey=" + propertyKey + ", managedObjectId=" + managedObjectId + "]";
    }
}
