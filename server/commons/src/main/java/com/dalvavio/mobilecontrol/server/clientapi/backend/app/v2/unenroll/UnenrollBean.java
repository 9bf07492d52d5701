/*
 * Handles an unenroll request sent by a device's own client. It validates the signature and body,
 * loads the device, checks the signature against the raw bytes, and parses the body. It then
 * decommissions the device in a way that depends on its platform. Finally, every active transition
 * of the device is marked as completely failed. On iOS, an MDM push is sent first, and then the
 * shared Android/iOS step fires an "smc" unenroll event and resets all device data. Windows Phone
 * fires an "sse" event, sets the decommissioned state and sends a Windows MDM trigger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.commons.apns.APNSTools;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Handles a trigger for unenroll
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class UnenrollBean extends BeanBase {

    private static final Logger LOGGER = Logger.getLogger(UnenrollBean.class);

    @Inject
    private Messaging messagingService;
    @Inject
    private TransitionStateHandler transitionStateHandler;

    // delay of the ios mdm trigger message for unenroll
    private static final int APNS_TRIGGER_DELAY = 15;

    /**
     * REQUIRES_NEW overrides the class-level NOT_SUPPORTED, so the device load, the state changes
     * and the transition updates all run in one fresh transaction that commits when this method
     * returns.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        // validate input parameters
        validateInput(deviceId, signature, data);

        // load device object and validate the signature
        Device device = loadDevice(deviceId);
        // The signature is checked against the raw request bytes before parsing, so
        // parseUnenrollData only receives a body that passed the check.
        validateSignature(device, data, signature);
        // now we know that the given request is valid and that
        // the request has really been sent by the client

        // validate and parse the post body
        parseUnenrollData(data, device);

        LOGGER.info("validated and parsed post unenroll request of "+device);

        // platform specific behavior
        try {
            // An iOS device passes through this branch and also through the Android/iOS block
            // below. A Windows Phone device is handled only here.
            if (device.getOs().isIosPlatform()) {

                String token = device.getPropertyValue("Apple push server token");
                // A missing token is only logged here. The combined check below decides whether a
                // push is sent, and decommissioning still goes ahead without one.
                if (StringUtils.isEmpty(token)) {
                    LOGGER.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no apns token");
                }

                String magicValue = device.getPropertyValue("iOS MDM Magic Value");
                if (StringUtils.isEmpty(magicValue)) {
                    LOGGER.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no magic value");
                }

                if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(magicValue)) {

                    // Prepare TriggerMessage: mdm push notification
                    TriggerMessage triggerMessage = TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY, true);
                    // The MDM push payload is built from the token and magic value, then
                    // Base64-encoded into the trigger message. The trigger is created with
                    // APNS_TRIGGER_DELAY (15).
                    triggerMessage.setMessage(
                            Base64.encodeBase64String(
                                    APNSTools.createMDMPushNotificationMessage(token, magicValue, LOGGER)));
                    // send trigger message
                    messagingService.sendTriggerMessage(triggerMessage);
                }

            } else if (device.getOs().isWinPhonePlatform()) {

                // write unenroll event (source sse)
                eventDataEvents.fire(
                        EventGenerator.generateUnenrollEventData(
                                device,
                                "sse"));

                // set state to decommissioned
                device.setManagedState(ManagedState.decommissioned);

                // Prepare TriggerMessage: mdm push notification
                TriggerMessage triggerMessage = TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId());
                // send trigger message
                messagingService.sendTriggerMessage(triggerMessage);

            }

            // Windows Phone is excluded because its state is set in the branch above. A device on
            // a platform that matches neither condition skips decommissioning and only has its
            // transitions cancelled.
            if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform()) {
                // write unenroll event (source smc)
                eventDataEvents.fire(
                        EventGenerator.generateUnenrollEventData(
                                device,
                                "smc"));

                // reset all device data
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            }
        } catch (Exception e) {
            String error = "could not decommission (triggered by client side) " + device;
            LOGGER.error(error, e);
            // The error is sent with HTTP 200 and a JSON error body, the same pattern used for the
            // other client API errors.
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
            throw new ClientApiOperationException(error, e, response);
        }

        LOGGER.info(device+" successfully decommissioned by trigger from client side");

        // cancel all active transitions of the device
        List<Transition> activeTransitions = findActiveTransitions(device);
		// This loop sits outside the try block, so an exception here is not wrapped into the
		// internal-server-error response.
		if(CollectionUtils.isNotEmpty(activeTransitions)) {
			for(Transition transition : activeTransitions) {
				// Each transition is updated to STATE_COMPLETELY_FAILED with -55 and "system"
				// passed as they stand. This happens before the handler call, so the handler sees
				// the failed state.
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
				transitionStateHandler.handleTransitionState(transition);
			}
		}

        // The empty 200 response is reached only after decommissioning and transition cancellation
        // both finish without throwing.
        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        // Supplies this class's static logger wherever the base class requests one through
        // getLogger.
        return LOGGER;
    }
}
