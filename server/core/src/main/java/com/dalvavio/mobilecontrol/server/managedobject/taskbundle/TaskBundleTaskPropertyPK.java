/*
 * Embeddable composite key of a task property, made of the property key and the owning task's ID.
 * equals and hashCode use exactly these two fields, with null equal only to null, so keys with the
 * same pair are interchangeable in hash-based collections. The fields are mutable, so a key must
 * not change while it is stored in such a collection.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class TaskBundleTaskPropertyPK implements Serializable {

    private static final long serialVersionUID = 8854807747461812127L;

    @Column(name = "propertykey", nullable = false)
    @NotNull
    @Size(max = 255)
    private String propertyKey;

    @Column(name = "taskbundletaskid")
    private Long taskBundleTaskId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(final String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getTaskBundleTaskId() {
        return taskBundleTaskId;
    }

    public void setTaskBundleTaskId(final Long taskBundleTaskId) {
        this.taskBundleTaskId = taskBundleTaskId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For a null key and a null ID: 31*1+0 = 31, then 31*31+0 = 961.
        result = prime * result + ((propertyKey == null) ? 0 : propertyKey.hashCode());
        result = prime * result + ((taskBundleTaskId == null) ? 0 : taskBundleTaskId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Compares exact classes, so an instance of a subclass never equals this one, even with
        // the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }

        TaskBundleTaskPropertyPK other = (TaskBundleTaskPropertyPK) obj;

        if (propertyKey == null) {
            if (other.propertyKey != null) {
                return false;
            }
        } else if (!propertyKey.equals(other.propertyKey)) {
            return false;
        }

        if (taskBundleTaskId == null) {
            if (other.taskBundleTaskId != null) {
                return false;
            }
        } else if (!taskBundleTaskId.equals(other.taskBundleTaskId)) {
            return false;
        }

        return true;
    }

    /**
     * Null fields are left out. For key k and ID 7 the output is TaskBundleTaskPropertyPK
     * [propertyKey=k, taskBundleTaskId=7].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTaskPropertyPK [");

        if (propertyKey != null) {
            builder.append("propertyKey=");
            builder.append(propertyKey);
            builder.append(", ");
        }

        if (taskBundleTaskId != null) {
            builder.append("taskBundleTaskId=");
            builder.append(taskBundleTaskId);
        }

        builder.append("]");
        return builder.toString();
    }

}
