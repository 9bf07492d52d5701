/*
 * Sends the SMSec decommission trigger to Android devices by passing the "smsec_app." prefix to
 * the inherited GCM trigger. Android IoT and every other platform match no branch, so their
 * transition is left unchanged here.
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
@Interceptors({ DebugMethodCallInterceptor.class })
public class SMSecDecommissionObjectProcessor extends AbstractObjectProcessor {

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device, "smsec_app.");
        }

    }

}
