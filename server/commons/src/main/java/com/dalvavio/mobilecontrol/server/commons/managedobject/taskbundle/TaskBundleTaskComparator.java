package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the tasks of a task bundle by their position.
 */
public class TaskBundleTaskComparator implements Comparator<TaskBundleTask>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(final TaskBundleTask o1, final TaskBundleTask o2) {
        return o1.getPosition().compareTo(o2.getPosition());
    }
}
