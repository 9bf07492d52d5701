/*
 * Reacts to a transition reaching a final state. It stamps the execution date, updates the
 * device's self-provisioning state, optionally runs a compliance check, fires an event and starts
 * the device's next delayed transition. A plain transition is finished directly. A task-bundle
 * task either starts the bundle's next inactive task or closes the whole bundle as failed or
 * successful.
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

import javax.ejb.EJBTransactionRolledbackException;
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
 * NOT_SUPPORTED applies to methods without their own attribute, and the two public methods
 * override it with MANDATORY. Calls between this bean's own methods bypass the container, so the
 * helpers run in the caller's transaction.
 */
@Stateless
@Interceptors({ DebugMethodCallInterceptor.class })
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TransitionStateHandler {

  private static final Logger LOGGER = Logger.getLogger(TransitionStateHandler.class);

  @Inject
  private ComplianceCheckerBean complianceCheckerBean;

  // Events are fired with both qualifiers, so observers of either one receive them.
  @Inject
  @OnPremEvent
  @CentralEvent
  protected Event<EventData> eventDataEvents;

  @PersistenceContext
  private EntityManager em;

  @Inject
  private TransitionDAO transitionDAO;

  // Throws EJBTransactionRequiredException when no transaction is active. Statuses outside
  // FINAL_TRANSITON_STATES are ignored, so callers may pass any transition.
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

  protected void handleFinalState(Transition transition, boolean runComplianceCheck) {

    LOGGER.debug("handleFinalState()");
    try {
      // The date is set before branching, so a finished bundle task is stamped as well as a plain
      // transition.
      transition.setExecutionDate(new Date());
      if (transition.getAssociatedTaskBundleTask() == null) {
        handleFinalStateNonTaskbundleTransition(transition, runComplianceCheck);

        // Only plain transitions fire their own event here. A bundle task's end fires an event for
        // the bundle, and only when the bundle closes.
        pushEvent(transition);
      } else {
        handleFinalStateTransitionPartOfTaskbundle(transition, runComplianceCheck);
      }
    } catch (EJBTransactionRolledbackException e) {
      LOGGER.error("could not process " + transition);
      throw e;
    }
  }

  private void pushEvent(final Transition t) {
    eventDataEvents.fire(EventGenerator.generateTransitionEventData(t));
  }

  protected void handleFinalStateTransitionPartOfTaskbundle(Transition transition,
          boolean runComplianceCheck) {

    LOGGER.debug("handleFinalStateTransitionPartOfTaskbundle()");
    TaskBundleTransition taskBundleTransition = transition.getAssociatedTaskBundleTask()
        .getTaskBundleTransition();
    // A failed task stops the bundle unless its continue-on-failure property parses as true.
    // Through the public entry points the status has already passed the final-state check, so in
    // that case the else branch treats the failure like any other end and starts the next task.
    if (Integer.valueOf(TransitionState.STATE_COMPLETELY_FAILED).equals(transition.getStatus())
          && (!BooleanParser.isValueTrue(
              transition.getPropertyValue(TransitionPropertyKeys.CONTINUE_TASKBUNDLE_ON_FAILURE)))) {
      /* if the transition was failed, the whole taskbundle is failed aswell */
      LOGGER.info(taskBundleTransition.getCurrentTask() + " of " + taskBundleTransition
              + " has failed");

      // The bundle passes through STATE_RESULT_RECEIVED before its final state, the same two-step
      // sequence the success path uses.
      taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED,
              0, "system");
      taskBundleTransition.setCurrentTask(null);
      taskBundleTransition.setExecutionDate(new Date());

      taskBundleTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
              -10, "system");

      if (runComplianceCheck) {
        complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
      }

      // A device that already finished self-provisioning, or never had a self-provisioning state,
      // keeps that state. Any other state becomes failed.
      if (!(taskBundleTransition.getDevice().getSspState() == null)
              && !(SSPState.SELFPROVISIONING_FINISHED
              .equals(taskBundleTransition.getDevice().getSspState()))) {
        taskBundleTransition.getDevice()
          .setSspState(SSPState.SELFPROVISIONING_FAILED);
      }

      pushEvent(taskBundleTransition);
      // The next delayed transition is looked up for the task's device, not the bundle's.
      TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);

    } else if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
      /*
       * the next inactive task is set to state STATE_NEW and becomes the current task
       */
      boolean hasMoreTasks = false;

      List<TaskBundleTransitionTask> tasks = transitionDAO
              .listTaskBundleTransitionTasksByTransitionId(taskBundleTransition.getTransitionId());

      // Only the first inactive task in the DAO's list order is started, because of the break.
      // Example: with A just ended and B and C inactive, A's end starts B, B's end starts C, and
      // C's end finds none and closes the bundle as successful.
      for (TaskBundleTransitionTask task : tasks) {
        if (task.getAssociatedTransition().getStatus() == TransitionState.STATE_NOT_ACTIVE) {
          LOGGER.debug("starting " + task + " of " + taskBundleTransition);
          task.getAssociatedTransition().setScheduledDate(new Date());
          task.getAssociatedTransition()
            .updateTransitionState(TransitionState.STATE_NEW, 0, "system");
          taskBundleTransition.setCurrentTask(task);
          hasMoreTasks = true;
          break;
        }
      }
      if (!hasMoreTasks) {
        LOGGER.debug(taskBundleTransition + " has no more tasks");

        taskBundleTransition
          .updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
        taskBundleTransition.setCurrentTask(null);
        taskBundleTransition.setExecutionDate(new Date());
        taskBundleTransition
          .updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        // Unlike the failure path, any existing self-provisioning state, even a failed one,
        // becomes finished.
        if (taskBundleTransition.getDevice().getSspState() != null) {
          taskBundleTransition.getDevice().setSspState(
                  SSPState.SELFPROVISIONING_FINISHED);
        }

        if (runComplianceCheck) {
          complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());
        }
        pushEvent(taskBundleTransition);

        // Delayed transitions for the device start only once the whole bundle ends. A finished
        // middle task starts none.
        TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
      }
    }
  }

  protected void handleFinalStateNonTaskbundleTransition(Transition transition,
          boolean runComplianceCheck) {
    LOGGER.debug("handleFinalStateNonTaskbundleTransition()");
    // Self-provisioning state changes only for an enroll transition created by self-provisioning
    // on a Windows phone or desktop device that already has a state. A final status other than
    // failed, successful or skipped leaves it unchanged.
    if (TransitionType.enroll.equals(transition.getTransitionType()) &&
            (transition.getDevice().getOs().isWinPhonePlatform() ||
                    transition.getDevice().getOs().isWinDesktopPlatform()) &&
            transition.getDevice().getSspState() != null &&
            TransitionCreator.ssp.equals(transition.getTransitionCreator())) {
      if (transition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
        transition.getDevice().setSspState(
                SSPState.SELFPROVISIONING_FAILED);
      } else if (transition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL) ||
              transition.getStatus().equals(TransitionState.STATE_SKIPPED)) {
        transition.getDevice().setSspState(
                SSPState.SELFPROVISIONING_FINISHED);
      }
    }
    if (runComplianceCheck) {
      complianceCheckerBean.checkDeviceCompliance(transition.getDevice());
    }
    TransitionUtils.startNextDelayedTransition(transition.getDevice(), em, LOGGER);
  }

}
