/*
 * Sends the device-side trigger for an uninstall-app transition, chosen by the device's OS
 * platform. iOS devices are woken through APNS and Android devices through GCM, both using helpers
 * inherited from ObjectProcessor. A Windows Phone transition is logged and set to completely
 * failed at once.
 */
package com.dalvavio.mobilecontrol.server.core.appuninstall;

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
@Interceptors(DebugMethodCallInterceptor.class)
public class AppUninstallObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -3996376179798113873L;

    @Inject
    private Logger logger;

    /**
     * Runs only inside a caller's transaction (MANDATORY), although the class default is
     * NOT_SUPPORTED. A device that matches none of the three platform checks gets no trigger and
     * no state change here.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {

            // for ios devices, trigger the device via apns
            this.triggerDeviceViaAPNS(transition, device);

        } else if (device.getOs().isAndroidPlatform()) {

            // for android devices, trigger the device via gcm
            this.triggerDeviceViaGCM(transition, device);

        } else if (device.getOs().isWinPhonePlatform()) {

            // Code -64 with actor "system" is the same pair the uninstall wizard sets when a
            // device is neither Android nor iOS.
            this.logger.error("handle transition called for " + this.getClass() + " on windows phone (which is unsupported)");

            // execute state change
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");

        }

    }

}
