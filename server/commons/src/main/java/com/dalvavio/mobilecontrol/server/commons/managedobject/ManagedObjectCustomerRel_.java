/*
 * JPA static metamodel for ManagedObjectCustomerRel, exposing its embedded composite key as a
 * typed attribute for criteria queries.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectCustomerRelPK;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectCustomerRel.class)
public class ManagedObjectCustomerRel_ {
    public static volatile SingularAttribute<ManagedObjectCustomerRel, ManagedObjectCustomerRelPK> id;
}
