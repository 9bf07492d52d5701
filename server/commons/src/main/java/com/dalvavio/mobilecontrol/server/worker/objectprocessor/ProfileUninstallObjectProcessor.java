/*
 * Triggers a profile uninstall by waking the device over its platform's push channel: iOS through
 * the inherited APNS trigger, and Android through the inherited GCM trigger with no property
 * prefix. Windows Phone is rejected with STATE_COMPLETELY_FAILED and code -64. Android IoT and any
 * other platform match no branch, so the transition is not changed here.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class ProfileUninstallObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(ProfileUninstallObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);

        } else if (device.getOs().isAndroidPlatform()) {
            // Only isAndroidPlatform is tested, so Android IoT devices do not reach this trigger.
            triggerDeviceViaGCM(transition, device);

        } else if (device.getOs().isWinPhonePlatform()) {

            // no support for Windows Phone

            LOGGER.error("handle transition called for " + this.getClass() + " on windows phone (which is unsupported)");
            // -64 is the same code the schedule-OS-update and scream processors record for an
            // unsupported platform.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                            -64,
                                            "system");

        }

    }

}
