package com.dalvavio.mobilecontrol.server.core.resetappprotection;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * triggers transitions created by ResetAppProtectionPasswordWizard
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ResetAppProtectionPasswordObjectProcessor extends ObjectProcessor {

    /**
     * serialization id
     */
    private static final long serialVersionUID = -3772765995069971104L;

    /**
     * handles transition type specific part of transition
     *
     * @param transition transition to handle
     */
    @Override
    @SuppressWarnings("PMD.LawOfDemeter")
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(final Transition transition) {
        // The transition must carry a device; getDevice() returning null makes the platform check
        // below throw NullPointerException.
        final Device device = transition.getDevice();

        // currently reset password is supported for android only, triggered by gcm
        if (device.getOs().isAndroidPlatform()) {
            // Only Android devices are triggered. Other platforms get no state change here,
            // because the wizard already sets their transitions to status -3 when creating them.
            triggerDeviceViaGCM(transition, device);
        }
    }
}
