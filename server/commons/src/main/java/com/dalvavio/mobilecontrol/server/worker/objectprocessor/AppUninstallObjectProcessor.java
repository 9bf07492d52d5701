/*
 * Dispatches an app uninstall transition by device platform. iOS, Windows desktop and Android
 * devices not enrolled in Android for Work get a push (APNS, WNS or GCM), so the device removes
 * the app itself. For enrolled Android devices the server uninstalls directly through
 * AndroidForWorkConnectionManager. It uses the device's AfW id, the assigned user's Google user id
 * and the transition's appIdentifier property, then records success or a failure code derived from
 * the error.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.IOException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Processes an app uninstallation transition.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppUninstallObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(AppUninstallObjectProcessor.class);

    /**
     * Used only for Android devices enrolled in Android for Work.
     */
    @Inject
    private AndroidForWorkConnectionManager androidForWorkConnectionManager;

    /**
     * iOS uses APNS, Android without Android for Work uses GCM and Windows desktop uses WNS.
     * Enrolled Android devices uninstall through the AfW API. Other platforms are rejected with -64.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {

            // Read for every Android device but passed on only to uninstallApp.
            String afwDeviceId = device.getPropertyValue("afw_android_id");

            // Unlike install, the managed object type is not checked; any unenrolled device gets a
            // GCM push.
            if (!DeviceUtils.isAfwEnrolled(device)) {
                // device is not enrolled in android for work, trigger with regular gcm
                triggerDeviceViaGCM(transition, device);
            } else {
                // device is enrolled in AfW, trigger with AfW
                if (transition.getDevice().getUser() == null) {
                    LOGGER.error("cancel uninstall app transition because " + device + " is Android for Work-enrolled but has no assigned user");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -106, "system");
                    return;
                }

                String afwUserId = transition.getDevice().getUser().getPropertyValue("google_user_id");
                if (afwUserId == null || afwUserId.isEmpty()) {
                    LOGGER.error("cancel uninstall app transition because " + device + " is Android for Work-enrolled but AfW user id is unknown");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -106, "system");
                    return;
                }

                // The app to remove comes from the transition's own appIdentifier property, not
                // from a managed object revision.
                String appIdentifier = transition.getPropertyValue("appIdentifier");
                // Success is set only when uninstallApp returns normally. An IOException fails the
                // transition with the code that getAfwUnInstallError derives from the exception
                // message.
                try {
                    androidForWorkConnectionManager.uninstallApp(transition.getCustomer().getCustomerId(),
                            afwUserId, afwDeviceId, appIdentifier);
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                } catch (IOException e) {
                    LOGGER.error("failed to uninstall app from " + device
                            + " with reason " + e.getMessage());
                    int errorCode = getAfwUnInstallError(e.getMessage());
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, errorCode, "system");
                    return;
                }
            }
        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else {
            LOGGER.error("handle transition called for " + this.getClass()
                            + " on os " + device.getOs() + " (which is unsupported)");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        }
    }
}
