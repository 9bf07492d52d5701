/*
 * JPA static metamodel for the composite key of a managed object property, letting criteria
 * queries refer type-safely to its two parts, the property key and the owning object's id.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectPropertyPK;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectPropertyPK.class)
public class ManagedObjectPropertyPK_ {
    public static volatile SingularAttribute<ManagedObjectPropertyPK, String> propertyKey;
    public static volatile SingularAttribute<ManagedObjectPropertyPK, Long> managedObjectId;
}
