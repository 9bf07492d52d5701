/*
 * JPA entity holding a snapshot of a task bundle within the ManagedObjectRevision hierarchy,
 * stored in its own table under discriminator value 4. The two-argument constructor copies the
 * compliance flag and turns each task into a TaskBundleTaskRevision linked back to this revision.
 * Because of the cascade on that list, persisting the revision also stores its task snapshots.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;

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
import javax.persistence.Table;

@Entity
@Table(name = "taskbundlerevision")
@DiscriminatorValue(value = "4")
public class TaskBundleRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = -7150271975942682479L;

    /**
     * Task snapshots load eagerly, ordered by position. Cascade ALL saves and deletes them with
     * their revision, and orphan removal deletes any snapshot dropped from this list.
     */
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleRevision")
    @OrderBy(value = "position")
    private List<TaskBundleTaskRevision> taskBundleTaskRevisions;

    /**
     * The column is NOT NULL, so the bundle's flag must be set when the revision is stored.
     */
    @Basic
    @Column(name = "usableascomplianceaction", nullable = false)
    private Boolean usableAsComplianceAction;

    /**
     * No-argument constructor, as JPA needs for loading rows.
     */
    public TaskBundleRevision() {
        super();
    }

    /**
     * A null task list leaves taskBundleTaskRevisions null rather than empty, so readers must
     * allow for null. Each snapshot takes the modifier as its inserter.
     */
    public TaskBundleRevision(TaskBundle taskBundle, String modifier) {
        super(taskBundle);

        usableAsComplianceAction = taskBundle.getUsableAsComplianceAction();

        if (taskBundle.getTaskBundleTasks() != null) {
            this.taskBundleTaskRevisions = new ArrayList<TaskBundleTaskRevision>();
            for (TaskBundleTask task : taskBundle.getTaskBundleTasks()) {
                TaskBundleTaskRevision taskRevision = new TaskBundleTaskRevision(task);
                // Sets the back-reference named by mappedBy; this is the side JPA reads to fill
                // the foreign key.
                taskRevision.setTaskBundleRevision(this);
                taskRevision.setInsertedBy(modifier);

                this.taskBundleTaskRevisions.add(taskRevision);
            }
        }
    }

    public List<TaskBundleTaskRevision> getTaskBundleTaskRevisions() {
        return taskBundleTaskRevisions;
    }

    public void setTaskBundleTaskRevisions(List<TaskBundleTaskRevision> taskBundleTaskRevisions) {
        this.taskBundleTaskRevisions = taskBundleTaskRevisions;
    }

    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }

    public void setUsableAsComplianceAction(Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleRevision [");
        builder.append(super.toString());
        if (this.taskBundleTaskRevisions != null) {
            builder.append("taskBundleTaskRevisions=");
            builder.append(this.taskBundleTaskRevisions);
            builder.append(", ");
        }
        if (this.usableAsComplianceAction != null) {
            builder.append("usableAsComplianceAction=");
            builder.append(this.usableAsComplianceAction);
        }
        builder.append("]");
        return builder.toString();
    }
}
