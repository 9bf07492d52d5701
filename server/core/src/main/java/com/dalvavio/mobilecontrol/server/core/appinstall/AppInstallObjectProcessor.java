/*
 * Decides whether an install-app transition can proceed on its target device and, if so, hands it
 * to the inherited trigger method for the device's platform. The checks run in a fixed order:
 * platform support for the managed object revision, then OS version support, then iOS-or-Android
 * dispatch. Any failed check marks the transition completely failed with a numeric code and stops.
 */
package com.dalvavio.mobilecontrol.server.core.appinstall;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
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
public class AppInstallObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -3941912884630403517L;

    @Inject
    private Logger logger;

    // MANDATORY makes the container reject a call that has no active transaction, so the state
    // updates below always join the caller's transaction even though the bean's default is
    // NOT_SUPPORTED.
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // The platform check runs first and returns early, so a device on an unsupported platform
        // gets code -13 and never reaches the version check.
        if (!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(), transition.getManagedObjectRevision())) {
            logger.error("cancel install app transition because " + device + " has not the required platform");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -13, "system");
            return;
        }

        // A device whose platform passes but whose OS version is not supported gets code -64, the
        // same code as the unknown-platform branch below.
        if (!ManagedObjectUtils.isOsSupported(device.getOs(), transition.getManagedObjectRevision())) {
            logger.info("cancel install app transition because " + device + " has not the required os version");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        } else {

            // iOS is tested before Android; any other platform falls through to the final failure
            // branch.
            if (device.getOs().isIosPlatform()) {
                triggerDeviceViaAPNS(transition, device);
            } else if (device.getOs().isAndroidPlatform()) {
                triggerDeviceViaGCM(transition, device);
            } else {
                logger.error("handle " + transition + " for object processor " + getClass() + " for " + device +
                        " is unsupported");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            }
        }
    }
}
