/*
 * Sends the scream command over APNS only when three checks pass in order: the device is iOS, its
 * OS version passes the "10.3" comparison, and lost mode is enabled. The first failing check fails
 * the transition with STATE_COMPLETELY_FAILED: code -64 for the platform and version checks, and
 * -121 for lost mode. Because the checks form a single if-else chain, exactly one outcome is
 * written per call.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsUtils;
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
public class ScreamObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(ScreamObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition) {
        LOGGER.debug("handleTransition()");

        Device device = transition.getDevice();

        if (!device.getOs().isIosPlatform()) {
            LOGGER.info("cancelling scream because " + device + " is not an iOS device");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -64,
                                           "system");
        } else if (OsUtils.compareVersion(device.getOs().getVersion(), "10.3") < 0) {
            // Reached when compareVersion returns a negative value for the device's version
            // against "10.3"; a zero or positive result moves on to the lost-mode check. The log
            // line names the required version, not the device's.
            final String requiredOsVersion = "10.3";
            LOGGER.info(
                        "cancelling scream because " + device + " OS version " + requiredOsVersion + " is required");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -64,
                                           "system");
        } else if (!DeviceUtils.isIosDeviceLostModeEnabled(device)) {
            // The lost-mode check uses its own code, -121, so it can be told apart from the
            // platform and version failures.
            LOGGER.info("cancelling scream because " + device + " is not in Lost Mode");
            transition
                    .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                           -121,
                                           "system");
        } else {
            // The device is contacted only here, after all three checks have passed.
            triggerDeviceViaAPNS(transition, device);
        }

    }

}
