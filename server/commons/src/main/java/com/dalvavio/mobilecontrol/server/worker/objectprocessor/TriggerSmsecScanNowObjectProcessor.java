/*
 * Handles a transition by pushing a trigger through GCM to its device, and only when that device
 * runs Android.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * This class handles the execution of the trigger SMSec scan now transition.
 * Android devices are triggered via GCM.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class TriggerSmsecScanNowObjectProcessor extends AbstractObjectProcessor {
    
    /**
     * Must be called inside an existing transaction, although the class default is none. For any
     * platform other than Android nothing is sent.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        if (device.getOs().isAndroidPlatform()) {
            // Unlike the two-argument calls in the other processors, this one passes "smsec_app."
            // as a third argument.
            triggerDeviceViaGCM(transition, device, "smsec_app.");
        }
    }
}
