/*
 * Serves as the composite primary key of a bundle task, made of the owning bundle's transition id
 * plus the task's position. Both equals and hashCode are built from exactly these two fields, so
 * two separate instances with the same values count as the same key, which JPA needs for embedded
 * ids.
 */
package com.dalvavio.mobilecontrol.server.commons.transition.taskbundle;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a task within a task bundle: the bundle's transition id and the task's position.
 */
@Embeddable
public class TaskBundleTransitionTaskPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "taskbundletransitionid")
	private Long taskBundleTransitionId;

	@Column(name = "position")
	private Integer position;

	public Long getTaskBundleTransitionId() {
		return taskBundleTransitionId;
	}

	public void setTaskBundleTransitionId(Long taskBundleTransitionId) {
		this.taskBundleTransitionId = taskBundleTransitionId;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TaskBundleTransitionTaskPK)) {
			return false;
		}
		TaskBundleTransitionTaskPK other = (TaskBundleTransitionTaskPK) obj;
		// Objects.equals treats two nulls as equal, so two keys with no bundle id yet and position
		// 2 match each other.
		return Objects.equals(taskBundleTransitionId, other.taskBundleTransitionId) && Objects.equals(position, other.position);
	}

	@Override
	public int hashCode() {
		return Objects.hash(taskBundleTransitionId, position);
	}

	@Override
	public String toString() {
		return "TaskBundleTransitionTaskPK [taskBundleTransitionId=" + taskBundleTransitionId + ", position=" + position + "]";
	}
}
