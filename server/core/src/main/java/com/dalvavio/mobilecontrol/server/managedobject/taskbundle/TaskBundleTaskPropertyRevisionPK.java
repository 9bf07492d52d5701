/*
 * Embeddable composite key of a task property revision: the property key plus the ID of the task
 * revision it belongs to. It mirrors TaskBundleTaskPropertyPK, with the revision ID in place of
 * the task ID. equals and hashCode use the same two fields, null matches only null, and two keys
 * with the same pair hash alike. Changing a field of a key stored in a hash-based collection
 * leaves it under the wrong hash.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class TaskBundleTaskPropertyRevisionPK implements Serializable {

    private static final long serialVersionUID = 8071240289105056525L;

    @Column(name = "propertykey", nullable = false)
    @NotNull
    @Size(max = 255)
    private String propertyKey;

    /**
     * Nullable in the mapping; a null ID counts as 0 in hashCode.
     */
    @Column(name = "taskbundletaskrevisionid")
    private Long taskBundleTaskRevisionId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(final String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getTaskBundleTaskRevisionId() {
        return taskBundleTaskRevisionId;
    }

    public void setTaskBundleTaskRevisionId(final Long taskBundleTaskRevisionId) {
        this.taskBundleTaskRevisionId = taskBundleTaskRevisionId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null key and ID 5: 31*1+0 = 31, then 31*31+5 = 966, since Long.hashCode of 5 is
        // 5.
        result = prime * result + ((propertyKey == null) ? 0 : propertyKey.hashCode());
        result = prime * result + ((taskBundleTaskRevisionId == null) ? 0 : taskBundleTaskRevisionId.hashCode());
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

        // An exact class match is required, so a subclass never compares equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        TaskBundleTaskPropertyRevisionPK other = (TaskBundleTaskPropertyRevisionPK) obj;

        if (propertyKey == null) {
            if (other.propertyKey != null) {
                return false;
            }
        } else if (!propertyKey.equals(other.propertyKey)) {
            return false;
        }

        if (taskBundleTaskRevisionId == null) {
            if (other.taskBundleTaskRevisionId != null) {
                return false;
            }
        } else if (!taskBundleTaskRevisionId.equals(other.taskBundleTaskRevisionId)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTaskPropertyRevisionPK [");

        // Null fields are omitted, and the comma appears only after the key.
        if (propertyKey != null) {
            builder.append("propertyKey=");
            builder.append(propertyKey);
            builder.append(", ");
        }

        if (taskBundleTaskRevisionId != null) {
            builder.append("taskBundleTaskRevisionId=");
            builder.append(taskBundleTaskRevisionId);
        }

        builder.append("]");
        return builder.toString();
    }

}
