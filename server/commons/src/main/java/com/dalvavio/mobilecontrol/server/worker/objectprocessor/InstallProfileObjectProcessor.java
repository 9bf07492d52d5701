/*
 * Pushes a configuration profile install to iOS, macOS or Android devices, after checking that the
 * profile revision supports the device's platform. Unlike the other processors, the entry method
 * runs in a new transaction of its own (REQUIRES_NEW), so its state updates commit independently
 * of the caller's transaction. Any other platform fails with -64.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * TransitionHandler for assigning a configuration to a device
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class InstallProfileObjectProcessor extends AbstractObjectProcessor {
    private static final Logger LOGGER = Logger.getLogger(InstallProfileObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        // A platform mismatch fails the transition with -13 and returns before any trigger is
        // sent.
        if (!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(),
                transition.getManagedObjectRevision())) {
            LOGGER.error("cancel install profile transition because " + device + " does not have the required platform");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -13, "system");
            return;
        }

        if (device.getOs().isIosPlatform() || device.getOs().isMacOsPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else {
            LOGGER.error("handle " + transition + " for object processor " + this.getClass() + " for " + device
                    + " is unsupported");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        }
    }
}
