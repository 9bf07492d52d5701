/*
 * A JPA entity that stores a snapshot of one task inside a task bundle revision: its name,
 * position, transition type, the id of any referenced managed object, and a map of property
 * revisions keyed by property key. The copying constructor fills it from a live TaskBundleTask and
 * adds its properties through setProperty, which also sets each property's back-reference. The
 * parent revision is not set by that constructor, and its join column is not nullable, so it has
 * to be set before the entity is persisted.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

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

/**
 * No two rows may share the same pair of position and id.
 */
@Table(name = "taskbundletaskrevision", uniqueConstraints = @UniqueConstraint(columnNames = { "position", "taskbundletaskrevisionid" }))
@Entity
public class TaskBundleTaskRevision extends Base {

  private static final long serialVersionUID = -940182534720092313L;

  // The database assigns the id on insert, so it is null until the entity is persisted.
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Id
  @Column(name = "taskbundletaskrevisionid")
  private Long taskBundleTaskRevisionId;

  @Column(name = "name")
  @Size(max = 255)
  @NotNull
  private String name;

  @Column(name = "position", nullable = false)
  private Integer position;
  
  @Basic
  @Column(name = "transitiontype", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private TransitionType transitionType;

  // Only the number is kept, not a relation, so the snapshot does not point at the live managed
  // object; it is null for tasks without one.
  @Column(name = "managedobjectid", nullable = true)
  private Long managedObjectId; 
  
  @ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundleRevision.class)
  @JoinColumn(name = "taskbundlerevisionid", nullable = false)
  private TaskBundleRevision taskBundleRevision;

  // Property revisions own the foreign key through mappedBy, which is why setProperty sets their
  // back-reference. With cascade all and orphan removal, removing an entry from this map deletes
  // its row.
  @MapKeyColumn(name = "propertykey")
  @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "taskBundleTaskRevision")
  private Map<String, TaskBundleTaskPropertyRevision> taskBundleTaskProperties;

  /**
   * Initialize an instance.
   */
  public TaskBundleTaskRevision() {
    super();
  }
  
  // Property values are copied one at a time, each recorded with the task's insertedBy as the
  // modifier. A task without a property map leaves this map null.
  public TaskBundleTaskRevision(TaskBundleTask taskBundleTask) {
    this.name = taskBundleTask.getName();
    this.position = taskBundleTask.getPosition();
    this.transitionType = taskBundleTask.getTransitionType();
    // A task with no managed object leaves managedObjectId null.
    if (taskBundleTask.getManagedObject()!=null)
      this.managedObjectId = taskBundleTask.getManagedObject().getManagedObjectId();
    if (taskBundleTask.getTaskBundleTaskProperties() != null) {
      Iterator<Entry<String, TaskBundleTaskProperty>> iterator = taskBundleTask.getTaskBundleTaskProperties().entrySet().iterator();
      while(iterator.hasNext()) {
        Entry<String, TaskBundleTaskProperty> propEntry = iterator.next();
        setProperty(propEntry.getKey(), propEntry.getValue().getValue(), taskBundleTask.getInsertedBy());
      }
    }    
  }
  
  @Transient 
  public void setProperty(String key, String value, String modifier) {
    if (taskBundleTaskProperties == null) {
      taskBundleTaskProperties = new HashMap<>();
    }
    TaskBundleTaskPropertyRevision managedObjectProperty = taskBundleTaskProperties.get(key);
    if (managedObjectProperty != null) {
      managedObjectProperty.setValue(value);
      managedObjectProperty.setUpdatedBy(modifier);
      managedObjectProperty.setUpdateDate(new Date());
    } else {
      managedObjectProperty = new TaskBundleTaskPropertyRevision();
      managedObjectProperty.setTaskBundleTaskRevision(this);
      managedObjectProperty.setValue(value);
      managedObjectProperty.setPropertyKey(key);
      managedObjectProperty.setInsertedBy(modifier);
      taskBundleTaskProperties.put(key, managedObjectProperty);
    }  
  }
  
  @Transient 
  public String getPropertyValue(String key) {
    if (taskBundleTaskProperties == null) {
      return null;
    }
    TaskBundleTaskPropertyRevision managedObjectProperty = taskBundleTaskProperties.get(key);
    if (managedObjectProperty == null) {
      return null;
    }
    return managedObjectProperty.getValue();   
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
    if (taskBundleTaskRevisionId != null) {
      builder.append("taskBundleTaskRevisionId=");
      builder.append(taskBundleTaskRevisionId);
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
    if (managedObjectId != null) {
      builder.append("managedObjectId=");
      builder.append(managedObjectId);
      builder.append(", ");
    }
    if (taskBundleRevision != null) {
      builder.append("taskBundleRevisionId=");
      builder.append(taskBundleRevision.getManagedObjectId());
    }
    builder.append("]");
    return builder.toString();
  }

}
