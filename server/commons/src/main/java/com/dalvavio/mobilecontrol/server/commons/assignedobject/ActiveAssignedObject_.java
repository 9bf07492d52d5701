package com.dalvavio.mobilecontrol.server.commons.assignedobject;

import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * This is used by JPA's criteria queries. It provides some static fields to manage the elements of
 * the {@link ActiveAssignedObject} object so that they can be used in the context of the criteria API.
 */
@StaticMetamodel(ActiveAssignedObject.class)
// the value of publicly accessible fields is injected by the JPA provider!
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class ActiveAssignedObject_ extends Base_ {

    // Names must match the attribute names of ActiveAssignedObject. The JPA provider fills these
    // fields when the persistence unit starts, so they are null before that.
    public static volatile SingularAttribute<ActiveAssignedObject, ActiveAssignedObjectPK> id;

    public static volatile SingularAttribute<ActiveAssignedObject, AssignedObject> assignedObject;

    // In the entity, active is the active revision, not a flag.
    public static volatile SingularAttribute<ActiveAssignedObject, ManagedObjectRevision> active;

    public static volatile SingularAttribute<ActiveAssignedObject, ActiveAssignedObjectError> error;

}
