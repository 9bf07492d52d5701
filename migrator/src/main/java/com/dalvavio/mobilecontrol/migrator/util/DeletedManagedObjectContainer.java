/*
 * Holds a new managed object id together with a list of task bundle tasks, as a plain mutable
 * holder read and replaced through its getters and setters. The no-argument constructor leaves the
 * id null and starts with an empty list.
 */
package com.dalvavio.mobilecontrol.migrator.util;

import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle deleted managedobjects.
 *
 */
public class DeletedManagedObjectContainer {
    private Long newManagedObjectId;
    private List<TaskBundleTask> taskBundleTasks;

    /**
     * The given list is stored as is, not copied, so later changes to it through the caller or
     * getTaskBundleTasks show up in both places.
     */
    public DeletedManagedObjectContainer(Long newManagedObjectId, List<TaskBundleTask> taskBundleTasks){
        this.newManagedObjectId = newManagedObjectId;
        this.taskBundleTasks = taskBundleTasks;
    }

    public DeletedManagedObjectContainer(){
       this.taskBundleTasks = new ArrayList<TaskBundleTask>();
    }

    public Long getNewManagedObjectId(){
        return newManagedObjectId;
    }

    public void setNewManagedObjectId(Long newManagedObjectId){
        this.newManagedObjectId = newManagedObjectId;
    }

    public List<TaskBundleTask> getTaskBundleTasks(){
        return taskBundleTasks;
    }

    public void setTaskBundleTasks(List<TaskBundleTask> taskBundleTasks){
        this.taskBundleTasks = taskBundleTasks;
    }
}
