/*
 * Records an immutable snapshot of a TaskBundle as one ManagedObjectRevision subtype. The copying
 * constructor takes the bundle's compliance flag and platform and turns each of its tasks into a
 * TaskBundleTaskRevision. Each of those is linked back to this revision and stamped with the
 * author of the update. The child revisions belong to this entity: they are cascaded, removed as
 * orphans and loaded eagerly in position order. A named bulk delete clears all revisions of a list
 * of customers.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * The discriminator value "4" is how JPA recognises rows of this subtype within
 * ManagedObjectRevision's inheritance mapping, so changing it breaks reading of rows already
 * stored.
 */
@Entity
@Table(name = "taskbundlerevision")
@DiscriminatorValue("4")
@NamedQueries({@NamedQuery(name = TaskBundleRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST,
        query = "DELETE FROM TaskBundleRevision mo WHERE mo.customer.customerId IN :customerIdList")
})
public class TaskBundleRevision extends ManagedObjectRevision {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = -7150271975942682479L;

    // A JPQL bulk DELETE skips the cascade and orphanRemoval declared on taskBundleTaskRevisions,
    // so child rows are not removed by this query.
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "TaskBundleRevision.deleteByCustomerIdList";

    // The mappedBy side is the inverse, so the foreign key is written only from each child's
    // taskBundleRevision field; @OrderBy takes effect when the set is loaded, and a HashSet filled
    // in memory keeps no order.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = {CascadeType.ALL}, mappedBy = "taskBundleRevision")
    @OrderBy("position")
    private Set<TaskBundleTaskRevision> taskBundleTaskRevisions;

    @Column(name = "usableascomplianceaction", nullable = false)
    @Basic
    private Boolean usableAsComplianceAction;

    @Column(name = "platform", nullable = false)
    @Basic
    private OsPlatform platform;

    // JPA needs this no-argument constructor to build instances when loading rows.
    public TaskBundleRevision() {
    }

    // Builds a new revision from the bundle's current state; updateAuthor is stored as insertedBy
    // on every copied task revision.
    public TaskBundleRevision(TaskBundle taskBundle, String updateAuthor) {
        super(taskBundle);
        usableAsComplianceAction = taskBundle.getUsableAsComplianceAction();
        platform = taskBundle.getPlatform();
        // If the bundle's task set is null, taskBundleTaskRevisions also stays null; an empty task
        // set gives an empty set instead.
        if (taskBundle.getTaskBundleTasks() != null) {
            taskBundleTaskRevisions = new HashSet<>();
            for (TaskBundleTask taskBundleTask : taskBundle.getTaskBundleTasks()) {
                TaskBundleTaskRevision taskBundleTaskRevision = new TaskBundleTaskRevision(taskBundleTask);
                // This back-reference is needed because the child owns the relation; without it
                // the foreign key of the child row would not be set.
                taskBundleTaskRevision.setTaskBundleRevision(this);
                taskBundleTaskRevision.setInsertedBy(updateAuthor);
                taskBundleTaskRevisions.add(taskBundleTaskRevision);
            }
        }
    }

    public Set<TaskBundleTaskRevision> getTaskBundleTaskRevisions() {
        return taskBundleTaskRevisions;
    }

    public void setTaskBundleTaskRevisions(Set<TaskBundleTaskRevision> taskBundleTaskRevisions) {
        this.taskBundleTaskRevisions = taskBundleTaskRevisions;
    }

    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }

    public void setUsableAsComplianceAction(Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision#toString()
     */
    @Override
    public String toString() {
        // Appends super.toString() first, then only the fields that are non-null.
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleRevision [");
        builder.append(super.toString());
        if (null != taskBundleTaskRevisions) {
            builder.append("taskBundleTaskRevisions=");
            builder.append(taskBundleTaskRevisions);
            builder.append(", ");
        }
        if (null != usableAsComplianceAction) {
            builder.append("usableAsComplianceAction=");
            builder.append(usableAsComplianceAction);
        }
        if (null != this.platform) {
            builder.append("platform=");
            builder.append(this.platform);
        }
        builder.append("]");
        return builder.toString();
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }

    // Returns the same field as getPlatform(), so both accessors always agree.
    @Override
    public OsPlatform getOsPlatform() {
        return this.platform;
    }
}
