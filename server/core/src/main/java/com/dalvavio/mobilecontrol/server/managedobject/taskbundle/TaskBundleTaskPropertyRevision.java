/*
 * Holds the value one task property had in one task bundle task revision. The embedded key pairs
 * the owning revision, which comes from the association, with a property key set through
 * setPropertyKey. The pair identifies the row, so one revision holds at most one value per
 * property key.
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
 * The value of a task property as it was in a revision of the task bundle.
 */
@Entity
@Table(name = "taskbundletaskpropertyrevision")
public class TaskBundleTaskPropertyRevision extends Base {

    private static final long serialVersionUID = 2684262575833526722L;

    @EmbeddedId
    private TaskBundleTaskPropertyRevisionPK id;

    @Column(name = "value")
    private String value;

    // @MapsId fills the owner's part of the key from this association.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundletaskid", updatable = false)
    @MapsId("taskBundleTaskRevisionId")
    private TaskBundleTaskRevision taskBundleTaskRevision;

    public TaskBundleTaskPropertyRevisionPK getId() {
        return id;
    }

    public void setId(TaskBundleTaskPropertyRevisionPK id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TaskBundleTaskRevision getTaskBundleTaskRevision() {
        return taskBundleTaskRevision;
    }

    public void setTaskBundleTaskRevision(TaskBundleTaskRevision taskBundleTaskRevision) {
        this.taskBundleTaskRevision = taskBundleTaskRevision;
    }

    public String getPropertyKey() {
        // Returns null while no key object exists, for example on a newly constructed instance.
        return id == null ? null : id.getPropertyKey();
    }

    public void setPropertyKey(String propertyKey) {
        // Creates the key on demand so the property key can be set before setId is called. A later
        // setId replaces the whole key, including this property key.
        if (id == null) {
            id = new TaskBundleTaskPropertyRevisionPK();
        }
        id.setPropertyKey(propertyKey);
    }

    @Override
    public String toString() {
        // Prints only the key and the value and leaves out the revision association.
        return "TaskBundleTaskPropertyRevision [id=" + id + ", value=" + value + "]";
    }
}
