/*
 * JPA entity for a task bundle, stored in the taskbundle table as the ManagedObject subtype with
 * discriminator 4, with TaskBundleListener attached. It owns an ordered, eagerly loaded list of
 * TaskBundleTask children, a compliance flag and a platform column. Cascading saves and deletes
 * the tasks together with the bundle. Just before each insert or update, updatePlatform copies the
 * platform of the first operating system from getOss, so the OS list should be filled before
 * saving.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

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
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This entity represents a task bundle, an ordered list of tasks managed as a managed object.
 */
@Entity
@EntityListeners(TaskBundleListener.class)
@DiscriminatorValue(value = "4")
@Table(name = "taskbundle")
@NamedQueries({
        // The first five queries limit bundles to one customer through ManagedObjectCustomerRel.
        // The customer ID is in param1, except in NQ_GET (param2) and the name/version/platform
        // query (param4). In the platform queries, the where condition on oss.platform drops
        // bundles without an OS despite the outer join, and distinct removes repeats when several
        // systems share the platform.
        @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER, query = "SELECT this From TaskBundle this where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),
        @NamedQuery(name = TaskBundle.NQ_GET, query = "SELECT this From TaskBundle this where this.managedObjectId=:param1 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM, query = "SELECT distinct this from TaskBundle this left outer join this.oss oss where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and oss.platform=:param2 order by this.name"),
        @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE, query = "SELECT distinct this from TaskBundle this left outer join this.oss oss where this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) and oss.platform=:param2 and this.usableAsComplianceAction=:param3 order by this.name"),
        @NamedQuery(name = TaskBundle.NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM, query = "SELECT distinct this From TaskBundle this left outer join this.oss oss where this.name=:param1 and this.version=:param2 and oss.platform=:param3 and this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param4)"),
        @NamedQuery(name = TaskBundle.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE, query = "select this.customer from CustomerProperty this where this.id.propertyKey like :param1 and this.value=:param2")})
public class TaskBundle extends ManagedObject {

    private static final long serialVersionUID = -4497891440474826729L;

    // The newer generation's column of the same table, by which it lists the task bundles of a platform: the
    // platform of the bundle's operating systems.
    @Column(name = "platform", nullable = false)
    private OsPlatform platform;

    @PrePersist
    @PreUpdate
    void updatePlatform() {
        if (getOss() != null && !getOss().isEmpty()) {
            // Only index 0 counts. With a null or empty list the field keeps its earlier value,
            // which is null on a new bundle.
            platform = getOss().get(0).getPlatform();
        }
    }

    /**
     * Select all task bundles for a Customer.
     */
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "TaskBundle.select_all_for_customer";

    /**
     * Get a task bundle for a Customer.
     */
    public static final String NQ_GET = "TaskBundle.get";

    /**
     * Select all task bundles for a Customer with a specific platform.
     */
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM = "TaskBundle.select_all_for_customer_by_platform";

    /**
     * Select all task bundles for a Customer with a specific platform for compliance.
     */
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE = "TaskBundle.select_all_for_customer_by_platform_forcompliance";

    /**
     * Get task bundles by name, version and platform
     */
    public static final String NQ_SELECT_TASKBUNDLES_BY_NAME_VERSION_PLATFORM = "TaskBundle.select_profiles_by_name_version_platform";

    // This query returns Customer rows from CustomerProperty. param1 is a LIKE pattern for the
    // property key, and param2 must equal the value exactly.
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE = "TaskBundle.selectAllCustomersUsingPropKeyLike";

    // The task side owns the join column, so each element needs its taskBundle set. Rows load
    // sorted by position, and orphanRemoval deletes a task removed from this list.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundle")
    @OrderBy(value = "position")
    private List<TaskBundleTask> taskBundleTasks;

    // The column is non-null but the Boolean field starts as null, so it must be set before the
    // first save.
    @Basic
    @Column(name = "usableascomplianceaction", nullable = false)
    private Boolean usableAsComplianceAction;

    @Transient
    public void addTaskBundleTask(final TaskBundleTask taskBundleTask) {
        if (taskBundleTasks == null) {
            taskBundleTasks = new ArrayList<TaskBundleTask>();
        }

        // The back reference is set first because the task's taskbundleid is non-null and its
        // lifecycle callbacks read this bundle. The position is left as the caller set it.
        taskBundleTask.setTaskBundle(this);
        taskBundleTasks.add(taskBundleTask);
    }

    // Never returns null: the list is created and kept on first access, so additions to the
    // returned list reach the mapped collection.
    public List<TaskBundleTask> getTaskBundleTasks() {
        if (taskBundleTasks == null) {
            taskBundleTasks = new ArrayList<TaskBundleTask>();
        }

        return taskBundleTasks;
    }

    // Stores the list as given without setting each task's taskBundle, so the elements must
    // already point to this bundle.
    public void setTaskBundleTasks(final List<TaskBundleTask> taskBundleTasks) {
        this.taskBundleTasks = taskBundleTasks;
    }

    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }

    public void setUsableAsComplianceAction(final Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }

    // The flag is omitted when null, and the task list is never printed.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundle [");
        builder.append(super.toString());

        if (usableAsComplianceAction != null) {
            builder.append("usableAsComplianceAction=");
            builder.append(usableAsComplianceAction);
        }

        builder.append("]");
        return builder.toString();
    }

}
