/*
 * Stores one status and error code pair of a transition, added by Transition.updateTransitionState
 * each time that state changes. JPA lifecycle callbacks fill the audit fields from the owning
 * transition: on insert insertedBy, on update or removal updatedBy, each taking the transition's
 * updatedBy when set and its insertedBy otherwise.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "transitionhistory")
public class TransitionHistory extends Base {

  private static final long serialVersionUID = -4066317627397749754L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "transitionhistoryid")
  private Long transitionHistoryId;

  @Column(name = "status")
  private Integer status;

  @Column(name = "errorcode")
  private Integer errorCode;

  /**
   * Fixed after insert, so an entry always stays with the transition that created it.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "transitionid", updatable = false)
  private Transition transition;

  public Long getTransitionHistoryId() {
    return transitionHistoryId;
  }

  public void setTransitionHistoryId(Long transitionHistoryId) {
    this.transitionHistoryId = transitionHistoryId;
  }

  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public Integer getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(Integer errorCode) {
    this.errorCode = errorCode;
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
  public void preUpdateTransitionHistory() {

    if (transition.getUpdatedBy() != null) {
      updatedBy = transition.getUpdatedBy();

    } else {
      updatedBy = transition.getInsertedBy();
    }

  }

  /**
   * Overwrites any insertedBy set earlier. In updateTransitionState this is the modifier, since
   * that method sets the transition's updatedBy first.
   */
  @PrePersist
  public void prePersistTransitionHistory() {

    if (transition.getUpdatedBy() != null) {
      insertedBy = transition.getUpdatedBy();

    } else {
      insertedBy = transition.getInsertedBy();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("TransitionHistory [");
    if (transitionHistoryId != null)
      builder.append("transitionHistoryId=").append(transitionHistoryId).append(", ");
    if (status != null)
      builder.append("status=").append(status).append(", ");
    if (errorCode != null)
      builder.append("errorCode=").append(errorCode).append(", ");
    if (transition != null)
      builder.append("transition=").append(transition);
    builder.append("]");
    return builder.toString();
  }
	
  
}
