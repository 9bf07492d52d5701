/*
 * Maps one row of taskbundletaskproperty, a string value kept under a property key for one
 * TaskBundleTask. The composite key pairs that key with the task id. The task id comes from the
 * taskBundleTask association, while setPropertyKey builds the key object when none exists and
 * fills in the key. A new property therefore needs both setPropertyKey and setTaskBundleTask
 * before it is persisted.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

/**
 * A property of a task of a task bundle, one value per task and key.
 */
@Entity
@Table(name = "taskbundletaskproperty")
public class TaskBundleTaskProperty extends Base {

    private static final long serialVersionUID = -6139022117394760914L;

    @EmbeddedId
    private TaskBundleTaskPropertyPK id;

    /**
     * No constraint is declared, so the stored value may be null.
     */
    @Column(name = "value")
    private String value;

    // @MapsId fills the owner's part of the key from this association.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundletaskid", updatable = false)
    @MapsId("taskBundleTaskId")
    private TaskBundleTask taskBundleTask;

    public TaskBundleTaskPropertyPK getId() {
        return id;
    }

    /**
     * Replacing the key drops any property key set earlier through setPropertyKey.
     */
    public void setId(TaskBundleTaskPropertyPK id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TaskBundleTask getTaskBundleTask() {
        return taskBundleTask;
    }

    public void setTaskBundleTask(TaskBundleTask taskBundleTask) {
        this.taskBundleTask = taskBundleTask;
    }

    public String getPropertyKey() {
        // Returns null before any key object exists, so reading a fresh property does not throw.
        return id == null ? null : id.getPropertyKey();
    }

    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            // Creating the key lazily allows setting the property key before setId; the task id in
            // it stays null until the association supplies it.
            id = new TaskBundleTaskPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    @Override
    public String toString() {
        // Leaves out the task association, so printing a property does not walk into its task.
        return "TaskBundleTaskProperty [id=" + id + ", value=" + value + "]";
    }
}
