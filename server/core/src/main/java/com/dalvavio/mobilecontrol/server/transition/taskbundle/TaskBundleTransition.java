package com.dalvavio.mobilecontrol.server.transition.taskbundle;

import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The TaskBundleTransition class describes the state of processing a bundle of
 * tasks that are contained in the system.
 * 
 */
@Entity
@Table(name = "taskbundletransition")
public class TaskBundleTransition extends Transition {

	private static final long serialVersionUID = 2343522387937937247L;

	/**
	 * The current task is found by the pair of bundle id and position in currenttaskbundleid and
	 * currenttaskposition. It may be null. Cascade ALL means persisting or removing the bundle
	 * does the same to that task.
	 */
	@OneToOne(optional = true, cascade = CascadeType.ALL, targetEntity = TaskBundleTransitionTask.class)
	@JoinColumns(value = { @JoinColumn(name = "currenttaskbundleid", referencedColumnName = "taskbundletransitionid"),
			@JoinColumn(name = "currenttaskposition", referencedColumnName = "position") })
	private TaskBundleTransitionTask currentTask;

	/**
	 * This is the inverse side: the task's taskBundleTransition field owns the link. With
	 * orphanRemoval, a task dropped from this list is deleted on flush. The position order applies
	 * on load only; tasks added in memory keep insertion order.
	 */
	@OneToMany(mappedBy = "taskBundleTransition", fetch = FetchType.LAZY, orphanRemoval = true,
			cascade = CascadeType.ALL, targetEntity = TaskBundleTransitionTask.class)
	@OrderBy("position ASC")
	private List<TaskBundleTransitionTask> tasks;

	public TaskBundleTransition() {
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @return the currently managed tasks of this bundle.
	 */
	public List<TaskBundleTransitionTask> getTasks() {
		return tasks;
	}

	/**
	 * Adds the given task to the internal list of tasks and sets this bundle
	 * as the task's back reference.
	 * 
	 * @param position
	 *            the position of the task within the bundle.
	 * @param task
	 *            the task to be handled.
	 */
	@Transient
	public void addTaskBundleTask(Integer position, TaskBundleTransitionTask task) {
		// The list is created on first use, so a bundle made with the no-arg constructor can take
		// tasks.
		if (tasks == null) {
			tasks = new ArrayList<TaskBundleTransitionTask>();
		}

		task.setPosition(position);
		// add to back reference
		task.setTaskBundleTransition(this);
		// add task to list
		tasks.add(task);
	}

	/**
	 * This method is not used by persistence.
	 * 
	 * @param tasks
	 *            the set of tasks to be contained in this bundle.
	 */
	public void setTasks(List<TaskBundleTransitionTask> tasks) {
		this.tasks = tasks;
	}

	/**
	 * @return the task that is currently executed.
	 */
	public TaskBundleTransitionTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * @param currentTask
	 *            the task that is currently executed.
	 */
	public void setCurrentTask(TaskBundleTransitionTask currentTask) {
		this.currentTask = currentTask;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TaskBundleTransition [");
		builder.append(super.toString());
		// The current task is optional, so it is printed only when set.
		if (currentTask != null) {
			builder.append("currentTask=");
			builder.append(currentTask);
		}
		builder.append("]");
		return builder.toString();
	}

}
