/*
 * Clears the stored lost mode data of an iOS device and then pushes the change over APNS. A
 * non-iOS device fails with -64 instead, and none of its properties are touched. Removal is by
 * exact key, so the names must match those that EnableLostModeObjectProcessor writes. Must run
 * inside the caller's transaction.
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

/**
 * transition handler to disable the lost mode for an ios device.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class DisableLostModeObjectProcessor extends AbstractObjectProcessor {
    private static final Logger LOGGER = Logger.getLogger(DisableLostModeObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition) {
        LOGGER.debug("handleTransition()");

        final Device device = transition.getDevice();

        // The platform check comes first, so properties are only ever removed from iOS devices.
        if (!device.getOs().isIosPlatform()) {
            LOGGER.info("cancelling disable lost mode because " + device + " is not an iOS device");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        } else {
            // remove the stored lost mode data from the device
            device.removeProperty("LostMode footnote");
            device.removeProperty("LostMode message");
            device.removeProperty("LostMode phonenumber");
            // "LostMode recover" is also removed, although the enable processor never stores it.
            device.removeProperty("LostMode recover");

            // The trigger is sent only after all four properties have been removed.
            triggerDeviceViaAPNS(transition, device);
        }
    }
}
