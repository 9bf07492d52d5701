package com.dalvavio.mobilecontrol.server.commons.transition;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a transition property: the owning transition's id and the property key, so a transition
 * holds at most one value per key. The transition id is filled from the association (MapsId).
 */
@Embeddable
public class TransitionPropertyPK implements Serializable {

  private static final long serialVersionUID = 1L;

  @Column(name = "transitionid")
  private Long transitionId;

  @Column(name = "propertykey")
  private String propertyKey;

  public Long getTransitionId() {
    return transitionId;
  }

  public void setTransitionId(Long transitionId) {
    this.transitionId = transitionId;
  }

  public String getPropertyKey() {
    return propertyKey;
  }

  public void setPropertyKey(String propertyKey) {
    this.propertyKey = propertyKey;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TransitionPropertyPK)) {
      return false;
    }
    TransitionPropertyPK other = (TransitionPropertyPK) obj;
    return Objects.equals(transitionId, other.transitionId) && Objects.equals(propertyKey, other.propertyKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(transitionId, propertyKey);
  }

  @Override
  public String toString() {
    return "TransitionPropertyPK [transitionId=" + transitionId + ", propertyKey=" + propertyKey + "]";
  }
}
