/*
 * Sends the notification for a stored message transition to its device, as the message-specific
 * step of ObjectProcessor. handleTransitionSpecific must run inside the caller's transaction. It
 * fails the transition for unmanaged devices and otherwise chooses the channel by the device's
 * platform. iOS devices go through the injected app connection manager, whose result is mapped to
 * a transition state here. Android and Windows Phone devices are handed to methods inherited from
 * ObjectProcessor, and devices of any other platform leave the transition unchanged.
 */
package com.dalvavio.mobilecontrol.server.message;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class MessageObjectProcessor extends ObjectProcessor {
	private static final long serialVersionUID = -7185756294587001768L;

	@Inject
	private APNSConnectionManagerForApp apnsConnectionManagerForApp;

	/**
	 * Maps the sender's result onto the transition. successful sets STATE_NOTIFIED with code 0.
	 * Each named failure sets STATE_COMPLETELY_FAILED with its own code from -60 to -63, and any
	 * other result falls to the default with -27. Every change is recorded as made by "system".
	 */
	private void triggerIOSAppForMessage(Transition transition, Device device) {
		APNSConnectionManagerForApp.AppApnsResult result = apnsConnectionManagerForApp.sendMessageNotification(device);
		switch (result) {
		case successful:
			transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
			break;
		case noDeviceAppApnsToken:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -60, "system");
			break;
		case noDeviceUdid:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -61, "system");
			break;
		case noAppApnsData:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -62, "system");
			break;
		case connectionFailed:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -63, "system");
			break;
		default:
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			break;
		}
	}

	/**
	 * MANDATORY makes the container throw if no transaction is active, so the state changes made
	 * here are committed by the caller's transaction.
	 */
	@Override
	@TransactionAttribute(value = TransactionAttributeType.MANDATORY)
	protected void handleTransitionSpecific(Transition transition) {
		logger.debug("handleTransition()");
		Device device = transition.getDevice();
		// Only the notManaged state stops the send here. It uses code -55, the same code
		// MessageWizard sets when it cancels a message for an unmanaged device, and the platform
		// is not checked in that case.
		if (device.getManagedState() == ManagedState.notManaged) {
			logger.info("cancel sending message to device because " + device + " is not managed");
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			return;
		}
		// The platforms are tested in this order and at most one branch runs. A device that
		// matches none of them gets no notification and keeps its state.
		if (device.getOs().isIosPlatform()) {
			triggerIOSAppForMessage(transition, device);
		} else if (device.getOs().isAndroidPlatform()) {
			triggerDeviceViaGCM(transition, device);
		} else if (device.getOs().isWinPhonePlatform()) {
			triggerDeviceViaAppMPNS(transition, device);
		}
	}

}
