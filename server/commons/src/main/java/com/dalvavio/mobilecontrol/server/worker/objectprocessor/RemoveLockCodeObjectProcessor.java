/*
 * Handles a transition by pushing a trigger to its device over the channel of the device's
 * platform: APNS for iOS, GCM for Android and WNS for Windows Phone. A device on any other
 * platform is not triggered.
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
@Interceptors({DebugMethodCallInterceptor.class})
public class RemoveLockCodeObjectProcessor extends AbstractObjectProcessor {

    // The class runs without a transaction, but this method must be called inside an existing one.
    // The checks run in the order iOS, Android, Windows Phone, and the first match decides.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    @Override
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }
}
