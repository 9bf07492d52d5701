/*
 * Pushes a message notification to a device over its platform's channel and records the result on
 * the Transition. handleTransitionSpecific first rejects devices whose managed state is
 * notManaged. It then dispatches: iOS goes through the app APNS connection manager in
 * triggerIOSAppForMessage, Android and Android IoT go through the inherited GCM triggers (with or
 * without the "smsec_app." prefix, depending on enrollment), and Windows Phone goes through app
 * MPNS. Each failure path writes STATE_COMPLETELY_FAILED with its own negative code and "system"
 * as the actor, while a successful APNS send writes STATE_NOTIFIED with code 0.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class MessageObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(MessageObjectProcessor.class);

    // Used only for iOS message pushes; the config object and the trigger helpers used below are
    // not declared here and come from AbstractObjectProcessor.
    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    // Sends the push and maps each AppApnsResult to a transition outcome. Only connectionFailed
    // goes through the retry logic. A missing device token, a missing UDID or missing app APNS
    // data fails the transition at once with -60, -61 or -62.
    private void triggerIOSAppForMessage(Transition transition, Device device) {

        AppApnsResult result = apnsConnectionManagerForApp.sendMessageNotification(device);
        switch (result) {
            case successful:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                                0,
                                                "system");
                break;
            case noDeviceAppApnsToken:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                -60,
                                                "system");
                break;
            case noDeviceUdid:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                -61,
                                                "system");
                break;
            case noAppApnsData:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                -62,
                                                "system");
                break;
            case connectionFailed:
                // The retry limit and delay come from the core notify settings, and -63 is the
                // code passed along for a failed connection.
                retryTransitionOrCompletelyFailed(transition,
                                                  -63,
                                                  config.getCoreMaxNotifyRetries(),
                                                  config.getCoreNotifyRetryDelay());
                break;
            // Catches any AppApnsResult value not listed above and fails the transition with -27.
            default:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                -27,
                                                "system");
                break;
        }

    }

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition) {

        LOGGER.debug("handleTransition()");

        Device device = transition.getDevice();

        // only send message to device if it is managed
        if (device.getManagedState() == ManagedState.notManaged) {
            LOGGER.info("cancel sending message to device because " + device + " is not managed");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -55,
                                           "system");
            return;
        }

        // A platform that matches none of the iOS, Android or Windows Phone branches leaves the
        // transition state unchanged here.
        if (device.getOs().isIosPlatform()) {
            triggerIOSAppForMessage(transition, device);

        } else if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {

            // SMC-enrolled and container-only devices use the default GCM trigger, and
            // SMSec-enrolled devices use the "smsec_app." prefix. An Android device with none of
            // these enrollments fails with -51.
            if (DeviceUtils.isSmcEnrolledSomehow(device) || DeviceUtils.isDalvavioContainerOnlyEnrolled(device)) {
                // trigger via core-app
                triggerDeviceViaGCM(transition, device);
            } else if (DeviceUtils.isSmSecAppEnrolled(device)) {
                triggerDeviceViaGCM(transition, device, "smsec_app.");
            } else {
                LOGGER.info("cancel sending message to device because " + device + " found no proper GCM information");
                transition
                        .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                               -51,
                                               "system");
                // The return ends handling right after the -51 failure is written.
                return;
            }

        } else if (device.getOs().isWinPhonePlatform()) {

            // trigger via app MPNS
            triggerDeviceViaAppMPNS(transition, device);
        }

    }

}
