/*
 * Embeddable composite key for a revision property, made of the property key and the owning
 * revision's id. equals and hashCode compare both fields by value with null-safe Objects calls,
 * which JPA needs to match entities to keys in the persistence context. The class is Serializable,
 * as an embedded id must be.
 */
package com.dalvavio.mobilecontrol.server.managedobject.revision;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Composite primary key of a revision property: one value per revision and property key.
 */
@Embeddable
public class ManagedObjectRevisionPropertyPK implements Serializable {

    private static final long serialVersionUID = 3375120950836218472L;

    /**
     * Capped at 100 characters both by the column length and by bean validation; a null key fails
     * validation.
     */
    @Column(name = "propertykey", nullable = false, length = 100)
    @Size(max = 100)
    @NotNull
    private String propertyKey;

    /**
     * Carries no validation constraint and can be null until the revision association is set.
     */
    @Column(name = "managedobjectrevisionid")
    private Long managedObjectRevisionId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getManagedObjectRevisionId() {
        return managedObjectRevisionId;
    }

    public void setManagedObjectRevisionId(Long managedObjectRevisionId) {
        this.managedObjectRevisionId = managedObjectRevisionId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal keys hash alike; two keys with both fields
        // null are equal.
        return Objects.hash(propertyKey, managedObjectRevisionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison rather than instanceof, so an instance of a subclass never equals
        // this key.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ManagedObjectRevisionPropertyPK other = (ManagedObjectRevisionPropertyPK) obj;
        return Objects.equals(propertyKey, other.propertyKey) && Objects.equals(managedObjectRevisionId, other.managedObjectRevisionId);
    }

    @Override
    public String toString() {
        return "ManagedObjectRevisionPropertyPK [propertyKey=" + propertyKey + ", managedObjectRevisionId=" + managedObjectRevisionId + "]";
    }
}
