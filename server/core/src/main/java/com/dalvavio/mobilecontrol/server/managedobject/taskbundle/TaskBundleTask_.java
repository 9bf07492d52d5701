/*
 * The JPA static metamodel for TaskBundleTask. The persistence provider fills these static
 * attributes at startup so that Criteria queries can refer to entity fields with checked types.
 * Each name must match a field of the entity, so renaming a field there needs the same change
 * here.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskBundleTask.class)
public class TaskBundleTask_ {
    public static volatile SingularAttribute<TaskBundleTask, Long> taskBundleTaskId;
    public static volatile SingularAttribute<TaskBundleTask, String> name;
    public static volatile SingularAttribute<TaskBundleTask, Integer> position;
    public static volatile SingularAttribute<TaskBundleTask, TransitionType> transitionType;
    public static volatile SingularAttribute<TaskBundleTask, ManagedObject> managedObject;
    public static volatile SingularAttribute<TaskBundleTask, TaskBundle> taskBundle;
    /**
     * Modelled as a map attribute keyed by String, matching the entity's property map.
     */
    public static volatile MapAttribute<TaskBundleTask, String, TaskBundleTaskProperty> taskBundleTaskProperties;
}
