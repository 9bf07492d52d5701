/*
 * Composite key of a managed object and a customer it is assigned to. Two keys are equal only when
 * both ids are equal, and the hash is computed from the same two ids. This consistency lets JPA
 * identify link rows by key.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite primary key of the link between a managed object and a customer it is assigned to.
 */
@Embeddable
public class ManagedObjectCustomerRelPK implements Serializable {

    private static final long serialVersionUID = 4471220393108875012L;

    @Column(name = "managedobjectid")
    private Long managedObjectId;

    @Column(name = "customerid")
    private Long customerID;

    public Long getManagedObjectId() {
        return managedObjectId;
    }

    public void setManagedObjectId(Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null ids, so a partly filled key can still be hashed without an
        // exception.
        return Objects.hash(managedObjectId, customerID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses a class comparison, so an instance of a subclass never equals a plain key.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ManagedObjectCustomerRelPK other = (ManagedObjectCustomerRelPK) obj;
        // Objects.equals treats two null ids as equal; a key with both ids null equals another
        // such key.
        return Objects.equals(managedObjectId, other.managedObjectId) && Objects.equals(customerID, other.customerID);
    }

    @Override
    public String toString() {
        return "ManagedObjectCustomerRelPK [managedObjectId=" + managedObjectId + ", customerID=" + customerID + "]";
    }
}
