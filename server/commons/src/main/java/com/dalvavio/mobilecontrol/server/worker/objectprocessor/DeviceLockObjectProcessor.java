/*
 * Pushes a lock trigger through the channel matching the device's operating system: APNS for iOS,
 * GCM for Android and WNS for Windows Phone, using trigger methods inherited from
 * AbstractObjectProcessor. A device matching none of these three checks gets no trigger and no
 * state change here.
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
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DeviceLockObjectProcessor extends AbstractObjectProcessor {

    /**
     * MANDATORY overrides the class-level NOT_SUPPORTED for this method, so the container rejects
     * a call made without an active transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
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
