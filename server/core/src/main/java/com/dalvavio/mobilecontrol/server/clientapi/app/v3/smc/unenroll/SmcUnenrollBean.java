/*
 * Handles an unenroll request posted by a client app. It loads the device from the signed request
 * data and validates it, then decommissions the device in a way that depends on its platform, and
 * finally marks the device's active transitions as failed. For iOS, a push message is built from
 * stored device properties before the data reset and is scheduled after it. Windows Phone devices
 * are marked decommissioned and triggered at once. Android and iOS devices have all their data
 * reset. Any failure during decommissioning becomes a ClientApiOperationException that carries an
 * error response.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.unenroll;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.wns.WNSConnectionManager;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcUnenrollBean extends UnenrollBean implements Serializable {

    private static final long serialVersionUID = 6946436689065748186L;

    @Inject
    private Logger logger;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    @Inject
    private WNSConnectionManager wnsConnectionManager;

    /**
     * Delay handed to the push scheduler: 15 * 1000L = 15000.
     */
    private static final long APNS_TRIGGER_DELAY = 15 * 1000L;

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        Device device = loadDeviceAndValidateData(deviceId, signature, data);
        logger.info("validated and parsed post unenroll request of " + device);

        // trigger the decommission
        try {

            byte[] pushMessage = null;

            if (device.getOs().isIosPlatform()) {

                String token = device.getPropertyValue("Apple push server token");
                if (token == null || token.isEmpty()) {
                    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no apns token");
                }

                String magicValue = device.getPropertyValue("iOS MDM Magic Value");
                if (magicValue == null || magicValue.isEmpty()) {
                    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no magic value");
                }

                // A message is built only when both values are present. Otherwise pushMessage
                // stays null and the scheduling step below is skipped, while the data reset still
                // happens.
                if (token != null && !token.isEmpty()
                        && magicValue != null && !magicValue.isEmpty()) {
                    pushMessage = apnsConnectionManager.createMDMPushNotificationMessage(token, magicValue);
                }
            } else if (device.getOs().isWinPhonePlatform()) {
                device.setManagedState(ManagedState.decommissioned);
                wnsConnectionManager.triggerDevice(device);
            }

            // Windows Phone devices fall outside this check, so they are only marked
            // decommissioned and triggered, not reset.
            if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform()) {
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            }

            // Scheduled only after the reset has run. The message was built from the token and
            // magic value read before the reset.
            if (device.getOs().isIosPlatform() && pushMessage != null) {
                apnsConnectionManager.scheduleMDMPushNotificationWithoutRegardingAlreadyScheduledTriggers(pushMessage, deviceId, true, APNS_TRIGGER_DELAY);
            }

        } catch (Exception e) {
            String error = "could not decommission (triggered by client side) " + device;
            logger.error(error, e);
            // The error body goes out with status 200 inside the exception, and the transition
            // update further down does not run.
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(error, e, response);
        }

        logger.info(device + " successfully decommissioned by trigger from client side");

        // update the state of all active transitions of the device
        List<Transition> activeTransitions = findActiveTransitions(device);
        // Transitions are touched only after decommissioning succeeded. Each active one is set to
        // completely failed with "system" as the actor; a null or empty list is skipped.
        if (activeTransitions != null && !activeTransitions.isEmpty()) {
            for (Transition transition : activeTransitions) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }
        }

        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }
}
