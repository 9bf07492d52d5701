package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Sends a wipe trigger over the device's push channel (APNS for iOS and macOS). Unlike lock,
 * Windows desktop is also covered; both Windows kinds use WNS with no version check. Other platforms get no trigger or
 * state change.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DeviceWipeObjectProcessor extends AbstractObjectProcessor {

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // iOS and macOS share the APNS path.
        if (device.getOs().isIosPlatform() || device.getOs().isMacOsPlatform()) {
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
