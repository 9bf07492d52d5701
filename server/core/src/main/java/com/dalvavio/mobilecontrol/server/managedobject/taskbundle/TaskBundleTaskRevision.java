/*
 * A JPA entity that keeps a snapshot of one task of a task bundle as a revision row, tied to an
 * owning TaskBundleRevision and holding its properties as a keyed map of
 * TaskBundleTaskPropertyRevision children. The copying constructor takes name, position,
 * transition type and only the id of the managed object from a live TaskBundleTask. It then passes
 * each property through setProperty, which creates the map on first use and either updates an
 * existing child or adds a new one linked back to this revision. getPropertyValue reads values
 * back. Children are saved and deleted together with this row.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.jpa.Base;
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
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "taskbundletaskrevision", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "position", "taskbundletaskrevisionid" }) })
public class TaskBundleTaskRevision extends Base {

    private static final long serialVersionUID = -940182534720092313L;

    // Filled in by the database identity column, so it stays null until the row is inserted, and
    // toString leaves it out until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "taskbundletaskrevisionid")
    private Long taskBundleTaskRevisionId;

    @Column(name = "name")
    @Size(max = 255)
    @NotNull
    private String name;

    // Required by the database, but no validation annotation checks it before the insert is sent.
    @Column(name = "position", nullable = false)
    private Integer position;

    // Stored as the constant's name, so renaming a TransitionType constant makes existing rows
    // unreadable.
    @Basic
    @Column(name = "transitiontype", nullable = false)
    @Enumerated(EnumType.STRING)
    private TransitionType transitionType;

    // A plain id column, not a relation: deleting the managed object does not touch it, and it
    // stays null when the task had no managed object.
    @Column(name = "managedobjectid", nullable = true)
    private Long managedObjectId;

    // The join column is not nullable and the copying constructor does not set it, so callers must
    // call setTaskBundleRevision before the row is persisted.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundleRevision.class)
    @JoinColumn(name = "taskbundlerevisionid", nullable = false)
    private TaskBundleRevision taskBundleRevision;

    // The child's taskBundleTaskRevision field owns the foreign key, and the map key is read from
    // the child's propertykey column. With orphanRemoval, removing an entry from the map deletes
    // that child row.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleTaskRevision")
    @MapKeyColumn(name = "propertykey")
    private Map<String, TaskBundleTaskPropertyRevision> taskBundleTaskProperties;

    public TaskBundleTaskRevision() {
    }

    // Every copied property is stamped with the source task's insertedBy as its creator, not the
    // user making the revision.
    public TaskBundleTaskRevision(TaskBundleTask task) {
        this.name = task.getName();
        this.position = task.getPosition();
        this.transitionType = task.getTransitionType();
        if (task.getManagedObject() != null) {
            this.managedObjectId = task.getManagedObject().getManagedObjectId();
        }
        if (task.getTaskBundleTaskProperties() != null) {
            for (Map.Entry<String, TaskBundleTaskProperty> propEntry : task.getTaskBundleTaskProperties().entrySet()) {
                // This revision starts with no map, so every key takes the insert branch of
                // setProperty, and each child gets its back-reference.
                setProperty(propEntry.getKey(), propEntry.getValue().getValue(), task.getInsertedBy());
            }
        }
    }

    @Transient
    public void setProperty(String propKey, String propValue, String modifier) {

        // The map is created on first write, because instances made by the no-argument constructor
        // start with it null.
        if (this.taskBundleTaskProperties == null) {
            this.taskBundleTaskProperties = new HashMap<String, TaskBundleTaskPropertyRevision>();
        }

        TaskBundleTaskPropertyRevision prop = this.taskBundleTaskProperties.get(propKey);
        // For an existing key, the value and update stamp are replaced and insertedBy is kept.
        // Example: setProperty("a","1","u") then setProperty("a","2","v") leaves one child with
        // value "2", insertedBy "u" and updatedBy "v".
        if (prop != null) {
            prop.setValue(propValue);
            prop.setUpdatedBy(modifier);
            prop.setUpdateDate(new Date());
        } else {
            prop = new TaskBundleTaskPropertyRevision();
            // The back-reference must be set, because the child side writes the foreign key.
            // Without it the join column would be empty.
            prop.setTaskBundleTaskRevision(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setInsertedBy(modifier);
            this.taskBundleTaskProperties.put(propKey, prop);
        }
    }

    @Transient
    public String getPropertyValue(String propKey) {

        if (this.taskBundleTaskProperties == null) {
            return null;
        }

        TaskBundleTaskPropertyRevision prop = this.taskBundleTaskProperties.get(propKey);

        if (prop == null) {
            return null;
        }

        return prop.getValue();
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

    public TaskBundleRevision getTaskBundleRevision() {
        return taskBundleRevision;
    }

    public void setTaskBundleRevision(TaskBundleRevision taskBundleRevision) {
        this.taskBundleRevision = taskBundleRevision;
    }

    public Map<String, TaskBundleTaskPropertyRevision> getTaskBundleTaskProperties() {
        return taskBundleTaskProperties;
    }

    // Entries in a map passed here must already point back to this revision, since the child side
    // owns the foreign key.
    public void setTaskBundleTaskProperties(Map<String, TaskBundleTaskPropertyRevision> taskBundleTaskProperties) {
        this.taskBundleTaskProperties = taskBundleTaskProperties;
    }

    public Long getTaskBundleTaskRevisionId() {
        return taskBundleTaskRevisionId;
    }

    public void setTaskBundleTaskRevisionId(Long taskBundleTaskRevisionId) {
        this.taskBundleTaskRevisionId = taskBundleTaskRevisionId;
    }

    public Long getManagedObjectId() {
        return managedObjectId;
    }

    public void setManagedObjectId(Long managedObjectId) {
        this.managedObjectId = managedObjectId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTask [");
        if (this.taskBundleTaskRevisionId != null) {
            builder.append("taskBundleTaskRevisionId=");
            builder.append(this.taskBundleTaskRevisionId);
            builder.append(", ");
        }
        if (this.name != null) {
            builder.append("name=");
            builder.append(this.name);
            builder.append(", ");
        }
        if (this.position != null) {
            builder.append("position=");
            builder.append(this.position);
            builder.append(", ");
        }
        if (this.transitionType != null) {
            builder.append("transitionType=");
            builder.append(this.transitionType);
            builder.append(", ");
        }
        if (this.managedObjectId != null) {
            builder.append("managedObjectId=");
            builder.append(this.managedObjectId);
            builder.append(", ");
        }
        if (this.taskBundleRevision != null) {
            builder.append("taskBundleRevisionId=");
            builder.append(this.taskBundleRevision.getManagedObjectId());
        }
        builder.append("]");
        return builder.toString();
    }

}
