/*
 * Stores one key/value pair belonging to a TaskBundleTaskRevision. Its identity is a composite key
 * made of the task revision id and the property key. @MapsId fills the id part of that key from
 * the taskBundleTaskRevision relation, while setPropertyKey fills the key part. The accessors for
 * these parts create the embedded key on demand. Named bulk deletes remove property rows by
 * customer, by customer list, by a list of task bundle revision ids, or for revisions that are no
 * longer used.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskPropertyRevisionPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The customer deletes reach property rows through task revision, then bundle revision, then
 * customer; as bulk JPQL they run directly on the table.
 */
@Entity
@Table(name = "taskbundletaskpropertyrevision")
@NamedQueries({
        // The unused delete binds AND before OR, so it reads as (A) OR (B). Rule A matches a
        // revision of a still-existing managed object that is not its highest revision and is
        // referenced by no Transition and no ActiveAssignedObject. Rule B matches an unreferenced
        // revision whose managed object is gone or null. Example: for revisions 1, 2 and 3 with 2
        // referenced by a Transition, only properties of 1 go; if the object is deleted, those of
        // 1 and 3 go too. The by-revision-ids delete expects task bundle revision ids in param1,
        // not task revision ids.
        @NamedQuery(name = TaskBundleTaskPropertyRevision.NQ_DELETE_BY_CUSTOMER_ID,
                query = "DELETE FROM TaskBundleTaskPropertyRevision tbtpr WHERE tbtpr.id.taskBundleTaskRevisionId IN(SELECT tbr.taskBundleTaskRevisionId FROM TaskBundleTaskRevision tbr WHERE tbr.taskBundleRevision.customer.customerId=:customerId)"),
        @NamedQuery(name = TaskBundleTaskPropertyRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM TaskBundleTaskPropertyRevision tbtpr WHERE tbtpr.id.taskBundleTaskRevisionId IN(SELECT tbr.taskBundleTaskRevisionId FROM TaskBundleTaskRevision tbr WHERE tbr.taskBundleRevision.customer.customerId IN :customerIdList)"),
        @NamedQuery(name = TaskBundleTaskPropertyRevision.NQ_DELETE_UNUSED_TASKBUNDLETASKPROPERTYREVISIONS,
                query = "DELETE FROM TaskBundleTaskPropertyRevision tbtprRelToDelete "
                        + "WHERE (SELECT tbr.managedObjectRevisionId FROM TaskBundleRevision tbr WHERE tbr.managedObjectRevisionId=tbtprRelToDelete.taskBundleTaskRevision.taskBundleRevision.managedObjectRevisionId) IN (SELECT revToDelete.managedObjectRevisionId "
                        + "FROM ManagedObjectRevision revToDelete "
                        + "WHERE revToDelete.revision <> (SELECT MAX(revMax.revision) FROM ManagedObjectRevision revMax WHERE revMax.managedObjectId=revToDelete.managedObjectId) AND NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND revToDelete.managedObjectId IN (SELECT mo.managedObjectId FROM ManagedObject mo) "
                        + "OR NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) AND (revToDelete.managedObjectId NOT IN (SELECT mo.managedObjectId FROM ManagedObject mo) "
                        + "   OR revToDelete.managedObjectId IS NULL)"
                        + ")"),
        @NamedQuery(name = TaskBundleTaskPropertyRevision.NQ_DELETE_TASKBUNDLETASKPROPERTYREVISIONS_BY_REVISIONIDS,
                query = "DELETE FROM TaskBundleTaskPropertyRevision tbtprRelToDelete "
                        + "WHERE (SELECT tbr.managedObjectRevisionId FROM TaskBundleRevision tbr WHERE tbr.managedObjectRevisionId=tbtprRelToDelete.taskBundleTaskRevision.taskBundleRevision.managedObjectRevisionId) IN :param1"),
})
public class TaskBundleTaskPropertyRevision extends Base {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = 2684262575833526722L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID = "TaskBundleTaskPropertyRevision.DeleteByCustomerId";
    public static final String NQ_DELETE_UNUSED_TASKBUNDLETASKPROPERTYREVISIONS = "TaskBundleTaskPropertyRevision.delete_unused_taskbundletaskpropertyrevision";
    public static final String NQ_DELETE_TASKBUNDLETASKPROPERTYREVISIONS_BY_REVISIONIDS = "TaskBundleTaskPropertyRevision.delete_taskbundletaskpropertyrevisions_by_revisionids";
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "TaskBundleTaskPropertyRevision.DeleteByCustomerIdList";


    // The composite key has two parts: the task revision id, which is derived through @MapsId, and
    // the property key.
    @EmbeddedId
    private TaskBundleTaskPropertyRevisionPK id;

    @Column(name = "value")
    private String value;

    // @MapsId copies the related task revision's id into the matching part of the embedded key on
    // persist. Because of updatable=false, the row cannot be moved to another task revision by an
    // update.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundletaskid", updatable = false)
    @MapsId(value = "taskBundleTaskRevisionId")
    private TaskBundleTaskRevision taskBundleTaskRevision;

    /**
     * @return the id
     */
    public TaskBundleTaskPropertyRevisionPK getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(TaskBundleTaskPropertyRevisionPK id) {
        this.id = id;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the taskBundleTaskRevision
     */
    public TaskBundleTaskRevision getTaskBundleTaskRevision() {
        return taskBundleTaskRevision;
    }

    /**
     * @param taskBundleTaskRevision the taskBundleTaskRevision to set
     */
    public void setTaskBundleTaskRevision(TaskBundleTaskRevision taskBundleTaskRevision) {
        this.taskBundleTaskRevision = taskBundleTaskRevision;
    }

    // Returns null while no key object exists yet.
    public String getPropertyKey() {
        if (null == this.id) {
            return null;
        }
        return this.id.getPropertyKey();
    }

    // Creates the embedded key on first use, so the property key can be set before the task
    // revision id. Both setters write into the same key instance.
    public void setPropertyKey(String propertyKey) {
        if (null == this.id) {
            this.id = new TaskBundleTaskPropertyRevisionPK();
        }
        this.id.setPropertyKey(propertyKey);
    }

    // Returns the task revision id part of the composite key.
    public Long getTaskBundleTaskId() {
        if (null == this.id) {
            return null;
        }
        return this.id.getTaskBundleTaskRevisionId();
    }

    // Sets the id part directly. When taskBundleTaskRevision is set, @MapsId derives the same
    // value from it on persist.
    public void setTaskBundleTaskId(Long taskBundleTaskRevisionId) {
        if (null == this.id) {
            this.id = new TaskBundleTaskPropertyRevisionPK();
        }
        this.id.setTaskBundleTaskRevisionId(taskBundleTaskRevisionId);
    }

    @Override
    public String toString() {
        // Prints the whole taskBundleTaskRevision through its own toString() and skips any field
        // that is null.
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTaskProperty [");
        if (null != id) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (null != value) {
            builder.append("value=");
            builder.append(value);
            builder.append(", ");
        }
        if (null != taskBundleTaskRevision) {
            builder.append("taskBundleTaskRevision=");
            builder.append(taskBundleTaskRevision);
        }
        builder.append("]");
        return builder.toString();
    }

}
