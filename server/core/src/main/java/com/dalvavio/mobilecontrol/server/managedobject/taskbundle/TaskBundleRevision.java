/*
 * Revision entity that snapshots a TaskBundle into the taskbundlerevision table under the same
 * discriminator. The copying constructor passes the bundle to the ManagedObjectRevision base and
 * copies its compliance flag. It then turns each task into a TaskBundleTaskRevision, in list
 * order, linked back to this revision and marked as inserted by the given modifier. The platform
 * column is filled from the first OS before each insert or update, by the same rule as in
 * TaskBundle.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * This entity represents a revision of a task bundle, including revisions of its tasks.
 */
@Entity
@Table(name = "taskbundlerevision")
@DiscriminatorValue(value = "4")
public class TaskBundleRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = -7150271975942682479L;

    // The newer generation's column of the same table: the platform of the revision's operating systems.
    @Column(name = "platform", nullable = false)
    private OsPlatform platform;

    @PrePersist
    @PreUpdate
    void updatePlatform() {
        if (getOss() != null && !getOss().isEmpty()) {
            platform = getOss().get(0).getPlatform();
        }
    }

    /**
     * Child revisions own the join column, so each needs setTaskBundleTaskRevision before saving.
     * Loaded rows arrive sorted by position.
     */
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleRevision")
    @OrderBy(value = "position")
    private List<TaskBundleTaskRevision> taskBundleTaskRevisions;

    /**
     * Non-null column. The copying constructor fills it from the bundle; the no-argument
     * constructor leaves it null.
     */
    @Basic
    @Column(name = "usableascomplianceaction", nullable = false)
    private Boolean usableAsComplianceAction;

    public TaskBundleRevision() {
        super();
    }

    public TaskBundleRevision(final TaskBundle taskBundle, final String modifier) {
        super(taskBundle);
        usableAsComplianceAction = taskBundle.getUsableAsComplianceAction();

        // getTaskBundleTasks creates an empty list when none exists, so this check always passes.
        // A bundle without tasks therefore yields an empty list, not null.
        if (taskBundle.getTaskBundleTasks() != null) {
            taskBundleTaskRevisions = new ArrayList<TaskBundleTaskRevision>();

            for (TaskBundleTask taskBundleTask : taskBundle.getTaskBundleTasks()) {
                TaskBundleTaskRevision taskBundleTaskRevision = new TaskBundleTaskRevision(taskBundleTask);
                taskBundleTaskRevision.setTaskBundleRevision(this);
                // Each task revision is stamped with this constructor's modifier, not with the
                // task's own audit names.
                taskBundleTaskRevision.setInsertedBy(modifier);
                taskBundleTaskRevisions.add(taskBundleTaskRevision);
            }
        }
    }

    public List<TaskBundleTaskRevision> getTaskBundleTaskRevisions() {
        return taskBundleTaskRevisions;
    }

    public void setTaskBundleTaskRevisions(final List<TaskBundleTaskRevision> taskBundleTaskRevisions) {
        this.taskBundleTaskRevisions = taskBundleTaskRevisions;
    }

    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }

    public void setUsableAsComplianceAction(final Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleRevision [");
        builder.append(super.toString());

        // Unlike TaskBundle.toString, this output includes the child revisions, each printed by
        // its own toString.
        if (taskBundleTaskRevisions != null) {
            builder.append("taskBundleTaskRevisions=");
            builder.append(taskBundleTaskRevisions);
            builder.append(", ");
        }

        if (usableAsComplianceAction != null) {
            builder.append("usableAsComplianceAction=");
            builder.append(usableAsComplianceAction);
        }

        builder.append("]");
        return builder.toString();
    }

}
