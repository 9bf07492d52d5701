/*
 * Stores one key and value pair of a transition, keyed by the transition id and the property key
 * together, so a transition holds at most one value per key. MapsId fills the id's transition part
 * from the association when saved, so callers set only the key and the transition, as
 * Transition.setProperty does. Lifecycle callbacks copy the audit user from the owning transition,
 * preferring its updatedBy and falling back to insertedBy.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "transition_property")
public class TransitionProperty extends Base {

  private static final long serialVersionUID = -4399943411851325707L;

  /**
   * Changing the key of a saved property changes its primary key.
   */
  @EmbeddedId   
  private TransitionPropertyPK id;
  
  /**
   * Holds values up to 1048576 characters, and may be null.
   */
  @Column(name = "value", nullable = true, length = 1048576)
  private String value;
  
  // The join column is part of the embedded id, so it is neither inserted nor updated through this field
  @ManyToOne(fetch = FetchType.EAGER, targetEntity = Transition.class)
  @JoinColumn(name = "transitionid", insertable = false, updatable = false)
  @MapsId("transitionId")
  private Transition transition;

  public TransitionPropertyPK getId() {
    return id;
  }

  public void setId(TransitionPropertyPK id) {
    this.id = id;
  }
    
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Returns null while no id has been created.
   */
  public String getPropertyKey() {
    if (id == null) return null;
    return id.getPropertyKey();
  }

  /**
   * Creates the id on first use, keeping any transition id already held in it.
   */
  public void setPropertyKey(String propertyKey) {
    if (id == null) {
      id = new TransitionPropertyPK();
    }
    id.setPropertyKey(propertyKey);
  }

  public Transition getTransition() {
    return transition;
  }

  public void setTransition(Transition transition) {
    this.transition = transition;
  }

  /**
   * Runs before the row is updated or deleted; the transition must be set or this throws a
   * NullPointerException.
   */
  @PreRemove
  @PreUpdate
  public void preUpdateTransitionProperty() {

    if (transition.getUpdatedBy() != null) {
      updatedBy = transition.getUpdatedBy();

    } else {
      updatedBy = transition.getInsertedBy();
    }

  }

  /**
   * Takes the audit user from the transition, so set the transition before saving.
   */
  @PrePersist
  public void prePersistTransitionProperty() {

    if (transition.getUpdatedBy() != null) {
      insertedBy = transition.getUpdatedBy();

    } else {
      insertedBy = transition.getInsertedBy();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("TransitionProperty [");
    if (id != null)
      builder.append("id=").append(id).append(", ");
    if (value != null)
      builder.append("value=").append(value).append(", ");
    if (transition != null)
      builder.append("transitionId=").append(transition.getTransitionId());
    builder.append("]");
    return builder.toString();
  }
	
  
}
