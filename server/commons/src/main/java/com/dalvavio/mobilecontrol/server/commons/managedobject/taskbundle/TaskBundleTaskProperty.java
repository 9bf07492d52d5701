/*
 * Maps one stored value per task and property key, keyed by an embedded id whose task part is
 * filled from the owning TaskBundleTask through @MapsId. Two bulk JPQL deletes remove every
 * property of the tasks whose bundle belongs to one customer or to a list of customers. The
 * property key can be read and written directly, with the key object created on first write.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskPropertyPK;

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
 * A property of a task of a task bundle, one value per task and key.
 */
@Entity
@Table(name = "taskbundletaskproperty")
@NamedQueries({
    // Both deletes reach the customer through the task and its bundle, so they have to run before
    // the tasks or bundles of that customer are deleted; once those are gone the subquery matches
    // nothing and these rows stay behind.
    @NamedQuery(name = "TaskBundleTaskProperty.DeleteByCustomerId",
        query = "DELETE FROM TaskBundleTaskProperty tbtp WHERE tbtp.id.taskBundleTaskId IN(SELECT tbt.taskBundleTaskId FROM TaskBundleTask tbt WHERE tbt.taskBundle.customer.customerId=:customerId)"),
    @NamedQuery(name = "TaskBundleTaskProperty.DeleteByCustomerIdList",
        query = "DELETE FROM TaskBundleTaskProperty tbtp WHERE tbtp.id.taskBundleTaskId IN(SELECT tbt.taskBundleTaskId FROM TaskBundleTask tbt WHERE tbt.taskBundle.customer.customerId IN :customerIdList)")
})
public class TaskBundleTaskProperty extends Base {

    private static final long serialVersionUID = -6139022117394760914L;

    @EmbeddedId
    private TaskBundleTaskPropertyPK id;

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

    // Returns null while no key object exists, instead of failing.
    public String getPropertyKey() {
        return id == null ? null : id.getPropertyKey();
    }

    // Creating the key on demand lets the property key be set before @MapsId fills the task part
    // from the association.
    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            id = new TaskBundleTaskPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    @Override
    public String toString() {
        return "TaskBundleTaskProperty [id=" + id + ", value=" + value + "]";
    }
}
