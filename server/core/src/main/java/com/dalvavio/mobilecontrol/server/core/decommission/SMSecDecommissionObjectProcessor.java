/*
 * Performs the platform-specific work when an SMSec decommission transition is processed: Android
 * devices get a GCM push trigger that is given the "smsec_app." prefix, while other platforms get
 * nothing. The handler requires and joins the caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.core.decommission;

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
public class SMSecDecommissionObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -762035179877944994L;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Non-Android devices get no trigger here; the SMSec wizard already persists transitions
        // for them in a completely failed state.
        if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device, "smsec_app.");
        }
    }

}
