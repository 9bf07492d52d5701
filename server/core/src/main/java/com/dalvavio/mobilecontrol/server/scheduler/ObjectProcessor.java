/*
 * Drives one transition for a device through start, delay, timeout and push-notification steps,
 * with concrete subclasses doing the actual work in handleTransitionSpecific. handleTransition
 * loads the transition by id and either reschedules it when other active work blocks the device,
 * or marks it started and hands it to the subclass. handleTransitionTimeout turns an overdue state
 * into a retry or a final failure. The trigger helpers send a push through one channel and map the
 * result onto the transition state, sharing retryTransitionOrCompletelyFailed for retry counting.
 * Both public entry points end by passing the transition to the task-bundle state handler.
 */
package com.dalvavio.mobilecontrol.server.scheduler;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.mpns.MPNSConnectionManager;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionHistory;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.wns.WNSConnectionManager;
import com.dalvavio.mobilecontrol.server.wns.WNSTriggerResult;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * The trigger helpers and injected services are protected, so subclasses can use them from their
 * handleTransitionSpecific implementation.
 */
public abstract class ObjectProcessor implements Serializable
{
	private static final long serialVersionUID = 910519810099928056L;

	@Inject
	protected Logger logger;

	@PersistenceContext
	protected EntityManager em;

	@Inject
	protected TransitionList transitionList;

	@Inject
	protected MdmSystemConfiguration config;

	@Inject
	protected APNSConnectionManager apnsConnectionManager;

	@Inject
	protected AndroidNotificationService androidNotificationService;

	@EJB
	protected MPNSConnectionManager mpnsConnectionManager;

	@Inject
	protected WNSConnectionManager wnsConnectionManager;

	@Inject
	protected TransitionStateHandler taskBundleTransitionStateHandler;

	/**
	 * REQUIRES_NEW gives each call its own transaction, suspending any caller transaction, so this
	 * transition's changes commit or roll back on their own.
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void handleTransition(Long transitionId)
	{
		logger.debug("handleTransition()");
		Transition transition = em.find(Transition.class, transitionId);

		// The delay check runs before the state is set to STARTED, so a blocked transition is not
		// started in this call; getCoreRetryDelayedInterval is taken as minutes (times 60000 ms),
		// e.g. 5 puts the new scheduled date 300000 ms from now.
		if (checkDelayTransition(transition)) {
			// delay transition
			Date delayDate = new Date(System.currentTimeMillis() + (60000L * config.getCoreRetryDelayedInterval()));
			logger.info("delay " + transition + " to new date " + delayDate);
			delayTransition(transition, delayDate);
		} else {
			// handle transition in subclass
			transition.updateTransitionState(TransitionState.STATE_STARTED, 0, "system");
			// The subclass receives a transition already in STARTED, inside the same transaction.
			handleTransitionSpecific(transition);
		}

		// let the task bundle transition state handler check if a state change of a task bundel task or a task bundle transition is needed
		taskBundleTransitionStateHandler.handleTransitionState(transition);
	}

	/**
	 * Whatever state the implementation leaves on the transition is what the task-bundle state
	 * handler sees right after it returns.
	 */
	protected abstract void handleTransitionSpecific(Transition transition);

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void handleTransitionTimeout(Long transitionId)
	{
		logger.debug("handleTransitionTimeout()");
		Transition transition = em.find(Transition.class, transitionId);

		// Only NOTIFIED gets another chance, under the wait-for-exported retry limit and delay;
		// EXPORTED, RESULT_RECEIVED and WAITS_FOR_USER_INTERACTION fail at once with their own
		// codes, and any other state fails with the generic code after an error log.
		switch (transition.getStatus()) {

		case TransitionState.STATE_NOTIFIED:
			retryTransitionOrCompletelyFailed(transition, -4, config.getCoreMaxWaitForExportedRetries(), config.getCoreWaitForExportedRetryDelay());
			break;

		case TransitionState.STATE_EXPORTED:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -5, "system");
			break;

		case TransitionState.STATE_RESULT_RECEIVED:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -79, "system");
			break;

		case TransitionState.STATE_WAITS_FOR_USER_INTERACTION:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -66, "system");
			break;

		default:
			logger.error("could not map error code for status " + transition.getStatus() + " in timeout");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;
		}

		// let the task bundle transition state handler check if a state change of a task bundel task or a task bundle transition is needed
		taskBundleTransitionStateHandler.handleTransitionState(transition);
	}

	/**
	 * Returns true when the device already has active transitions for the same customer, looked up
	 * in the active states that include task-bundle ones. The one exception is exactly one active
	 * transition that is the task-bundle transition owning this transition's task-bundle task:
	 * then the result is false. With two active entries, even if one of them is that parent, the
	 * result stays true.
	 */
	protected boolean checkDelayTransition(Transition transition)
	{
		logger.debug("checkDelayTransition()");
		// check if there are other transitions in the platform which block "execution" toward device

		Device device = transition.getDevice();
		Customer customer = transition.getCustomer();

		List<Transition> activeTransitions = transitionList.list(device.getDeviceId(), customer.getCustomerId(),
				TransitionUtils.ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE);

		boolean delayTransition = !activeTransitions.isEmpty();

		// ok, there are other transitions in the platform, but if one of it is the parent task task bundle task for the given transition ...
		if ((activeTransitions.size() == 1) && (transition.getAssociatedTaskBundleTask() != null)
				&& transition.getAssociatedTaskBundleTask().getTaskBundleTransition().getTransitionId().equals(activeTransitions.get(0).getTransitionId())) {
			// ... we are ok, because this transition and that other one are belonging together
			// by so, we can handle this device using this transition
			delayTransition = false;
		}

		return delayTransition;
	}

	/**
	 * Sets DELAYED rather than RETRY, so a delay is not among the history entries
	 * retryTransitionOrCompletelyFailed counts toward the retry limit.
	 */
	protected void delayTransition(Transition transition, Date delayDate)
	{
		// save new scheduled date
		transition.setScheduledDate(delayDate);
		transition.setUpdatedBy("system");

		transition.updateTransitionState(TransitionState.STATE_DELAYED, 0, "system");
	}

	/**
	 * Counts history entries with status STATE_RETRY and fails the transition for good once that
	 * count reaches maxRetries; otherwise it records RETRY with the same error code. With
	 * maxRetries 3, two earlier retries lead to a third retry and three lead to COMPLETELY_FAILED;
	 * maxRetries 0 fails on the first call.
	 */
	protected void retryTransitionOrCompletelyFailed(Transition transition, int errorCode, int maxRetries, long retryDelaySeconds)
	{
		List<TransitionHistory> historyEntries = transition.getTransitionHistories();

		int retriesDone = 0;

		for (TransitionHistory historyEntry : historyEntries) {
			if (historyEntry.getStatus().equals(TransitionState.STATE_RETRY)) {
				retriesDone++;
			}
		}

		if (retriesDone >= maxRetries) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, errorCode, "system");
		} else {
			transition.updateTransitionState(TransitionState.STATE_RETRY, errorCode, "system");
			// The delay is in seconds, e.g. retryDelaySeconds 30 schedules the next attempt 30000
			// ms from now.
			transition.setScheduledDate(new Date(System.currentTimeMillis() + (retryDelaySeconds * 1000)));
		}
	}

	/**
	 * Sends an iOS MDM push; success gives NOTIFIED, each listed failure is retried under the
	 * notify retry limit and delay with its own error code, and an unlisted result fails the
	 * transition outright.
	 */
	protected void triggerDeviceViaAPNS(Transition transition, Device device)
	{
		APNSConnectionManager.TriggerResult result = apnsConnectionManager.sendIosMDMPushNotification(device, true);

		switch (result) {
		case successful:
			transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
			break;

		case noApnsDeviceData:
			retryTransitionOrCompletelyFailed(transition, -43, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case noApnsCert:
			retryTransitionOrCompletelyFailed(transition, -56, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case apnsCertExpired:
			retryTransitionOrCompletelyFailed(transition, -57, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case apnsCertRevoked:
			retryTransitionOrCompletelyFailed(transition, -58, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case connectionFailed:
			retryTransitionOrCompletelyFailed(transition, -59, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		default:
			logger.error("TriggerResult \"" + result.name() + "\" not handled, transition state unknown. This is an internal error.");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;
		}
	}

	/**
	 * The transition id goes along as a string with the app prefix. INTERNAL_ERROR and
	 * NOTIFICATION_FAILED share one error code, and CONNECTION_FAILED and SERVICE_ERROR share
	 * another.
	 */
	protected void triggerDeviceViaGCM(Transition transition, Device device, String appPrefix)
	{
		AndroidNotificationResult result = androidNotificationService.sendSyncCommand(device, appPrefix, String.valueOf(transition.getTransitionId()));

		switch (result) {
		case SUCCESSFUL:
			transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
			break;

		case NO_SERVICE_DATA:
			retryTransitionOrCompletelyFailed(transition, -51, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case INTERNAL_ERROR:
			retryTransitionOrCompletelyFailed(transition, -50, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case NOTIFICATION_FAILED:
			retryTransitionOrCompletelyFailed(transition, -50, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case CONNECTION_FAILED:
			retryTransitionOrCompletelyFailed(transition, -65, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case SERVICE_ERROR:
			retryTransitionOrCompletelyFailed(transition, -65, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		default:
			logger.error("GCMTriggerResult \"" + result.name() + "\" not handled, transition state unknown. This is an internal error.");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;
		}
	}

	/**
	 * Same as the three-argument form with an empty app prefix.
	 */
	protected void triggerDeviceViaGCM(Transition transition, Device device)
	{
		triggerDeviceViaGCM(transition, device, "");
	}

	/**
	 * Here internalError is still retried, under the same code the default branch uses for an
	 * outright failure.
	 */
	protected void triggerDeviceViaAppMPNS(Transition transition, Device device)
	{
		MPNSConnectionManager.AppMpnsResult result = mpnsConnectionManager.sendMPNSToastNotificationSyncTrigger(device);

		switch (result) {
		case successful:
			transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
			break;

		case noAppMpnsData:
			retryTransitionOrCompletelyFailed(transition, -72, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case connectionFailed:
			retryTransitionOrCompletelyFailed(transition, -53, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		case internalError:
			retryTransitionOrCompletelyFailed(transition, -27, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;

		default:
			logger.error("AppMpnsResult \"" + result.name() + "\" not handled, transition state unknown. This is an internal error.");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;

		}
	}

	protected void triggerDeviceViaWNS(Transition transition, Device device)
	{
		// check the push status
		if (!"0".equals(device.getPropertyValue("Push status"))) {
			logger.info("device \"" + device + "\" has no push registration, we are waiting for it to poll");
			return;
		}
		// ok, this device has a "clean" push status, so we can trigger it via WNS
		WNSTriggerResult result = wnsConnectionManager.triggerDevice(device);
		// Only SUCCESS_NOTIFICATION_RECEIVED counts as notified; each listed failure is retried
		// under the notify limits.
		switch (result) {
		case SUCCESS_NOTIFICATION_RECEIVED:
			transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
			break;
		case FAILURE_DEVICE_NOT_REGISTERED:
			retryTransitionOrCompletelyFailed(transition, -78, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;
		case FAILURE_INVALID_CREDENTIALS:
			retryTransitionOrCompletelyFailed(transition, -75, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;
		case FAILURE_NOTIFICATION_CHANNELTHROTTLED:
			retryTransitionOrCompletelyFailed(transition, -76, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;
		case FAILURE_NOTIFICATION_DROPPED:
			retryTransitionOrCompletelyFailed(transition, -77, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;
		case FAILURE_UNKNOWN:
			retryTransitionOrCompletelyFailed(transition, -74, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
			break;
		default:
			logger.error("WNSTriggerResult \"" + result.name() + "\" not handled, transition state unknown. This is an internal error.");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;
		}
	}
}
