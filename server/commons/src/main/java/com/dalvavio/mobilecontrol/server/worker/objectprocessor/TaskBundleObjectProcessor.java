/*
 * Advances a task bundle transition by one step. It loads the bundle and counts its non-final
 * tasks, then either marks the bundle successful or starts the first open task. Starting a task
 * resets that task's own transition to new with the current date, records it as the bundle's
 * current task and moves the bundle to in-progress. All changes are made on entities loaded
 * through the inherited em and transitionDAO.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Object processor for a taskbundle transition
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TaskBundleObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(TaskBundleObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transitionForDevice)
    {
        TaskBundleTransition taskbundleTransition = em.find(TaskBundleTransition.class, transitionForDevice.getTransitionId());

        // A count of zero means every task is final, and this also covers a bundle that has no
        // tasks at all.
        if (transitionDAO.countNotFinalTaskBundleTransitionTasksByTransitionId(taskbundleTransition.getTransitionId()) == 0) {
            LOGGER.info(taskbundleTransition + " has no open tasks, set transition to finished");
            taskbundleTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            try {
                TaskBundleTransitionTask taskTransition = transitionDAO.getFirstNotFinalTaskBundleTransitionTaskByTransitionId(transitionForDevice.getTransitionId());

                LOGGER.debug("starting " + taskTransition + " of " + taskbundleTransition);

                // schedule the next open task now, then mark the bundle as processing it
                taskTransition.getAssociatedTransition().setScheduledDate(new Date());
                // The associated transition is given the current date and reset to new before the
                // bundle points at it.
                taskTransition.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW, 0, "system");

                taskbundleTransition.setCurrentTask(taskTransition);

                // The bundle's state changes only after the task is set.
                taskbundleTransition.updateTransitionState(TransitionState.STATE_TASKBUNDLE_INPROGRESS, 0, "system");
            } catch (PersistenceOperationException | ObjectNotFoundException e) {
                // Load failures are logged and swallowed, so the bundle keeps its previous state
                // and the caller sees no exception.
                LOGGER.error("could not handle taskbundle transition, failed to load open task", e);
            }
        }
    }
}
