/*
 * JPA entity for a managed object that holds an ordered list of tasks, an OS platform and a flag
 * saying whether it may serve as a compliance action. Its named queries find bundles through the
 * ManagedObjectCustomerRel link table rather than through the owning customer, and use positional
 * parameters named param1, param2 and so on. Tasks are attached through addTaskBundleTask, which
 * sets each task's back-reference, because the task side owns the relationship. The task list is
 * created lazily, so getTaskBundleTasks never returns null.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;

/**
 * Model class for a linear, ordered list of TaskBundleTasks.
 */
@Entity
@EntityListeners(TaskBundleListener.class)
@DiscriminatorValue("4")
@Table(name = "taskbundle")
@NamedQueries({
    // A bundle matches when any ManagedObjectCustomerRel row links it to the customer in param1.
    // That row need not belong to the owning customer.
    @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this From TaskBundle this "
        + "where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) " + "order by this.name"),
    @NamedQuery(name = TaskBundle.NQ_GET, query = "SELECT this From TaskBundle this "
        + "where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel "
        + "where rel.id.customerID=:param2)"),
    @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM,
        query = "SELECT this from TaskBundle this " + "where this.managedObjectId in "
            + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) "
            + "and this.platform=:param2 " + "order by this.name"),
    @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE,
        query = "SELECT this from TaskBundle this " + "where this.managedObjectId in "
            + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) "
            + "and this.platform=:param2 " + "and this.usableAsComplianceAction=:param3 " + "order by this.name"),
    @NamedQuery(name = TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM,
        query = "SELECT this From TaskBundle this " + "where this.name=:param1 " + "and this.version=:param2 "
            + "and this.platform=:param3 " + "and this.managedObjectId in "
            + "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param4)"),

    @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE, query = "select this.customer from "
        + "CustomerProperty this where this.id.propertyKey like :param1 and this.value=:param2"),
    @NamedQuery(name = TaskBundle.NQ_COUNT_ALL_CUSTOMERS_USING_PROPKEY_LIKE, query = "select count(this.customer.customerId) from "
        + "CustomerProperty this where this.id.propertyKey like :param1 and this.value=:param2"),
    @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE_AND_VALUE_IN, query = "select this.customer from "
        + "CustomerProperty this where this.id.propertyKey like :param1 and this.value IN (:param2)"),
    @NamedQuery(name = TaskBundle.NQ_COUNT_ALL_CUSTOMERS_USING_PROPKEY_LIKE_AND_VALUE_IN, query = "select count(this.customer.customerId) from "
        + "CustomerProperty this where this.id.propertyKey like :param1 and this.value IN (:param2)"),
    
    @NamedQuery(name = TaskBundle.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST, query = "DELETE FROM TaskBundle mo WHERE mo.customer.customerId IN :customerIdList")
})
public class TaskBundle extends ManagedObject {
    
    private static final long serialVersionUID = -4497891440474826729L;

    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "TaskBundle.select_all_for_customer";
    
    public static final String NQ_GET = "TaskBundle.get";
    
    public static final String NQ_GET_WITH_RELATIONS = "TaskBundle.getWithRelations";
    
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM = "TaskBundle.select_all_for_customer_by_platform";
    
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE =
        "TaskBundle.select_all_for_customer_by_platform_forcompliance";
    
    // Key for the uniqueness check: name, version and platform must be unique among the bundles
    // linked to the customer in param4.
    public static final String NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM =
        "TaskBundle.select_profiles_by_name_version_platform";
    
    // These four queries read CustomerProperty, not TaskBundle: param1 is a LIKE pattern on the
    // property key, and param2 is one value or, in the IN variants, a collection of values.
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE = "TaskBundle.selectAllCustomersUsingPropKeyLike";
    
    public static final String NQ_COUNT_ALL_CUSTOMERS_USING_PROPKEY_LIKE = "TaskBundle.countAllCustomersUsingPropKeyLike";
    
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE_AND_VALUE_IN = "TaskBundle.selectAllCustomersUsingPropKeyLikeAndValueIn";
    
    public static final String NQ_COUNT_ALL_CUSTOMERS_USING_PROPKEY_LIKE_AND_VALUE_IN = "TaskBundle.countAllCustomersUsingPropKeyLikeAndValueIn";
    
    // JPQL bulk delete: it runs in the database without cascades, entity listeners or orphan
    // removal, and it does not update entities already loaded in the persistence context.
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST = "TaskBundle.deleteByCustomerIdList";
    
    // mappedBy makes TaskBundleTask.taskBundle the owning side, so only that field is written as
    // the foreign key. orphanRemoval deletes tasks dropped from this list. @BatchSize loads the
    // task lists of up to 20 bundles in one query.
    @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundle")
    @OrderBy("position")
    @BatchSize(size = 20)
    private List<TaskBundleTask> taskBundleTasks;
    
    @Basic
    @Column(name = "usableascomplianceaction", nullable = false)
    private Boolean usableAsComplianceAction;
    
    // Also returned by getOsPlatform, so both getters always agree.
    @Basic
    @Column(name = "platform", nullable = false)
    private OsPlatform platform;
    
    @Transient
    public void addTaskBundleTask(final TaskBundleTask task) {
        // Only a bundle built in memory has a null list; a loaded bundle gets the provider's lazy
        // collection.
        if (taskBundleTasks == null) {
            taskBundleTasks = new ArrayList<>();
        }
        // Set the back-reference before adding. Without it the task's foreign key stays null on
        // persist, because this inverse side is not written.
        task.setTaskBundle(this);
        taskBundleTasks.add(task);
    }
    
    @Transient
    public void addTaskBundleTasks(final TaskBundleTask... tasks) {
        // Tasks are appended in argument order; their position values are not changed. An empty
        // call adds nothing, and a null array throws NullPointerException.
        for (TaskBundleTask tbt : tasks) {
            addTaskBundleTask(tbt);
        }
    }
    
    public TaskBundle() {
        // Every new instance is tagged as a taskbundle managed object before any other setter
        // runs.
        setManagedObjectType(ManagedObjectType.taskbundle);
    }
    
    public List<TaskBundleTask> getTaskBundleTasks() {
        // Returns the live list, so callers that add to or remove from it change the entity
        // directly, and orphan removal applies.
        if (taskBundleTasks == null) {
            taskBundleTasks = new ArrayList<>();
        }
        
        return taskBundleTasks;
    }
    
    // The tasks ordered by position, as an indexable list (index = position in the bundle editor).
    @Transient
    public List<TaskBundleTask> takeTaskBundleTasksList() {
        // Same list instance as getTaskBundleTasks, not a copy.
        return getTaskBundleTasks();
    }
    
    // Sets no back-references, so each task must already point to this bundle. With orphanRemoval,
    // Hibernate expects a loaded bundle to keep its original collection instance; changing the
    // list returned by the getter avoids replacing it.
    public void setTaskBundleTasks(List<TaskBundleTask> taskBundleTasks) {
        this.taskBundleTasks = taskBundleTasks;
    }
    
    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }
    
    public void setUsableAsComplianceAction(Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }
    
    public OsPlatform getPlatform() {
        return platform;
    }
    
    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("TaskBundle [");
        builder.append(super.toString());
        // The compliance flag is printed only when it is set; platform is always printed, as
        // "null" when unset.
        if (usableAsComplianceAction != null) {
            builder.append("usableAsComplianceAction=");
            builder.append(usableAsComplianceAction);
        }
        builder.append(", platform=");
        builder.append(platform);
        builder.append("]");
        return builder.toString();
    }

    // Implements ManagedObject's platform accessor by returning the same field as getPlatform.
    @Override
    public OsPlatform getOsPlatform() {
        return platform;
    }
}
