/*
 * Sends the wake-up push for a wipe over the channel that matches the device platform: APNS for
 * iOS and macOS, GCM for Android, and WNS for Windows Phone and desktop Windows. Any other
 * platform matches no branch, so the transition is left unchanged. Requires the caller's
 * transaction.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class DeviceWipeObjectProcessor extends AbstractObjectProcessor {

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        final Device device = transition.getDevice();

        // macOS shares this APNS branch with iOS.
        if (device.getOs().isIosPlatform() || device.getOs().isMacOsPlatform()) {
            // all iOS triggers go via APNS
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }
}
