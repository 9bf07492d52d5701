package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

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
public class ResetAppProtectionPasswordObjectProcessor extends AbstractObjectProcessor {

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
