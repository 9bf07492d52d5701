/*
 * Maps the managedobjectcustomerrel join table, which backs ManagedObject.assignedCustomers, as an
 * entity of its own, keyed by the composite ManagedObjectCustomerRelPK of managed-object ID and
 * customer ID.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectCustomerRelPK;
import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * This is a bulk JPQL delete, so it removes every row for the customer directly in the database
 * and bypasses assignedCustomers sets that are already loaded.
 */
@NamedQueries(value = {
        @NamedQuery(name = ManagedObjectCustomerRel.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM ManagedObjectCustomerRel mocRel WHERE mocRel.id.customerID=:customerId") })
@Entity
@Table(name = "managedobjectcustomerrel")
public class ManagedObjectCustomerRel implements Serializable {

    private static final long serialVersionUID = -952748715902183804L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID = "ManagedObjectCustomerRel.deleteByCustomerId";

    @EmbeddedId
    private ManagedObjectCustomerRelPK id;

    public ManagedObjectCustomerRelPK getId() {
        return id;
    }

    public void setId(ManagedObjectCustomerRelPK id) {
        this.id = id;
    }
}
