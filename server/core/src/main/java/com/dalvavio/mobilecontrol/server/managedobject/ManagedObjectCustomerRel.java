package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * This class represents the join relationship between a customer and a managed
 * object.
 * 
 * @see ManagedObject
 */
@Entity
@Table(name="managedobjectcustomerrel")
// The table is also the join table of ManagedObject.assignedCustomers, whose inserts give only the two ids.
@AttributeOverrides({
    @AttributeOverride(name = "insertDate", column = @Column(name = "insertdate", updatable = false,
        columnDefinition = "datetime(6) default current_timestamp(6)")),
    @AttributeOverride(name = "insertedBy", column = @Column(name = "insertedby", updatable = false, length = 128,
        columnDefinition = "varchar(128) default '---'")) })
public class ManagedObjectCustomerRel extends Base {

    /** 
     * Generated serial version uid.
     */
    private static final long serialVersionUID = -952748715902183804L;

    /**
     * Composite key of customer and managed object ids. The named query in ManagedObject reads
     * rel.id.managedObjectId and rel.id.customerID, so these field names must stay.
     */
    @EmbeddedId
    private ManagedObjectCustomerRelPK id;


    public ManagedObjectCustomerRelPK getId() {
        return this.id;
    }
 
    public void setId(ManagedObjectCustomerRelPK id) {
        this.id = id;
    }

}
