/*
 * JPA static metamodel for the composite key, giving typed attribute handles for the
 * managed-object and customer IDs in criteria queries; the provider fills them.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectCustomerRelPK;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectCustomerRelPK.class)
public class ManagedObjectCustomerRelPK_ {
    public static volatile SingularAttribute<ManagedObjectCustomerRelPK, Long> managedObjectId;
    public static volatile SingularAttribute<ManagedObjectCustomerRelPK, Long> customerID;
}
