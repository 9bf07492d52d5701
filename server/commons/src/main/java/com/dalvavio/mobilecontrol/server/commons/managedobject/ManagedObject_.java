/*
 * JPA static metamodel for ManagedObject, extending the Base_ metamodel so inherited attributes
 * stay reachable. Under the JPA standard the persistence provider fills these static fields at
 * startup, and code then uses them as typed attribute references in criteria queries and fetch
 * joins.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("nls")
@StaticMetamodel(ManagedObject.class)
public class ManagedObject_ extends Base_ {
	public static volatile SingularAttribute<ManagedObject, Long> managedObjectId;
	public static volatile SingularAttribute<ManagedObject, Customer> customer;
	public static volatile SingularAttribute<ManagedObject, String> name;
	public static volatile SingularAttribute<ManagedObject, String> description;
	public static volatile SingularAttribute<ManagedObject, String> version;
	public static volatile SingularAttribute<ManagedObject, ManagedObjectType> managedObjectType;
	public static volatile SingularAttribute<ManagedObject, Long> revision;
	public static volatile SingularAttribute<ManagedObject, String> checksum;
	public static volatile SetAttribute<ManagedObject, Customer> assignedCustomers;
	/**
	 * Properties are keyed by property name. AndroidIotPolicyDAO.duplicate passes this attribute
	 * as a join so the map is loaded, then copies it entry by entry.
	 */
	public static volatile MapAttribute<ManagedObject, String, ManagedObjectProperty> managedObjectProperties;
	public static volatile SetAttribute<ManagedObject, AssignedObject> assignedObjects;
	public static volatile ListAttribute<ManagedObject, TaskBundle> taskBundles;

}
