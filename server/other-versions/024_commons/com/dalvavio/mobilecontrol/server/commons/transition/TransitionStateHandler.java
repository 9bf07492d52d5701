/*
 * Reacts to a transition reaching one of the states in TransitionUtils.FINAL_TRANSITON_STATES,
 * inside the caller's transaction. Both public entry points filter on that set and call
 * handleFinalState; they differ only in whether the device compliance check runs. A standalone
 * transition updates the device's self-provisioning state, optionally checks compliance, calls
 * startNextDelayedTransition for its device and fires an event for itself. A transition that is a
 * task of a bundle instead fails, advances or completes that bundle, and any event fired is for
 * the bundle.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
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
 * The class default is NOT_SUPPORTED, so only the MANDATORY methods below join the caller's
 * transaction, and entity changes made there are flushed with it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionStateHandler {
    private static final Logger LOGGER = Logger.getLogger(TransitionStateHandler.class);

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    /**
     * Every event is fired through this qualified CDI event, so observers must match both
     * qualifiers.
     */
    @Inject @OnPremEvent @CentralEvent
    protected Event<EventData> eventDataEvents;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private TransitionDAO transitionDAO;

    /**
     * MANDATORY means the container rejects the call when no transaction is active; transitions
     * not in a final state are ignored.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionState(Transition transition) {
        if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
            handleFinalState(transition, true);
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionStateWithoutComplianceCheck(Transition transition) {
        if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
            handleFinalState(transition, false);
        }
    }

    /**
     * The execution date is stamped before branching, so it is already set when the event is
     * generated and when bundle handling runs.
     */
    private void handleFinalState(Transition transition, boolean runComplianceCheck) {
        LOGGER.debug("handleFinalState()");

        // update execution date
        transition.setExecutionDate(new Date());

        if (transition.getAssociatedTaskBundleTask() == null) {
            handleFinalStateNonTaskbundleTransition(transition, runComplianceCheck);
            // Fired after the state and compliance updates so that the event data reflects them;
            // task-bundle tasks fire no event for themselves.
            pushEvent(transition);
        } else {
            handleFinalStateTransitionPartOfTaskbundle(transition, runComplianceCheck);
        }
    }

    private void pushEvent(Transition transition) {
        eventDataEvents.fire(EventGenerator.generateTransitionEventData(transition));
    }

    private void handleFinalStateTransitionPartOfTaskbundle(Transition transition, boolean runComplianceCheck) {
        LOGGER.debug("handleFinalStateTransitionPartOfTaskbundle()");
        /*
         * task bundle related handling
         */
        TaskBundleTransition taskBundleTransition = transition.getAssociatedTaskBundleTask().getTaskBundleTransition();

        // Status -3 only takes this branch when the "continueTaskbundleOnFailure" property does
        // not parse as true; with the flag set, a -3 task falls through to the else branch and the
        // bundle moves on like a success.
        if (Integer.valueOf(-3).equals(transition.getStatus())
            && BooleanParser.isValueTrue(transition.getPropertyValue("continueTaskbundleOnFailure")) == false) {
            LOGGER.info(taskBundleTransition.getCurrentTask() + " of " + taskBundleTransition
                + " has failed");
            // The bundle goes through state 8 and then to -3 with code -10, mirroring the
            // 8-then-100 sequence used when the bundle completes.
            taskBundleTransition.updateTransitionState(8, 0, "system");
            taskBundleTransition.setCurrentTask(null);
            taskBundleTransition.setExecutionDate(new Date());
            taskBundleTransition.updateTransitionState(-3, -10, "system");

            if (runComplianceCheck) {
                complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
            }

            // A null sspState means the device is not self-provisioning and is left untouched;
            // FINISHED is also kept, so only an in-progress state becomes FAILED.
            if (!(taskBundleTransition.getDevice().getSspState() == null)
                && !SSPState.SELFPROVISIONING_FINISHED.equals(taskBundleTransition.getDevice()
                    .getSspState())) {
                taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);
            }

            // As on the completion path, the next delayed transition is started afterwards.
            pushEvent(taskBundleTransition);

            TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
        } else {
            // Always true when reached through the public methods, since they already filtered on
            // the same set.
            if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
                /*
                 * check if further tasks have to be executed
                 */
                List<TaskBundleTransitionTask> tasks = transitionDAO.listTaskBundleTransitionTasksByTransitionId(taskBundleTransition.getTransitionId());

                boolean hasMoreTasks = false;
                // Tasks are scanned in the order the DAO returns them; the first whose transition
                // has status 12 is rescheduled to now, set to state 0 and made current, and the
                // break ensures at most one task starts per call.
                for (TaskBundleTransitionTask task : tasks) {
                    if (task.getAssociatedTransition().getStatus().equals(12)) {
                        LOGGER.debug("starting " + task + " of " + taskBundleTransition);
                        task.getAssociatedTransition().setScheduledDate(new Date());
                        task.getAssociatedTransition().updateTransitionState(0, 0, "system");
                        taskBundleTransition.setCurrentTask(task);

                        hasMoreTasks = true;

                        break;
                    }
                }

                // Reached when the list is empty or no task has status 12, e.g. after the last
                // task ends.
                if (!hasMoreTasks) {
                    /*
                     * no further tasks were found -> finalize the task bundle
                     */
                    LOGGER.debug(taskBundleTransition + " has no more tasks");

                    taskBundleTransition.updateTransitionState(8, 0, "system");
                    taskBundleTransition.setCurrentTask(null);
                    // update execution date
                    taskBundleTransition.setExecutionDate(new Date());
                    taskBundleTransition.updateTransitionState(100, 0, "system");

                    // Unlike the failure path, any non-null sspState becomes FINISHED here.
                    if (!(taskBundleTransition.getDevice().getSspState() == null)) {
                        taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
                    }

                    if (runComplianceCheck) {
                        complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
                    }

                    pushEvent(taskBundleTransition);

                    /*
                     * start first transition, that is currently delayed and waiting
                     * to trigger
                     */
                    TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
                }
            }
        }
    }

    /**
     * The self-provisioning update applies only to enroll transitions created by ssp on Windows
     * phone or desktop devices that already have an sspState: -3 sets FAILED, 100 or 101 set
     * FINISHED, and any other final status leaves it unchanged.
     */
    private void handleFinalStateNonTaskbundleTransition(Transition transition, boolean runComplianceCheck) {
        LOGGER.debug("handleFinalStateNonTaskbundleTransition()");
        /*
         * for ssp enrollment of windows devices, update the self provisioning state.
         */
        if (TransitionType.enroll.equals(transition.getTransitionType()) &&
            (transition.getDevice().getOs().isWinPhonePlatform() || transition.getDevice().getOs().isWinDesktopPlatform()) &&
            !(transition.getDevice().getSspState() == null) &&
            TransitionCreator.ssp.equals(transition.getTransitionCreator())) {

            if (transition.getStatus().equals(-3)) {
                transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);

            } else {
                if (transition.getStatus().equals(100) || transition.getStatus().equals(101)) {
                    transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
                }
            }

        }
        if (runComplianceCheck) {
            complianceCheckerBean.checkDeviceCompliance(transition.getDevice());
        }

        /*
         * start first transition, that is currently delayed and waiting to trigger
         */
        TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
    }
}
