/*
 * Static JPA metamodel of the embedded key of a revision property; the provider fills these fields
 * at startup so that criteria queries can refer to propertyKey and managedObjectRevisionId
 * type-safely.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionPropertyPK;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectRevisionPropertyPK.class)
public class ManagedObjectRevisionPropertyPK_ {
   public static volatile SingularAttribute<ManagedObjectRevisionPropertyPK, String> propertyKey;
   public static volatile SingularAttribute<ManagedObjectRevisionPropertyPK, Long> managedObjectRevisionId;
}
