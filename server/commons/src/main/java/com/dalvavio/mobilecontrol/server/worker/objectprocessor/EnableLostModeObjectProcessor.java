/*
 * Stores the lock screen texts for iOS lost mode on the device, then triggers it over APNS. Two
 * guards run in order: a non-iOS device fails with -64 and an unsupervised iOS device fails with
 * -98, and neither stores anything. Only non-blank values of the transition properties
 * lockScreenFootnote, lockScreenMessage and lockScreenPhonenumber are copied, under the keys that
 * DisableLostModeObjectProcessor later removes.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * transition handler to enable the lost mode for an ios device.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class EnableLostModeObjectProcessor extends AbstractObjectProcessor {
    private static final Logger LOGGER = Logger.getLogger(EnableLostModeObjectProcessor.class);

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition) {
        LOGGER.debug("handleTransition()");

        final Device device = transition.getDevice();

        if (!device.getOs().isIosPlatform()) {
            LOGGER.info("cancelling enable lost mode because " + device + " is not an iOS device");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        } else if (!DeviceUtils.isIosDeviceSupervised(device)) {
            LOGGER.info("cancelling enable lost mode because " + device + " is not supervised");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -98, "system");
        } else {
            String val = transition.getPropertyValue("lockScreenFootnote");
            // A blank or missing value skips the write, so any value stored earlier under the same
            // key stays. For example, enabling again without a footnote keeps the old footnote.
            if (StringUtils.isNotBlank(val)) {
                device.setProperty("LostMode footnote", val, DevicePropertyType.server);
            }

            val = transition.getPropertyValue("lockScreenMessage");
            if (StringUtils.isNotBlank(val)) {
                device.setProperty("LostMode message", val, DevicePropertyType.server);
            }

            val = transition.getPropertyValue("lockScreenPhonenumber");
            if (StringUtils.isNotBlank(val)) {
                device.setProperty("LostMode phonenumber", val, DevicePropertyType.server);
            }

            // The trigger is sent even when all three values were blank and nothing was stored.
            triggerDeviceViaAPNS(transition, device);
        }
    }
}
