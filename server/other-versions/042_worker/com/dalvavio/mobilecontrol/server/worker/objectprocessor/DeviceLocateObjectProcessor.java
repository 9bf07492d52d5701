/*
 * Wakes a device over its platform's push channel so that it reports its location. iOS gets a
 * silent app push whose result is turned into a transition state here, Android uses GCM, and the
 * Windows kinds use WNS, with a version check choosing the route for phone and desktop.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.worker.scheduler.ObjectProcessor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DeviceLocateObjectProcessor extends ObjectProcessor {

    /**
     * Sends the silent app push for iOS; only triggerIOSAppForLocate reads it.
     */
    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    /**
     * MANDATORY overrides the class default NOT_SUPPORTED, so this must be called inside an
     * existing transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            triggerIOSAppForLocate(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            // Windows Phone takes WNS when the version check passes and falls back to the app MPNS
            // trigger otherwise.
            if(DeviceUtils.isWindowsMajorVersionOver10(device)) {
                triggerDeviceViaWNS(transition, device);
            } else {
                triggerDeviceViaAppMPNS(transition, device);
            }
        } else if (device.getOs().isWinDesktopPlatform()) {
            // Windows desktop has no fallback: when the version check fails, nothing is sent and
            // the transition state is left unchanged here.
            if(DeviceUtils.isWindowsMajorVersionOver10(device)) {
                triggerDeviceViaWNS(transition, device);
            }
        } else if (device.getOs().isWinIotPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }

    }

    /**
     * Sends the silent command "Synchronize" with both further arguments null and maps each
     * AppApnsResult to a state: successful gives 6 with code 0, the four named failures give -3
     * with codes -60 to -63, and any other result gives -3 with -27.
     */
    private void triggerIOSAppForLocate(Transition transition, Device device) {
        AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);

        switch (result) {
            case successful:
                transition.updateTransitionState(6, 0, "system");
                break;

            case noDeviceAppApnsToken:
                transition.updateTransitionState(-3, -60, "system");
                break;

            case noDeviceUdid:
                transition.updateTransitionState(-3, -61, "system");
                break;

            case noAppApnsData:
                transition.updateTransitionState(-3, -62, "system");
                break;

            case connectionFailed:
                transition.updateTransitionState(-3, -63, "system");
                break;

            default:
                // any other result
                transition.updateTransitionState(-3, -27, "system");

        }
    }

}
