/*
 * Orders tasks ascending by position, matching the order in which TaskBundle loads them. Both
 * tasks must have a non-null position.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import java.io.Serializable;
import java.util.Comparator;

public class TaskBundleTaskComparator implements Comparator<TaskBundleTask>, Serializable {

    private static final long serialVersionUID = 2352996624518777007L;

    @Override
    public int compare(final TaskBundleTask o1, final TaskBundleTask o2) {
        return o1.getPosition().compareTo(o2.getPosition());
    }

}
