/*
 * JPA static metamodel of ManagedObject, extending Base_ for the inherited attributes. The
 * persistence provider fills these public static fields when it initializes, and Criteria queries
 * use them to refer to attributes in a type-safe way instead of by string names.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base_;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.os.Os;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(
		value = ManagedObject.class
)
public class ManagedObject_ extends Base_ {
	/**
	 * Each field stays null until the provider has initialized the metamodel.
	 */
	public static volatile SingularAttribute<ManagedObject, Long> managedObjectId;
	public static volatile SingularAttribute<ManagedObject, Customer> customer;
	public static volatile SingularAttribute<ManagedObject, String> name;
	public static volatile SingularAttribute<ManagedObject, String> description;
	public static volatile SingularAttribute<ManagedObject, String> version;
	public static volatile SingularAttribute<ManagedObject, ManagedObjectType> managedObjectType;
	public static volatile SingularAttribute<ManagedObject, Long> revision;
	public static volatile SingularAttribute<ManagedObject, String> checksum;
	public static volatile ListAttribute<ManagedObject, Os> oss;
	public static volatile ListAttribute<ManagedObject, Customer> assignedCustomers;
	/**
	 * Describes a map attribute whose keys are property names and whose values are
	 * ManagedObjectProperty entries.
	 */
	public static volatile MapAttribute<ManagedObject, String, ManagedObjectProperty> managedProperties;
	public static volatile ListAttribute<ManagedObject, AssignedObject> assignedObjects;
	public static volatile ListAttribute<ManagedObject, TaskBundle> taskBundles;
}
