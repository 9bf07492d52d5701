/*
 * Schedules an OS update for iOS devices only. Any other platform fails the transition with
 * STATE_COMPLETELY_FAILED and code -64, and an iOS device is woken through the inherited APNS
 * trigger.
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
public class ScheduleOsUpdateObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(ScheduleOsUpdateObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition) {

        LOGGER.debug("handleTransition()");

        Device device = transition.getDevice();

        // The check tests only isIosPlatform, so a macOS device is also refused here.
        if (!device.getOs().isIosPlatform()) {
            LOGGER.info("cancelling device schedule os update because " + device + " is not a iOS device");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -64,
                                           "system");
            // The early return keeps the APNS trigger from running after the transition has been
            // failed with -64.
            return;
        }

        triggerDeviceViaAPNS(transition, device);
    }

}
