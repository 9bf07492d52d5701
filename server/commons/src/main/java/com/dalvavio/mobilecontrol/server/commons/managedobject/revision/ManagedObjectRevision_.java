/*
 * Static JPA metamodel of ManagedObjectRevision, which inherits the Base_ attributes. The provider
 * fills each field at startup so that criteria queries can name revision attributes type-safely.
 * The field names must match the entity's field names.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectRevision.class)
public class ManagedObjectRevision_ extends Base_ {
   public static volatile SingularAttribute<ManagedObjectRevision, Long> managedObjectRevisionId;

   public static volatile SingularAttribute<ManagedObjectRevision, String> name;
   public static volatile SingularAttribute<ManagedObjectRevision, String> description;
   public static volatile SingularAttribute<ManagedObjectRevision, String> version;

   public static volatile SingularAttribute<ManagedObjectRevision, Customer> customer;

   public static volatile SingularAttribute<ManagedObjectRevision, Long> revision;
   public static volatile SingularAttribute<ManagedObjectRevision, String> checksum;

   public static volatile SingularAttribute<ManagedObjectRevision, Long> managedObjectId;
   public static volatile SingularAttribute<ManagedObjectRevision, ManagedObjectType> managedObjectType;

   public static volatile SingularAttribute<ManagedObjectRevision, RevisionAction> revisionAction;

   public static volatile MapAttribute<ManagedObjectRevision, String, ManagedObjectRevisionProperty> managedRevisionProperties;
}
