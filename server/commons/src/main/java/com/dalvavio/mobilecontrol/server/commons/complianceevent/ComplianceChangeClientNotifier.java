/*
 * Observes every ComplianceEvent and, when the compliance status or the container access state
 * changed, pushes a platform-specific trigger message to a managed device through Messaging.
 * Android devices are skipped while they have transitions in an active state with a task bundle;
 * otherwise the message type depends on whether the device is enrolled only through SmSec. On iOS
 * the message also carries a key chosen from the device's current compliance. Windows phones get
 * one fixed message, and other platforms get none. Send failures are logged and not rethrown.
 */
package com.dalvavio.mobilecontrol.server.commons.complianceevent;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * event handler for changes on compliance status. if the compliance changed,
 * the device will be notified
 */

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceChangeClientNotifier implements ComplianceEventHandler {

	private static final long serialVersionUID = 8942461280293965539L;
	private static final Logger LOGGER = Logger.getLogger(ComplianceChangeClientNotifier.class);

	@Inject
	private Messaging messagingService;

	@Inject
	private TransitionDAO transitionDAO;

	@Override
	public void handleComplianceChangeEvent( @Observes ComplianceEvent complianceEvent ) {
		ComplianceCheckerResult result = complianceEvent.getResult();

		// Only notify if the compliance status or the container access state changed.
		if (!result.isComplianceStatusChanged() && !result.isContainerAccessStateChanged()) {
			return;
		}

		Device device = complianceEvent.getDevice();

		// Unmanaged devices are only logged, never notified.
		if (device.getManagedState() != ManagedState.managed) {
			LOGGER.info("could not notify \"" + device + "\" for changed compliance because it is not managed");
			return;
		}

		// Android
		if (device.getOs().isAndroidPlatform()) {
			// The transition lookup is scoped by device id and by the customer reached through the
			// device's group.
			List<Transition> transitions =
					transitionDAO.list(device.getDeviceId(),
							device.getDeviceGroup().getCustomer().getCustomerId(),
							TransitionUtils.ACTIVE_TRANSITION_STATES_WITH_TASKBUNDLE);
			// An Android device with any such active transition gets no trigger for this change.
			if (!transitions.isEmpty()) {
				LOGGER.info("do not notify " + device + " for changed compliance, because it has active transitions");
				return;
			}

			if (DeviceUtils.isSmSecOnlyEnrolled(device)) {
				sendTriggerMessage(TriggerMessage.buildAndroidSmSecTriggerMessage(device.getDeviceId()), device);
			} else {
				sendTriggerMessage(TriggerMessage.buildAndroidSmcTriggerMessage(device.getDeviceId()), device);
			}
			// iOS iPhone/iPad
		} else if (device.getOs().isIosPlatform()) {
			// The key depends on both enrollment type and compliance, e.g. a compliant SmSec-only
			// iPhone gets "iossmsecapp.compliant" and a non-compliant fully enrolled one
			// "iosapp.noncompliant".
			if (DeviceUtils.isSmSecOnlyEnrolled(device)) {
				if (device.getCompliant()) {
					sendTriggerMessage(TriggerMessage.buildIosSmSecAppTriggerMessage(device.getDeviceId(),
							"iossmsecapp.compliant"), device);
				} else {
					sendTriggerMessage(TriggerMessage.buildIosSmSecAppTriggerMessage(device.getDeviceId(),
							"iossmsecapp.noncompliant"), device);
				}
			} else {
				if (device.getCompliant()) {
					sendTriggerMessage(TriggerMessage.buildIosAppTriggerMessage(device.getDeviceId(),
							"iosapp.compliant"), device);
				} else {
					sendTriggerMessage(TriggerMessage.buildIosAppTriggerMessage(device.getDeviceId(),
							"iosapp.noncompliant"), device);
				}
			}
			// Windows
		} else if (device.getOs().isWinPhonePlatform()) {
			// Sent regardless of whether the device is compliant.
			sendTriggerMessage(TriggerMessage.buildWindowsAppTriggerMessage(device.getDeviceId(),
					"wns.compliance"), device);
		}
	}

	/**
	 * Only MessagingException is caught; it is logged with its message at error level and its
	 * stack trace at debug level, so a failed send ends the handler normally instead of failing
	 * the event.
	 */
	private void sendTriggerMessage( TriggerMessage msg, Device device ) {
		try {
			messagingService.sendTriggerMessage(msg);
		} catch (MessagingException e) {
			LOGGER.error(String.format("%s: %s", "could not send " + msg + " to worker for " + device,
					e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
		}
	}
}
