/*
 * Starts a scheduled task bundle transition, using the em and logger it inherits from
 * ObjectProcessor. It loads the bundle stored under the incoming transition's id, then either
 * marks the bundle successful at once when it has no tasks, or schedules the first task's
 * transition for now, records that task as current and moves the bundle to
 * STATE_TASKBUNDLE_INPROGRESS. The method needs a caller's transaction because of its MANDATORY
 * attribute.
 */
package com.dalvavio.mobilecontrol.server.core.taskbundle;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * triggers task bundle transitions
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TaskBundleObjectProcessor extends ObjectProcessor {

    /**
     * serialization id
     */
    private static final long serialVersionUID = -621599382116094337L;

    /**
     * handles transition type specific part of transition
     *
     * @param transition transition to handle
     */
    @Override
    @SuppressWarnings("PMD.LawOfDemeter")
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(final Transition transition) {

        // The incoming transition's id must belong to a stored TaskBundleTransition, since the
        // bundle is looked up by that same id.
        final TaskBundleTransition taskBundleTransition = em.find(TaskBundleTransition.class,
                transition.getTransitionId());

        // start first task or set task bundle transition to finished if no tasks are defined
        if (taskBundleTransition.getTasks().isEmpty()) {
            // With an empty task list nothing is scheduled, and the bundle ends with code 0.
            logger.info(taskBundleTransition + " has no tasks, set transition to finished");
            taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        } else {

            // Tasks run in list order, so index 0 is the first task.
            final TaskBundleTransitionTask task = taskBundleTransition.getTasks().get(0);

            logger.debug("starting " + task + " of " + taskBundleTransition);
            // Setting the scheduled date to now makes the sub-transition due immediately before it
            // is set to STATE_NEW.
            task.getAssociatedTransition().setScheduledDate(new Date());
            task.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW, 0, "system");
            // TaskBundleTransitionStateHandler later decides what happens next from this current
            // task's status.
            taskBundleTransition.setCurrentTask(task);

            taskBundleTransition.updateTransitionState(TransitionState.STATE_TASKBUNDLE_INPROGRESS, 0, "system");
        }
    }
}
