/*
 * Static JPA metamodel of ManagedObjectRevisionProperty, which inherits the Base_ attributes; the
 * provider fills the fields at startup for type-safe criteria queries.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectRevisionProperty.class)
public class ManagedObjectRevisionProperty_ extends Base_ {
   /**
    * A path to the composite key; reach its parts through ManagedObjectRevisionPropertyPK_.
    */
   public static volatile SingularAttribute<ManagedObjectRevisionProperty, ManagedObjectRevisionPropertyPK> id;
   public static volatile SingularAttribute<ManagedObjectRevisionProperty, String> value;
   public static volatile SingularAttribute<ManagedObjectRevisionProperty, ManagedObjectRevision> managedObjectRevision;
}
