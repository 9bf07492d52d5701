/*
 * JPA static metamodel for the managed object property entity, on top of the attributes inherited
 * from Base_; the persistence provider fills these fields so criteria queries can reference the
 * embedded key, the string value and the owning managed object.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ManagedObjectProperty.class)
public class ManagedObjectProperty_ extends Base_ {
    public static volatile SingularAttribute<ManagedObjectProperty, ManagedObjectPropertyPK> id;
    public static volatile SingularAttribute<ManagedObjectProperty, String> value;
    public static volatile SingularAttribute<ManagedObjectProperty, ManagedObject> managedObject;
}
