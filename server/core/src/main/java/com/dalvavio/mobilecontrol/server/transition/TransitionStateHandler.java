package com.dalvavio.mobilecontrol.server.transition;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * handle transition states after persistence
 *
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class TransitionStateHandler {

	@Inject
	private Logger				logger;

	@Inject
	private ComplianceCheckerBean complianceCheckerBean;

	@PersistenceContext
	private EntityManager		em;

	/**
	 * handle transition state
	 *
	 * @param transition the transition to handle
	 */
	@TransactionAttribute(value = TransactionAttributeType.MANDATORY)
	public void handleTransitionState(Transition transition) {
		if (TransitionUtils.FINAL_TRANSITON_STATES.contains(transition.getStatus())) {
			handleFinalState(transition);
		}
	}

	private void handleFinalState(Transition transition) {
		this.logger.debug("handleFinalState()");

		// Set for every final state before branching, even when neither -3 nor 100 applies below.
		transition.setExecutionDate(new Date());

		if (transition.getAssociatedTaskBundleTask() == null) {
			handleFinalStateNonTaskbundleTransition(transition);
		} else {
			handleFinalStateTransitionPartOfTaskbundle(transition);
		}
	}

	private void handleFinalStateTransitionPartOfTaskbundle(Transition transition) {
		this.logger.debug("handleFinalStateTransitionPartOfTaskbundle()");

		TaskBundleTransition taskBundleTransition = transition.getAssociatedTaskBundleTask().getTaskBundleTransition();

		// On -3 the bundle first moves to state 8, then its current task and execution date are
		// reset, and only then is it marked -3. Both branches start the next delayed transition
		// once the bundle ends.
		if (Integer.valueOf(TransitionState.STATE_COMPLETELY_FAILED).equals(transition.getStatus())) {
			this.logger.info(taskBundleTransition.getCurrentTask() + " of " + taskBundleTransition + " has failed");

			taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

			//set current task to null and execution date
			taskBundleTransition.setCurrentTask(null);
			taskBundleTransition.setExecutionDate(new Date());

			//and notify task bundle transition the it has failed
			taskBundleTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -10, "system");

			this.complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());

			// The SSP state is overwritten only when the device already has one.
			if (taskBundleTransition.getDevice().getSspState() != null) {
				taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);
			}

			TransitionUtils.startNextDelayedTransition(transition.getDevice(), this.em, this.logger);
		} else if (Integer.valueOf(TransitionState.STATE_RESULT_SUCCESSFUL).equals(transition.getStatus())) {
			//the final transition has finished => start next transition

			boolean hasMoreTasks = false;
			//find next transition with 'created' state
			for (TaskBundleTransitionTask task : taskBundleTransition.getTasks()) {
				// Comparing Integer with the boxed literal 12 works by value. Tasks are scanned in
				// getTasks() order, and only the first one in state 12 is started (set to 0).
				// Later tasks start one at a time as each earlier one reaches 100.
				if (!task.getAssociatedTransition().getStatus().equals(TransitionState.STATE_NOT_ACTIVE)) {
					//skip all transitions not in state 'created'
					continue;
				}

				this.logger.debug("starting " + task + " of " + taskBundleTransition);
				task.getAssociatedTransition().setScheduledDate(new Date());
				task.getAssociatedTransition().updateTransitionState(TransitionState.STATE_NEW, 0, "system");
				//while this task is executing => set current task
				taskBundleTransition.setCurrentTask(task);
				hasMoreTasks = true;
				break;
			}

			// No task is left in state 12: the bundle goes through state 8 to 100. The compliance
			// check and the delayed transition start then see the finished bundle.
			if (!hasMoreTasks) {
				this.logger.debug(taskBundleTransition + " has no more tasks");

				taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

				//set current task back to null
				taskBundleTransition.setCurrentTask(null);
				taskBundleTransition.setExecutionDate(new Date());

				//no more subtasks => we're done
				taskBundleTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

				if (taskBundleTransition.getDevice().getSspState() != null) {
					taskBundleTransition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
				}

				this.complianceCheckerBean.checkDeviceCompliance(taskBundleTransition.getDevice());

				//now, that we have finished the final transition, we might also start the next scheduled one
				TransitionUtils.startNextDelayedTransition(transition.getDevice(), this.em, this.logger);
			}
		}
	}

	private void handleFinalStateNonTaskbundleTransition(Transition transition) {
		this.logger.debug("handleFinalStateNonTaskbundleTransition()");

		// The SSP state is updated only for an enroll created by ssp on a Windows phone or desktop
		// device that already has an SSP state. The compliance check and the delayed transition
		// start below always run.
		if (TransitionType.enroll.equals(transition.getTransitionType()) &&
				(transition.getDevice().getOs().isWinPhonePlatform() || transition.getDevice().getOs().isWinDesktopPlatform()) &&
				(transition.getDevice().getSspState() != null) &&
				TransitionCreator.ssp.equals(transition.getTransitionCreator())) {

			if (transition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
				transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FAILED);
			} else if (transition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {
				transition.getDevice().setSspState(SSPState.SELFPROVISIONING_FINISHED);
			}
		}

		this.complianceCheckerBean.checkDeviceCompliance(transition.getDevice());

		//since we have finished last transition => we can start next scheduled transition
		TransitionUtils.startNextDelayedTransition(transition.getDevice(), this.em, this.logger);
	}
}
