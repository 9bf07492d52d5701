/*
 * Starts an app uninstall. Most devices are pushed to check in; Android for Work-enrolled devices
 * instead have AfW remove the app directly. The AfW path checks the assigned user and its AfW user
 * id, then calls the connection manager. It sets state 100 at once on success, or state -3 with a
 * mapped error code on an IOException. Must be called within an existing transaction.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.io.IOException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class AppUninstallObjectProcessor extends AbstractObjectProcessor {
    private static final Logger LOGGER = Logger.getLogger(AppUninstallObjectProcessor.class);

    @Inject
    private AndroidForWorkConnectionManager androidForWorkConnectionManager;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        final Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            // all iOS triggers go via APNS
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform() && DeviceUtils.isAfwEnrolled(device)) {
            handleUninstallAfwApp(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else {
            LOGGER.error(
                    "handle transition called for " + getClass() + " on os " + device.getOs() + " (which is unsupported)");
            transition.updateTransitionState(-3, -64, "system");
        }
    }

    // Both guards fail with -106 and return before any AfW call is made.
    protected void handleUninstallAfwApp(Transition transition, Device device) {
        if (transition.getDevice().getUser() == null) {
            LOGGER.error("cancel uninstall app transition because " + device
                    + " is Android for Work-enrolled but has no assigned user");
            transition.updateTransitionState(-3, -106, "system");
            return;
        }
        final String afwUserId = transition.getDevice().getUser().getPropertyValue("google_user_id");
        if (StringUtils.isEmpty(afwUserId)) {
            LOGGER.error("cancel uninstall app transition because " + device
                    + " is Android for Work-enrolled but AfW user id is unknown");
            transition.updateTransitionState(-3, -106, "system");
            return;
        }

        // The app to remove is named by the transition's appIdentifier property, and the device by
        // its afw_android_id property; both are passed to AfW as is.
        final String appIdentifier = transition.getPropertyValue("appIdentifier");
        final String afwDeviceId = device.getPropertyValue("afw_android_id");

        try {
            androidForWorkConnectionManager.uninstallApp(transition.getCustomer().getCustomerId(), afwUserId,
                    afwDeviceId, appIdentifier);

            // the state is set to 'succeeded' right away; the uninstallation itself is done by AfW
            transition.updateTransitionState(100, 0, "system");
        } catch (IOException e) {
            LOGGER.error("failed to uninstall app from " + device + " with reason " + e.getMessage());
            // Uses the same message-to-code mapping as AfW installs.
            int errorCode = getAfwUnInstallError(e.getMessage());
            transition.updateTransitionState(-3, errorCode, "system");
        }
    }
}
