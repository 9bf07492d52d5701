/*
 * Binds TaskBundle to the shared managed-object entity listener; it adds no callbacks, so all
 * lifecycle handling is inherited.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

/**
 * Entity listener of {@link TaskBundle}.
 */
public class TaskBundleListener extends AbstractManagedObjectListener<TaskBundle> implements Serializable {

    private static final long serialVersionUID = 1L;
}
