/*
 * Entity listener attached to TaskBundle, binding the generic managed-object listener to
 * TaskBundle and TaskBundleRevision. Its constructor only assigns the inherited logger, named
 * after the runtime class.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectListener;

import java.io.Serializable;

import org.jboss.logging.Logger;

public class TaskBundleListener extends AbstractManagedObjectListener<TaskBundle, TaskBundleRevision> implements Serializable {

    private static final long serialVersionUID = -1740036815334620222L;

    /**
     * Set the logger.
     */
    public TaskBundleListener() {
        super();
        logger = Logger.getLogger(this.getClass());
    }

}
