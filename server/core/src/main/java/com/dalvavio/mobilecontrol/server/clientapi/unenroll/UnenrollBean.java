/*
 * Handles a device's own unenroll request. It validates the input and the signature against the
 * stored device, parses the payload, decommissions the device according to its platform, and marks
 * the device's active transitions as failed. iOS devices get a delayed APNS MDM push built from
 * their stored token and magic value. Windows Phone devices are set to decommissioned and
 * triggered over WNS, and Android and iOS devices have their data reset. Failures during
 * decommissioning are logged and rethrown as a ClientApiOperationException that carries a JSON
 * internal-server-error body.
 */
package com.dalvavio.mobilecontrol.server.clientapi.unenroll;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.clientapi.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.wns.WNSConnectionManager;

import java.io.Serializable;
import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Processes unenroll POST requests by a mobile device.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class UnenrollBean extends BeanBase implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    @Inject
    private WNSConnectionManager wnsConnectionManager;

    private static final long serialVersionUID = -8152628478029239713L;

    /**
     * Delay for triggering the unenrolled iPhone (APNS based).
     */
    private static final long APNS_TRIGGER_DELAY = 15000L;

    // Runs in a new transaction of its own, unlike the class default of NOT_SUPPORTED.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

	// basic validation (data structure, signature, etc.)
	validateInput(deviceId, signature, data);

	// The order matters: the signature is checked against this loaded device, and the payload is
	// parsed only after that check.
	Device device = loadDevice(deviceId);

	// further validation and data parsing
	validateSignature(device, data, signature);
	parseUnenrollData(data, device);

	logger.info("validated and parsed post unenroll request of " + device);

	try {
	    // Stays null unless an iOS device has both a non-empty token and a non-empty magic value;
	    // a null value means no push is scheduled further down.
	    byte[] pushMessage = null;

	    // ios? then get the apns push stuff to fire up the mdm traffic
	    if (device.getOs().isIosPlatform()) {
		final String token = device.getPropertyValue("Apple push server token");
		// A missing token or magic value is only logged, so decommissioning still goes ahead, just
		// without a push.
		if (token == null || token.isEmpty()) {
		    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no apns token");
		}

		final String magicValue = device.getPropertyValue("iOS MDM Magic Value");
		if (magicValue == null || magicValue.isEmpty()) {
		    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no magic value");
		}

		// The message is built here, before the device data reset below, so the token and magic
		// value are read before that reset runs.
		if (token != null && !token.isEmpty() && magicValue != null && !magicValue.isEmpty()) {
		    pushMessage = apnsConnectionManager.createMDMPushNotificationMessage(token, magicValue);
		}
	    }
	    // winphone? set the device to decommissioned and trigger it
	    else if (device.getOs().isWinPhonePlatform()) {
		device.setManagedState(ManagedState.decommissioned);
		wnsConnectionManager.triggerDevice(device);
	    }

	    // finally reset all device data
	    if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform()) {
		DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
	    }

	    // now schedule the ios mdm push message, but only if there is a message to schedule
	    if (device.getOs().isIosPlatform() && pushMessage != null) {
		// Scheduled only after the reset, with the fixed APNS_TRIGGER_DELAY and keyed by the
		// device id.
		apnsConnectionManager.scheduleMDMPushNotificationWithoutRegardingAlreadyScheduledTriggers(
		        pushMessage, deviceId, true, APNS_TRIGGER_DELAY);
	    }

	} catch (Exception e) {
	    final String error = "could not decommission (triggered by client side) " + device;

	    logger.error(error, e);

	    // The error goes out with an ok status and the internal-server-error JSON as body, wrapped
	    // in the exception for the caller to return.
	    final Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
	    throw new ClientApiOperationException(error, e, response);
	}

	logger.info(device + " successfully decommissioned by trigger from client side");

	// update the transition state of this device
	List<Transition> activeTransitions = findActiveTransitions(device);
	// A null or empty list means there is nothing to update; otherwise every active transition is
	// set to completely failed, with -55 and "system".
	if (activeTransitions != null && !activeTransitions.isEmpty()) {
	    for (Transition transition : activeTransitions) {
		transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
	    }
	}

	return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
	return logger;
    }
}
