/*
 * Dispatches a scheduled profile-uninstall transition to its device by platform. iOS devices go
 * through the inherited APNS trigger and Android devices through the GCM trigger. Windows Phone
 * devices instead have the transition marked completely failed, and a device on any other platform
 * is left untouched.
 */
package com.dalvavio.mobilecontrol.server.core.profileuninstall;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ProfileUninstallObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = 7794552464744315018L;

    @Inject
    private Logger logger;

    // MANDATORY makes the container reject a call that has no active transaction, so the state
    // change below joins the caller's transaction instead of committing on its own.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    @Override
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinPhonePlatform()) {
            logger.error("handle transition called for " + this.getClass() + " on windows phone (which is unsupported)");
            // -64 is the same code the wizard sets when it cancels a transition for an unsupported
            // platform.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        }

    }

}
