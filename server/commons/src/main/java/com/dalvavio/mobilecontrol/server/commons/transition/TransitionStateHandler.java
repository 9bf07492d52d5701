/*
 * Completes a transition once its status is final. It stamps the execution date and then takes one
 * of two paths. A standalone transition may update the device's self-provisioning state,
 * optionally triggers the compliance check, starts the device's next delayed transition and fires
 * a success or failure event. A task of a task bundle instead aborts the bundle, starts the
 * bundle's next inactive task, or closes the bundle when none is left, and the bundle gets the
 * event. All changes are made through entity setters inside the caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * The class default NOT_SUPPORTED is overridden to MANDATORY on both public methods, so calling
 * them without an active transaction fails. The private helpers are reached by plain self-calls
 * and get no transaction or interceptor handling of their own.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class TransitionStateHandler {

    private static final Logger LOGGER = Logger.getLogger(TransitionStateHandler.class);

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    protected Event<EventData> eventDataEvents;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private TransitionDAO transitionDAO;


    /**
     * handles the transition state of the given transition and updates all necessary fields eg. completition date
     *
     * @param transition the transition whose state has to be handled
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionState(final Transition transition) {
        handleTransitionState(transition, true);
    }

    /**
     * Like {@link #handleTransitionState(Transition)}, but does not check the device compliance afterwards.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionStateWithoutComplianceCheck(final Transition transition) {
        handleTransitionState(transition, false);
    }

    // Non-final statuses are ignored completely, so the execution date is not touched either.
    private void handleTransitionState(final Transition transition, final boolean checkCompliance) {
        if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
            handleFinalState(transition, checkCompliance);
        }
    }

    private void handleFinalState(final Transition transition, final boolean checkCompliance) {
        LOGGER.debug("handleFinalState()");
        // Set before branching, so both standalone transitions and bundle tasks get it. The bundle
        // gets its own date only when it is closed.
        transition.setExecutionDate(new Date());
        if (transition.getAssociatedTaskBundleTask() == null) {
            // we have a single Transition without a TaskBundle
            handleFinalStateNonTaskbundleTransition(transition, checkCompliance);

            // Fired last, after the compliance check and the delayed-transition start. Bundle
            // tasks fire no event of their own.
            pushEvent(transition);
        } else {
            handleFinalStateTransitionPartOfTaskbundle(transition, checkCompliance);
        }
    }

    // Any status other than STATE_RESULT_SUCCESSFUL (100) is reported as a failure event; for
    // example, STATE_COMPLETELY_FAILED (-3) gives false.
    private void pushEvent(Transition transition) {
        if (TransitionState.STATE_RESULT_SUCCESSFUL == transition.getStatus()) {
            eventDataEvents.fire(EventGenerator.generateTransitionEventData(true, transition));
        } else {
            eventDataEvents.fire(EventGenerator.generateTransitionEventData(false, transition));
        }
    }

    // A failed task without the continue flag aborts the whole bundle. A successful task, or a
    // failed one whose flag parses as true, advances the bundle. Any other status leaves the
    // bundle unchanged.
    private void handleFinalStateTransitionPartOfTaskbundle(final Transition transition, final boolean checkCompliance) {
        LOGGER.debug("handleFinalStateTransitionPartOfTaskbundle()");
        final TaskBundleTransition taskBundleTransition = transition.getAssociatedTaskBundleTask().getTaskBundleTransition();
        // Example: for status -3 with CONTINUE_TASKBUNDLE_ON_FAILURE parsed as true, this branch
        // is skipped and the next branch starts the following task as if the task had succeeded.
        if (Integer.valueOf(TransitionState.STATE_COMPLETELY_FAILED).equals(transition.getStatus()) &&
                !BooleanParser.isValueTrue(transition.getPropertyValue(TransitionPropertyKeys.CONTINUE_TASKBUNDLE_ON_FAILURE))) {
            // we have a once failed taskbundle....
            LOGGER.info(taskBundleTransition.getCurrentTask() + " of " + taskBundleTransition + " has failed");
            // The bundle passes through STATE_RESULT_RECEIVED before its final state, with the
            // current task cleared in between; the closing path below uses the same order.
            taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED,
                    0, "system");
            taskBundleTransition.setCurrentTask(null);
            taskBundleTransition.setExecutionDate(new Date());
            taskBundleTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    -10,
                    "system");
            if (checkCompliance) {
                complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
            }
            // A null SSP state stays null, and SELFPROVISIONING_FINISHED is never downgraded to
            // failed.
            if  (taskBundleTransition.getDevice().getSspState() != null && 
                    !SSPState.SELFPROVISIONING_FINISHED.equals(taskBundleTransition.getDevice().getSspState())) {
                taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);
            }
            // Fires the bundle's failure event. As on the success path, the next delayed
            // transition is started afterwards.
            pushEvent(taskBundleTransition);
            TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
        } else if (Integer.valueOf(TransitionState.STATE_RESULT_SUCCESSFUL).equals(transition.getStatus()) ||
                Integer.valueOf(TransitionState.STATE_COMPLETELY_FAILED).equals(transition.getStatus())) {
            // lets see if there is a new Task to start
            List<TaskBundleTransitionTask> tasks = transitionDAO.listTaskBundleTransitionTasksByTransitionId(taskBundleTransition.getTransitionId());
            boolean hasMoreTasks = false;
            // Only the first task, in list order, that is still STATE_NOT_ACTIVE (12) is started:
            // it is scheduled now, set to STATE_NEW (0) and made the current task. Later inactive
            // tasks are left untouched by this call.
            for (TaskBundleTransitionTask task : tasks) {
                if (task.getAssociatedTransition().getStatus().equals(TransitionState.STATE_NOT_ACTIVE)) {
                    LOGGER.debug("starting " + task + " of " + taskBundleTransition);
                    task.getAssociatedTransition().setScheduledDate(new Date());
                    task.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW, 0, "system");
                    taskBundleTransition.setCurrentTask(task);
                    hasMoreTasks = true;
                    break;
                }
            }
            // With no inactive task left, the bundle closes as STATE_RESULT_SUCCESSFUL, even if
            // earlier tasks failed under the continue flag. While tasks remain, no event is fired
            // and no delayed transition is started.
            if (!hasMoreTasks) {
                // no more task means taskbundle is finished...
                LOGGER.debug(taskBundleTransition + " has no more tasks");
                taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED,
                        0, "system");
                taskBundleTransition.setCurrentTask(null);
                taskBundleTransition.setExecutionDate(new Date());
                taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL,
                        0, "system");
                
                // Unlike the failure path, any non-null SSP state, including
                // SELFPROVISIONING_FAILED, becomes SELFPROVISIONING_FINISHED.
                if (taskBundleTransition.getDevice().getSspState() != null) {
                    taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
                }
                if (checkCompliance) {
                    complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
                }
                pushEvent(taskBundleTransition);
                TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
            }
        }
    }

    private void handleFinalStateNonTaskbundleTransition(final Transition transition, final boolean checkCompliance) {
        LOGGER.debug("handleFinalStateNonTaskbundleTransition()");
        // All four conditions must hold: an enroll transition, a Windows phone or desktop OS, a
        // non-null SSP state and the ssp creator. Final statuses other than -3 and 100 keep the
        // SSP state.
        if (TransitionType.enroll.equals(transition.getTransitionType()) && (transition.getDevice().getOs().isWinPhonePlatform() || transition.getDevice().getOs().isWinDesktopPlatform()) &&
                transition.getDevice().getSspState() != null && TransitionCreator.ssp.equals(transition.getTransitionCreator())) {
            if (transition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);
            } else if (transition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {
                transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
            }
        }
        if (checkCompliance) {
            complianceCheckerBean.checkDeviceCompliance(transition.getDevice());
        }

        TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
    }
}
