/*
 * Holds one step of a TaskBundle: its name, position, transition type, an optional ManagedObject
 * reference and a map of string properties keyed by property key. setProperty inserts or updates
 * property entities in that map, and getPropertyValue reads them back, returning null when nothing
 * is found. JPA lifecycle callbacks copy the audit author from the parent bundle into this task
 * before insert, update and removal. Named bulk deletes remove every task of the bundles that
 * belong to one customer or to a list of customers.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.tools.PropertyValidator;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.hibernate.annotations.BatchSize;

/**
 * Both deletes find tasks through a subselect on the bundles of the customer. As bulk JPQL they do
 * not cascade to taskBundleTaskProperties.
 */
@NamedQueries({
        @NamedQuery(name = TaskBundleTask.NQ_DELETE_BY_CUSTOMER_ID,
                query = "DELETE FROM TaskBundleTask tbt where tbt.taskBundle.managedObjectId IN(SELECT tb.managedObjectId FROM TaskBundle tb WHERE tb.customer.customerId=:customerId)"),
        @NamedQuery(name = TaskBundleTask.NQ_DELETE_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM TaskBundleTask tbt where tbt.taskBundle.managedObjectId IN(SELECT tb.managedObjectId FROM TaskBundle tb WHERE tb.customer.customerId IN :customerIdList)")
})
@Entity
@Table(name = "taskbundletask")
public class TaskBundleTask extends Base {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = 4515886894289675843L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID = "TaskBundleTask.DeleteByCustomerId";
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "TaskBundleTask.DeleteByCustomerIdList";

    // With IDENTITY the database assigns the id on insert, so it is null until the entity has been
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "taskbundletaskid")
    private Long taskBundleTaskId;

    @SmcName
    @Column(name = "name")
    @Size(max = 255)
    private String name;

    // The column is not nullable, so a position must be set before the task is persisted.
    @Column(name = "position", nullable = false)
    private Integer position;

    // Stored as the enum constant's name, so renaming a TransitionType constant makes existing
    // rows unreadable.
    @Basic
    @Column(name = "transitiontype", nullable = false)
    @Enumerated(EnumType.STRING)
    private TransitionType transitionType;

    // This reference is optional, and a null value is stored as a NULL managedobjectid.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = ManagedObject.class, optional = true)
    @JoinColumn(name = "managedobjectid", nullable = true)
    private ManagedObject managedObject;

    // Required parent: both lifecycle callbacks dereference taskBundle, so persisting, updating or
    // removing with it null throws NullPointerException.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundle.class)
    @JoinColumn(name = "taskbundleid", nullable = false)
    private TaskBundle taskBundle;

    // The map key comes from the propertykey column. With orphanRemoval, removing an entry deletes
    // its row. @BatchSize loads the property maps of up to 20 tasks in one query.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = {CascadeType.ALL}, mappedBy = "taskBundleTask")
    @MapKeyColumn(name = "propertykey")
    @BatchSize(size = 20)
    private Map<String, TaskBundleTaskProperty> taskBundleTaskProperties;

    /**
     * Set a property value
     *
     * @param key
     * @param value
     * @param insertedBy
     */
    @Transient
    public void setProperty(final String key, final String value, final String insertedBy) {

        // Validation runs before the map is touched, so nothing changes if it fails.
        PropertyValidator.validate(null, key, value);

        // The map is created only on demand; entities that are new or were built without
        // properties start with null.
        if (taskBundleTaskProperties == null) {
            this.taskBundleTaskProperties = new HashMap<>();
        }

        TaskBundleTaskProperty tbtp = taskBundleTaskProperties.get(key);
        // An existing key is updated in place. The insertedBy argument becomes updatedBy, and the
        // original insertedBy is kept. Example: ("k","a","x") then ("k","b","y") leaves one entity
        // with value "b", insertedBy "x" and updatedBy "y".
        if (tbtp != null) {
            tbtp.setValue(value);
            tbtp.setUpdatedBy(insertedBy);
            tbtp.setUpdateDate(new Date());
        } else {
            // A new property gets the back-reference to this task, because the property side owns
            // the relation and persists through the cascade on the map.
            tbtp = new TaskBundleTaskProperty();
            tbtp.setTaskBundleTask(this);
            tbtp.setValue(value);
            tbtp.setPropertyKey(key);
            tbtp.setInsertedBy(insertedBy);
            taskBundleTaskProperties.put(key, tbtp);
        }
    }

    @Transient
    public String getPropertyValue(final String key) {
        // Returns null in three cases: there is no map, the key is absent, or the stored value is
        // null. Callers cannot tell these apart.
        if (taskBundleTaskProperties == null) {
            return null;
        }

        TaskBundleTaskProperty taskBundleTaskProperty = taskBundleTaskProperties.get(key);
        if (taskBundleTaskProperty == null) {
            return null;
        }

        return taskBundleTaskProperty.getValue();
    }

    // The same callback serves both update and removal. It copies the bundle's latest author, or
    // its creator if the bundle was never updated.
    @PreRemove
    @PreUpdate
    public void preUpdateTaskBundleTask() {
        // propagate updatedBy
        if (this.taskBundle.getUpdatedBy() != null) {
            this.updatedBy = this.taskBundle.getUpdatedBy();
        } else {
            this.updatedBy = this.taskBundle.getInsertedBy();
        }
    }

    // Any insertedBy set on the task before persisting is overwritten here with the bundle's
    // updatedBy, or with the bundle's insertedBy when updatedBy is null.
    @PrePersist
    public void prePersistTaskBundleTask() {
        // propagate insertedBy
        if (this.taskBundle.getUpdatedBy() != null) {
            this.insertedBy = this.taskBundle.getUpdatedBy();
        } else {
            this.insertedBy = this.taskBundle.getInsertedBy();
        }
    }

    public Long getTaskBundleTaskId() {
        return taskBundleTaskId;
    }

    public void setTaskBundleTaskId(Long taskBundleTaskId) {
        this.taskBundleTaskId = taskBundleTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    public ManagedObject getManagedObject() {
        return managedObject;
    }

    public void setManagedObject(ManagedObject managedObject) {
        this.managedObject = managedObject;
    }

    public TaskBundle getTaskBundle() {
        return taskBundle;
    }

    public void setTaskBundle(TaskBundle taskBundle) {
        this.taskBundle = taskBundle;
    }

    public Map<String, TaskBundleTaskProperty> getTaskBundleTaskProperties() {
        return taskBundleTaskProperties;
    }

    public void setTaskBundleTaskProperties(Map<String, TaskBundleTaskProperty> taskBundleTaskProperties) {
        this.taskBundleTaskProperties = taskBundleTaskProperties;
    }

    // Related objects appear only as their ids, so printing does not walk the eagerly loaded
    // graph. The name goes through a StringUtils helper instead of being printed as stored.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTask [");
        if (null != this.taskBundleTaskId) {
            builder.append("taskBundleTaskId=");
            builder.append(this.taskBundleTaskId);
            builder.append(", ");
        }
        if (null != this.name) {
            builder.append("name=");
            builder.append(StringUtils.obfuscate(this.name));
            builder.append(", ");
        }
        if (null != this.position) {
            builder.append("position=");
            builder.append(this.position);
            builder.append(", ");
        }
        if (null != this.transitionType) {
            builder.append("transitionType=");
            builder.append(this.transitionType);
            builder.append(", ");
        }
        if (null != this.managedObject) {
            builder.append("managedObjectId=");
            builder.append(this.managedObject.getManagedObjectId());
            builder.append(", ");
        }
        if (null != this.taskBundle) {
            builder.append("taskBundleId=");
            builder.append(this.taskBundle.getManagedObjectId());
        }
        builder.append("]");
        return builder.toString();
    }
}
