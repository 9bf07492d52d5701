/*
 * Routes a locate request to the push channel that can reach the device, chosen by platform and,
 * for iOS and Windows, by lost mode state or OS version. handleTransitionSpecific picks the
 * channel. The inherited trigger helpers send the push and update the transition, except on the
 * iOS app path, where triggerIOSAppForLocate maps the push result to a transition state itself.
 * The class opts out of transactions by default, but its entry method is MANDATORY, so it must run
 * inside a transaction the caller already holds.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class DeviceLocateObjectProcessor extends AbstractObjectProcessor {

    // Sends silent pushes over the app's own APNS connection; it is used only for iOS locate when
    // lost mode is off.
    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        final Device device = transition.getDevice();

        // With lost mode on, the MDM APNS channel is used; otherwise the app is woken to report
        // the location.
        if (device.getOs().isIosPlatform()) {
            if (DeviceUtils.isIosDeviceLostModeEnabled(device)) {
                triggerDeviceViaAPNS(transition, device);
            } else {
                triggerIOSAppForLocate(transition, device);
            }
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            // Windows Phone devices that pass the version check are reached over WNS; the others
            // are reached through the app over MPNS.
            if (DeviceUtils.isWindowsMajorVersionOver10(device)) {
                triggerDeviceViaWNS(transition, device);
            } else {
                triggerDeviceViaAppMPNS(transition, device);
            }
        } else if (device.getOs().isWinDesktopPlatform()) {
            // When the version check fails, desktop Windows gets no trigger and no state change.
            // The same holds for any platform not matched here, such as macOS.
            if (DeviceUtils.isWindowsMajorVersionOver10(device)) {
                triggerDeviceViaWNS(transition, device);
            }
        } else if (device.getOs().isWinIotPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }

    /**
     * Triggers the iOS device through the app to get new locate information.
     *
     * @param transition transition whose progress is updated
     * @param device device to trigger
     */
    private void triggerIOSAppForLocate(Transition transition, Device device) {
        // The "Synchronize" command is sent with two null extra arguments, and the returned enum
        // decides the transition state below.
        AppApnsResult appApnsResult = apnsConnectionManagerForApp.sendSilentCommandPushNotification(
                device, "Synchronize", null, null);

        switch (appApnsResult) {
            // Success moves the transition to STATE_NOTIFIED with code 0, not to a final state.
            case successful:
                // handled as if the device is triggered properly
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

            // Only a connection failure goes to retryTransitionOrCompletelyFailed, with error code
            // -63 and the configured notify retry limit and delay.
            case connectionFailed:
                retryTransitionOrCompletelyFailed(transition, -63,
                        config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
                break;

            // Any result not listed above fails the transition with -27.
            default:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                break;
        }
    }
}
