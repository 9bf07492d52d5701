/*
 * JPA entity for one task of a bundle, stored in the taskbundletask table. It holds a name, a
 * position in the bundle, a transition type, an optional linked ManagedObject and a map of string
 * properties by key. The owning TaskBundle must be set before the task is inserted, updated or
 * removed, because each lifecycle callback reads the bundle's audit names to stamp this row.
 * setProperty edits an existing entry or creates one tied back to this task, and getPropertyValue
 * reads values.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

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
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(
        name = "taskbundletask"
)
public class TaskBundleTask extends Base {

    private static final long serialVersionUID = 4515886894289675843L;

    /**
     * The database assigns the ID on insert, so it is null for a task not yet flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "taskbundletaskid")
    private Long taskBundleTaskId;

    @Column(name = "name")
    @Size(max = 255)
    @NotNull
    private String name;

    @Column(name = "position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "transitiontype", nullable = false)
    @Enumerated(EnumType.STRING)
    private TransitionType transitionType;

    /**
     * May be null: the relation is optional and the join column nullable.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = ManagedObject.class, optional = true)
    @JoinColumn(name = "managedobjectid", nullable = true)
    private ManagedObject managedObject;

    /**
     * Owning side of TaskBundle.taskBundleTasks. It is required by the non-null join column and by
     * the callbacks below.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundle.class)
    @JoinColumn(name = "taskbundleid", nullable = false)
    private TaskBundle taskBundle;

    /**
     * Keyed by each property's propertykey column. Cascade saves new entries with the task, and
     * removing a key deletes that property row through orphanRemoval.
     */
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleTask")
    @MapKeyColumn(name = "propertykey")
    private Map<String, TaskBundleTaskProperty> taskBundleTaskProperties;

    /**
     * Updates an existing property or adds a new one for the given key.
     */
    @Transient
    public void setProperty(final String propKey, final String propValue, final String modifier) {
        if (taskBundleTaskProperties == null) {
            taskBundleTaskProperties = new HashMap<String, TaskBundleTaskProperty>();
        }

        TaskBundleTaskProperty prop = taskBundleTaskProperties.get(propKey);

        // An existing entry changes only its value and update audit fields; insertedBy stays as it
        // was.
        if (prop != null) {
            prop.setValue(propValue);
            prop.setUpdatedBy(modifier);
            prop.setUpdateDate(new Date());
        } else {
            // A new entry gets the key both as map key and as its own propertyKey, so the two
            // agree. Only the insert audit field is filled.
            prop = new TaskBundleTaskProperty();
            prop.setTaskBundleTask(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setInsertedBy(modifier);
            taskBundleTaskProperties.put(propKey, prop);
        }
    }

    @Transient
    public String getPropertyValue(final String propKey) {
        // Returns null alike for a missing map, a missing key or a stored null value, so callers
        // cannot tell these cases apart.
        if (taskBundleTaskProperties == null) {
            return null;
        }

        TaskBundleTaskProperty prop = taskBundleTaskProperties.get(propKey);

        if (prop == null) {
            return null;
        }

        return prop.getValue();
    }

    /**
     * Runs before update and before removal. It uses the bundle's updatedBy, or insertedBy when
     * the bundle has never been updated.
     */
    @PreRemove
    @PreUpdate
    public void preUpdateTaskBundleTask() {
        if (taskBundle.getUpdatedBy() != null) {
            updatedBy = taskBundle.getUpdatedBy();
        } else {
            updatedBy = taskBundle.getInsertedBy();
        }
    }

    /**
     * Same rule for inserts. A bundle inserted by user a and never updated gives the task
     * insertedBy a; once the bundle has updatedBy b, a newly inserted task gets b.
     */
    @PrePersist
    public void prePersistTaskBundleTask() {
        if (taskBundle.getUpdatedBy() != null) {
            insertedBy = taskBundle.getUpdatedBy();
        } else {
            insertedBy = taskBundle.getInsertedBy();
        }
    }

    public Long getTaskBundleTaskId() {
        return taskBundleTaskId;
    }

    public void setTaskBundleTaskId(final Long taskBundleTaskId) {
        this.taskBundleTaskId = taskBundleTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(final TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    public ManagedObject getManagedObject() {
        return managedObject;
    }

    public void setManagedObject(final ManagedObject managedObject) {
        this.managedObject = managedObject;
    }

    public TaskBundle getTaskBundle() {
        return taskBundle;
    }

    public void setTaskBundle(final TaskBundle taskBundle) {
        this.taskBundle = taskBundle;
    }

    public Map<String, TaskBundleTaskProperty> getTaskBundleTaskProperties() {
        return taskBundleTaskProperties;
    }

    public void setTaskBundleTaskProperties(final Map<String, TaskBundleTaskProperty> taskBundleTaskProperties) {
        this.taskBundleTaskProperties = taskBundleTaskProperties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTask [");

        if (taskBundleTaskId != null) {
            builder.append("taskBundleTaskId=");
            builder.append(taskBundleTaskId);
            builder.append(", ");
        }

        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }

        if (position != null) {
            builder.append("position=");
            builder.append(position);
            builder.append(", ");
        }

        if (transitionType != null) {
            builder.append("transitionType=");
            builder.append(transitionType);
            builder.append(", ");
        }

        // Prints only the IDs of the linked object and the bundle, not the objects; properties are
        // left out.
        if (managedObject != null) {
            builder.append("managedObjectId=");
            builder.append(managedObject.getManagedObjectId());
            builder.append(", ");
        }

        if (taskBundle != null) {
            builder.append("taskBundleId=");
            builder.append(taskBundle.getManagedObjectId());
        }

        builder.append("]");
        return builder.toString();
    }

}
