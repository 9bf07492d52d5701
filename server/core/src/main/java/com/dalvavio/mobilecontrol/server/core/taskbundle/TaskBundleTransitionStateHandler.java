/*
 * Advances a task bundle whenever one of its sub-transitions changes state, inside the caller's
 * transaction. Transitions with no bundle task are ignored. If the bundle has no current task, its
 * first task is started. If the current task's transition has status -3, the whole bundle fails.
 * If it has status 100, the next task still in STATE_NOT_ACTIVE is started, or the bundle succeeds
 * when no such task is left. Both end paths pass through STATE_RESULT_RECEIVED, clear the current
 * task, stamp the execution date and recheck the device's compliance. Any other status leaves the
 * bundle unchanged.
 */
package com.dalvavio.mobilecontrol.server.core.taskbundle;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * handler for task bundle transition
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class TaskBundleTransitionStateHandler {

    /**
     * Logger
     */
    @Inject
    private Logger logger;

    /**
     * bean for device compliance verification
     */
    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    /**
     * handle state of task bundle transition, if state has changed.
     *
     * @param changedTransition transition with status change
     */
    @SuppressWarnings({"PMD.ConsecutiveAppendsShouldReuse", "PMD.LawOfDemeter"})
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTaskBundleTransitionState(final Transition changedTransition) {

        // only transitions belonging to a task bundle are handled
        if (changedTransition.getAssociatedTaskBundleTask() == null) {
            // Only sub-transitions that belong to a bundle task move a bundle forward.
            return;
        }

        // The branches below test the bundle's current task, not changedTransition itself, so a
        // change on any task of the bundle re-evaluates the current one.
        final TaskBundleTransition taskBundleTransition = changedTransition.getAssociatedTaskBundleTask()
                .getTaskBundleTransition();
        // With no current task, the first listed task is scheduled for now and set to STATE_NEW,
        // the same start step that TaskBundleObjectProcessor takes.
        if (taskBundleTransition.getCurrentTask() == null) {
            // start first task of task bundle
            final TaskBundleTransitionTask task = taskBundleTransition.getTasks().get(0);

            logger.debug("starting " + task + " of " + taskBundleTransition);
            task.getAssociatedTransition().setScheduledDate(new Date());
            task.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW, 0, "system");
            taskBundleTransition.setCurrentTask(task);

        } else if (Integer.valueOf(-3).equals(
                taskBundleTransition.getCurrentTask().getAssociatedTransition().getStatus())) {
            // handle cancelled sub transition. end parent task bundle transition as well

            logger.info(taskBundleTransition.getCurrentTask() + " of " + taskBundleTransition + " has failed");

            // intermediate state before the final one
            taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

            // The current task is cleared and the execution date is stamped between the
            // intermediate state and the final failed state, which carries code -10.
            taskBundleTransition.setCurrentTask(null);
            taskBundleTransition.setExecutionDate(new Date());
            taskBundleTransition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -10, "system");
            // trigger compliance recheck
            complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());

        } else if (Integer.valueOf(100).equals(
                taskBundleTransition.getCurrentTask().getAssociatedTransition().getStatus())) {

            // The flag records whether the loop found a task to start, and so whether the bundle
            // can finish.
            boolean existsMoreTasks = false;
            for (final TaskBundleTransitionTask task : taskBundleTransition.getTasks()) {

                // The first task in list order whose transition is still STATE_NOT_ACTIVE becomes
                // the next one. For example, with A at 100 and B and C not active, B starts and C
                // waits for a later call.
                if (task.getAssociatedTransition().getStatus().equals(TransitionState.STATE_NOT_ACTIVE)) {
                    // start next task
                    logger.debug("starting " + task + " of " + taskBundleTransition);
                    task.getAssociatedTransition().setScheduledDate(new Date());
                    task.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW,
                            0, "system");
                    taskBundleTransition.setCurrentTask(task);
                    existsMoreTasks = true;
                    // The break ensures that at most one task starts for each state change.
                    break;
                }

            }

            // No task is left in STATE_NOT_ACTIVE, so the bundle finishes.
            if (!existsMoreTasks) {

                // no further task pending for this bundle. set transition state to finished
                logger.debug(taskBundleTransition + " has no more tasks");
                // intermediate state before the final one
                taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED,
                        0, "system");

                taskBundleTransition.setCurrentTask(null);
                taskBundleTransition.setExecutionDate(new Date());
                // The success path mirrors the failure path: code 0 as the final state, followed
                // by a compliance check for the bundle's device.
                taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL,
                        0, "system");
                // trigger device compliance recheck
                complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
            }
        }
    }
}
