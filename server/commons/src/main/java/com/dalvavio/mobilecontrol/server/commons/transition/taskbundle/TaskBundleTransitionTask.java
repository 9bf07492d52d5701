package com.dalvavio.mobilecontrol.server.commons.transition.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The TaskBundleTransitionTask class describes the state of processing a single
 * task of a bundle of tasks.
 * 
 */
@Entity
@Table(name = "taskbundletransitiontask")
public class TaskBundleTransitionTask extends Base {

	private static final long serialVersionUID = -4992456576120719391L;

	/**
	 * The key is the owning bundle's id plus the position. A position can therefore appear only
	 * once per bundle.
	 */
	@EmbeddedId
	private TaskBundleTransitionTaskPK id;

	/**
	 * The column is read-only here because it is also part of the embedded key. MapsId fills
	 * taskBundleTransitionId in the key from this association.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = TaskBundleTransition.class)
	@JoinColumn(name = "taskbundletransitionid", insertable = false, updatable = false)
	@MapsId("taskBundleTransitionId")
	private TaskBundleTransition taskBundleTransition;

	/**
	 * Every task needs an associated transition. It is cascaded and removed together with the
	 * task, so one transition must not be shared by two tasks.
	 */
	@OneToOne(optional = false, targetEntity = Transition.class, orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "associatedtransitionid")
	private Transition associatedTransition;

	/**
	 * Set the position of this task within the list of tasks of the task
	 * bundle.
	 * 
	 * @param position
	 *            the position within the ordered list of tasks of the task
	 *            bundle.
	 */
	@Transient
	public void setPosition(Integer position) {
		// The key is created on demand, so the position can be set before the bundle is attached.
		// The bundle part of the key stays unset until MapsId fills it from the association.
		if (id == null) {
			id = new TaskBundleTransitionTaskPK();
		}

		id.setPosition(position);
	}

	/**
	 * Get the position of this task within the list of tasks of the task
	 * bundle.
	 * 
	 * @return the position within the ordered list of tasks of the task
	 *         bundle.
	 */
	@Transient
	public Integer getPosition() {
		// A task without a key yet returns null here instead of failing.
		if (id == null) {
			return null;
		}

		return id.getPosition();
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @return the primary key used to reference the associated task.
	 */
	public TaskBundleTransitionTaskPK getId() {
		return id;
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @param id
	 *            the primary key used to reference the associated task.
	 */
	public void setId(TaskBundleTransitionTaskPK id) {
		this.id = id;
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @return the task bundle transition of the subtask.
	 */
	public TaskBundleTransition getTaskBundleTransition() {
		return taskBundleTransition;
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @param taskBundleTransition
	 *            the task bundle transition of the subtask.
	 */
	public void setTaskBundleTransition(TaskBundleTransition taskBundleTransition) {
		this.taskBundleTransition = taskBundleTransition;
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @return the task transition of the subtask.
	 */
	public Transition getAssociatedTransition() {
		return associatedTransition;
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @param task
	 *            the task transition of the subtask.
	 */
	public void setAssociatedTransition(Transition task) {
		this.associatedTransition = task;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TaskBundleTransitionTask [");
		if (id != null) {
			builder.append("id=");
			builder.append(id);
			builder.append(", ");
		}
		// Only the bundle's id is printed. The bundle's toString prints its current task, so
		// printing the whole bundle here would recurse without end.
		if (taskBundleTransition != null) {
			builder.append("taskBundleTransitionId=");
			builder.append(taskBundleTransition.getTransitionId());
			builder.append(", ");
		}
		if (associatedTransition != null) {
			builder.append("associatedTransitionId=");
			builder.append(associatedTransition.getTransitionId());
		}
		builder.append("]");
		return builder.toString();
	}

}
