/*
 * Dispatches a scheduled remove-lock-code transition to its device through the inherited push
 * trigger for its platform: APNS for iOS, GCM for Android and WNS for Windows Phone. A device on
 * any other platform gets no trigger, and its transition is left unchanged.
 */
package com.dalvavio.mobilecontrol.server.core.removelockcode;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class RemoveLockCodeObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -2576896183292905813L;

    // MANDATORY requires an active caller transaction, and the container rejects any call made
    // without one.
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
