/*
 * Persists a frozen copy of one task inside a task bundle revision, holding its name, position,
 * transition type, the managed object id it points to, and a map of key/value property revisions.
 * The copy constructor reads a live TaskBundleTask and routes each of its properties through
 * setProperty, which either updates an existing TaskBundleTaskPropertyRevision or creates one
 * linked back to this row. The owning TaskBundleRevision is not set by that constructor, so
 * callers must call setTaskBundleRevision before persisting, since the join column is not
 * nullable. The named queries do bulk cleanup keyed by customer or by revision id.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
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
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "taskbundletaskrevision", uniqueConstraints = @UniqueConstraint(columnNames = {"position", "taskbundletaskrevisionid"}))
@NamedQueries({
        @NamedQuery(name = TaskBundleTaskRevision.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM TaskBundleTaskRevision tbtr WHERE tbtr.taskBundleRevision.managedObjectRevisionId IN("
                + "SELECT tbr.managedObjectRevisionId FROM TaskBundleRevision tbr WHERE tbr.customer.customerId=:customerId)"),
        @NamedQuery(name = TaskBundleTaskRevision.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM TaskBundleTaskRevision tbtr WHERE tbtr.taskBundleRevision.managedObjectRevisionId IN("
                + "SELECT tbr.managedObjectRevisionId FROM TaskBundleRevision tbr WHERE tbr.customer.customerId IN :customerIdList)"),
        @NamedQuery(name = TaskBundleTaskRevision.NQ_DELETE_UNUSED_TASKBUNDLEREVISIONS, query = "DELETE FROM TaskBundleTaskRevision tbtrRelToDelete "
                + "WHERE tbtrRelToDelete.taskBundleRevision.managedObjectRevisionId IN (SELECT revToDelete.managedObjectRevisionId FROM ManagedObjectRevision revToDelete "
                + "WHERE revToDelete.revision <> (SELECT MAX(revMax.revision) FROM ManagedObjectRevision revMax WHERE revMax.managedObjectId=revToDelete.managedObjectId) "
                + "AND NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) "
                + "AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) "
                + "AND revToDelete.managedObjectId IN (SELECT mo.managedObjectId FROM ManagedObject mo) "
                + "OR NOT EXISTS (SELECT t.managedObjectRevision.managedObjectRevisionId FROM Transition t WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId) "
                + "AND NOT EXISTS (SELECT aao.active.managedObjectRevisionId FROM ActiveAssignedObject aao WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId) "
                + "AND (revToDelete.managedObjectId NOT IN (SELECT mo.managedObjectId FROM ManagedObject mo) "
                + "   OR revToDelete.managedObjectId IS NULL)"
                + ")"),
        @NamedQuery(name = TaskBundleTaskRevision.NQ_DELETE_TASKBUNDLEREVISIONS_BY_REVISIONIDS, query = "DELETE FROM TaskBundleTaskRevision tbtrRelToDelete "
                + "WHERE tbtrRelToDelete.taskBundleRevision.managedObjectRevisionId IN :param1")
})
public class TaskBundleTaskRevision extends Base {

    private static final long serialVersionUID = -940182534720092313L;

    // Both customer queries delete task rows whose parent bundle revision belongs to the given
    // customer id, or to any id in the list. Being bulk JPQL deletes, they bypass the cascade and
    // orphan removal declared on taskBundleTaskProperties.
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "TaskBundleTaskRevision.DeleteByCustomerId";
    // Deletes task rows whose bundle revision is referenced by no Transition and no
    // ActiveAssignedObject. It also needs one of two cases: the revision is not the highest
    // revision of its managed object and that object still exists, or its managed object id is
    // null or no longer in ManagedObject.
    public static final String NQ_DELETE_UNUSED_TASKBUNDLEREVISIONS = "TaskBundleTaskRevision.delete_unused_taskbundlerevisions";
    // Expects param1 to be a collection of bundle revision ids; every task row under any of them
    // is removed.
    public static final String NQ_DELETE_TASKBUNDLEREVISIONS_BY_REVISIONIDS = "TaskBundleTaskRevision.delete_taskbundlerevisions_by_revisionids";
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "TaskBundleTaskRevision.DeleteByCustomerIdList";

    // Identity generation means the id stays null until the row is inserted, so toString omits it
    // before persist.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "taskbundletaskrevisionid")
    private Long taskBundleTaskRevisionId;

    @Column(name = "name")
    @Size(max = 255)
    @NotNull
    private String name;

    // Order of this task within its bundle revision; it is copied unchanged from the source task.
    @Column(name = "position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "transitiontype", nullable = false)
    @Enumerated(EnumType.STRING)
    private TransitionType transitionType;

    // Only the id is stored, not a mapped relation, so a task revision can outlive the managed
    // object and is null when the source task had none.
    @Column(name = "managedobjectid", nullable = true)
    private Long managedObjectId;

    // Mandatory owning side of the link to the bundle revision, loaded eagerly whenever a task
    // revision is read.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundleRevision.class)
    @JoinColumn(name = "taskbundlerevisionid", nullable = false)
    private TaskBundleRevision taskBundleRevision;

    // Keyed by the propertykey column of each property revision. The property revision owns the
    // foreign key, so each entry must point back to this object. Removing an entry from the map
    // deletes its row, and any JPA operation on this entity cascades to the entries.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleTaskRevision")
    @MapKeyColumn(name = "propertykey")
    private Map<String, TaskBundleTaskPropertyRevision> taskBundleTaskProperties;

    public TaskBundleTaskRevision() {
    }

    // Copies scalar fields and rebuilds properties by value, using the task's insertedBy as
    // modifier. For example, a task with properties {a=1, b=2} yields two new property revisions,
    // each inserted by that user.
    public TaskBundleTaskRevision(TaskBundleTask task) {
        this.name = task.getName();
        this.position = task.getPosition();
        this.transitionType = task.getTransitionType();
        if (task.getManagedObject() != null)
            this.managedObjectId = task.getManagedObject().getManagedObjectId();
        if (task.getTaskBundleTaskProperties() != null) {
            for (Map.Entry<String, TaskBundleTaskProperty> propEntry : task.getTaskBundleTaskProperties().entrySet()) {
                this.setProperty(propEntry.getKey(), propEntry.getValue().getValue(), task.getInsertedBy());
            }
        }
    }

    @Transient
    public void setProperty(String propKey, String propValue, String modifier) {
        // Validation runs before the map is touched, so a rejected key or value leaves the
        // existing properties unchanged.
        PropertyValidator.validate(null, propKey, propValue);
        // The map is created on first use because the no-arg constructor leaves it null.
        if (this.taskBundleTaskProperties == null)
            this.taskBundleTaskProperties = new HashMap<>();
        TaskBundleTaskPropertyRevision prop = this.taskBundleTaskProperties.get(propKey);
        // An existing key is overwritten in place, keeping its row and original inserter and
        // stamping the modifier and the current time as the update.
        if (prop != null) {
            prop.setValue(propValue);
            prop.setUpdatedBy(modifier);
            prop.setUpdateDate(new Date());
        } else {
            prop = new TaskBundleTaskPropertyRevision();
            // The back-reference fills the mappedBy side; without it the new property revision
            // would have no owning task revision when persisted.
            prop.setTaskBundleTaskRevision(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setInsertedBy(modifier);
            this.taskBundleTaskProperties.put(propKey, prop);
        }
    }

    @Transient
    public String getPropertyValue(String propKey) {
        // Returns null for a missing map, a missing key or a stored null value alike, so callers
        // cannot tell these cases apart.
        if (this.taskBundleTaskProperties == null) return null;
        TaskBundleTaskPropertyRevision prop = this.taskBundleTaskProperties.get(propKey);
        if (prop == null)
            return null;
        return prop.getValue();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return this.position;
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
        return this.taskBundleRevision;
    }

    public void setTaskBundleRevision(TaskBundleRevision taskBundleRevision) {
        this.taskBundleRevision = taskBundleRevision;
    }

    public Map<String, TaskBundleTaskPropertyRevision> getTaskBundleTaskProperties() {
        return taskBundleTaskProperties;
    }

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
        // Appends each field only when it is non-null, followed by ", ". With id 5 and position 2
        // only, the result is "TaskBundleTaskRevision [taskBundleTaskRevisionId=5, position=2, ]".
        StringBuilder builder = new StringBuilder();
        builder.append("TaskBundleTaskRevision [");
        if (taskBundleTaskRevisionId != null) {
            builder.append("taskBundleTaskRevisionId=");
            builder.append(taskBundleTaskRevisionId);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            // The name goes through a StringUtils helper instead of being appended raw like the
            // other fields.
            builder.append(StringUtils.obfuscate(name));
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
        if (managedObjectId != null) {
            builder.append("managedObjectId=");
            builder.append(managedObjectId);
            builder.append(", ");
        }
        // The value printed here comes from the parent revision's getManagedObjectId.
        if (taskBundleRevision != null) {
            builder.append("taskBundleRevisionId=");
            builder.append(taskBundleRevision.getManagedObjectId());
        }
        builder.append("]");
        return builder.toString();
    }
}
