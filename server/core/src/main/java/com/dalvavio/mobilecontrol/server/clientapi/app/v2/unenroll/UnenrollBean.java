/*
 * Handles a client's request to decommission its own device, all inside one new transaction. The
 * request is checked in a fixed order: inputs first, then the device is loaded, the signature over
 * the raw body is verified, and only then is the body parsed. Next the device is decommissioned in
 * a way that depends on its platform: iOS gets an MDM push, Windows Phone gets a WNS trigger, and
 * Android and iOS have their managed data reset. Finally every active transition of the device is
 * marked as completely failed.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.unenroll;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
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
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Class-level NOT_SUPPORTED means methods run without a transaction unless they say otherwise;
 * handleUnenroll overrides this with REQUIRES_NEW, so the device reset and transition updates
 * commit together.
 */
@Stateless(name = "AppV2UnenrollBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class UnenrollBean extends BeanBase implements Serializable {

    @Inject
    private Logger logger;
    @Inject
    private APNSConnectionManager apnsConnectionManager;
    @Inject
    private WNSConnectionManager wnsConnectionManager;

    private static final long serialVersionUID = -8152628478029239713L;

    // Passed as the delay argument when the iOS push is scheduled, after the data reset has
    // already run in this method.
    private static final long APNS_TRIGGER_DELAY = 15000; // 15 sec


    /**
     * called by client to signal that the device shall be decommissioned.
     *
     * @param deviceId id of the device
     * @param signature signature over the data
     * @param data the unenroll request data
     * @return empty ok response in case of success
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // Order matters: the signature is checked against the stored device certificate before
        // parsing, so an unauthenticated body is never parsed. Each step throws
        // ClientApiOperationException carrying its own error response.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        parseUnenrollData(data, device);
        logger.info("validated and parsed post unenroll request of " + device);


        // #2: trigger device to decommission now
        try {
            // for ios, the decommission apns message is prepared here and sent later
            byte[] pushMessage = null;
            // A missing push token or magic value is only logged; decommissioning still goes
            // ahead, just without any push to the device.
            if (device.getOs().isIosPlatform()) {
                String token = device.getPropertyValue("Apple push server token");
                if (token == null || token.isEmpty()) {
                    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no apns token");
                }
                String magicValue = device.getPropertyValue("iOS MDM Magic Value");
                if (magicValue == null || magicValue.isEmpty()) {
                    logger.info("cannot send ios mdm apns message for user-unenroll because \"" + device + "\" has no magic value");
                }

                // prepare apns to send it later (below)
                if (token != null && !token.isEmpty() && magicValue != null && !magicValue.isEmpty()) {
                    // Built before the data reset below and sent only after it, so the push is
                    // created from the token and magic value as they are before the reset.
                    pushMessage = apnsConnectionManager.createMDMPushNotificationMessage(token, magicValue);
                }

            } else if (device.getOs().isWinPhonePlatform()) {
                // for wns, we simply set the decommissioned state and trigger wns
                device.setManagedState(ManagedState.decommissioned);
                // Windows Phone skips the data reset below; only the managed state is changed and
                // the device is triggered at once.
                wnsConnectionManager.triggerDevice(device);
            }

            // Android and iOS get their managed items removed, and resetAllDeviceData is handed
            // the decommissioned state to apply.
            if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform()) {
                // remove all managed items for ios and android
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
            }

            // now it's time to send the ios decommission apns message
            if (device.getOs().isIosPlatform() && pushMessage != null) {
                // Only reached when both the token and magic value were present; otherwise
                // pushMessage stays null and nothing is sent.
                apnsConnectionManager.scheduleMDMPushNotificationWithoutRegardingAlreadyScheduledTriggers(pushMessage, deviceId, true, APNS_TRIGGER_DELAY);
            }
        } catch (Exception e) {
            String error = "could not decommission (triggered by client side) " + device;
            logger.error(error, e);
            // Any failure in the decommission steps becomes an internal-server-error JSON body
            // sent with HTTP 200, wrapped in the thrown exception together with the cause.
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
            throw new ClientApiOperationException(error, e, response);
        }

        logger.info(device + " successfully decommissioned by trigger from client side");

        // #3: update transition status
        List<Transition> activeTransitions = findActiveTransitions(device);
        // A null or empty list leaves nothing to update; otherwise each active transition is set
        // to completely failed with code -55 and actor "system".
        if (activeTransitions != null && !activeTransitions.isEmpty()) {
            for (Transition transition : activeTransitions) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }
        }
        // Success is an HTTP 200 with no body.
        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        // Supplies the injected logger to the base class, which logs through getLogger().
        return logger;
    }
}
