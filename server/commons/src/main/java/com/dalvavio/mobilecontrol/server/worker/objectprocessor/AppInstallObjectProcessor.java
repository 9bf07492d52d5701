/*
 * Dispatches an app install transition by device platform, after checking that the managed object
 * revision supports that platform. iOS is woken via APNS and Windows desktop via WNS, so the
 * device carries out the install itself. On Android, enrolment in Android for Work decides the
 * path. Unenrolled devices get a GCM push and must not receive approved AfW app objects. Enrolled
 * devices need an assigned user with a Google user id and an approved AfW app revision, whose
 * product id is installed server-side through AndroidForWorkConnectionManager. Each failed check
 * sets a completely failed state with its own code and returns.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppRevision;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.IOException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Processes an app installation transition.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppInstallObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(AppInstallObjectProcessor.class);
    /**
     * Shared prefix so every cancellation log line starts the same way.
     */
    private static final String CANCEL_INSTALL_BECAUSE = "cancel install app transition because ";

    /**
     * Used only on the enrolled Android path, for installApp.
     */
    @Inject
    private AndroidForWorkConnectionManager androidForWorkConnectionManager;

    /**
     * iOS installs go via APNS, Windows desktop via WNS, and Android devices without Android for Work via GCM. Enrolled
     * devices install directly through the AfW API. Each rejection sets -3 with its own code and
     * returns.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();
        ManagedObjectType managedObjectType = transition.getManagedObjectRevision().getManagedObjectType();
        Long managedObjectRevisionId = transition.getManagedObjectRevision().getManagedObjectRevisionId();

        // Checked before any platform branch; a revision that does not target the device's
        // platform fails with -13 before any push.
        if (!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(), transition.getManagedObjectRevision())) {
            LOGGER.error(CANCEL_INSTALL_BECAUSE + device + " does not have the required platform");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -13, "system");
            return;
        }

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            // Read for every Android device but used only on the enrolled path, as the device id
            // for installApp.
            String afwDeviceId = device.getPropertyValue("afw_android_id");

            if (!DeviceUtils.isAfwEnrolled(device)) {
                // if device is NOT enrolled in android for work
                if (ManagedObjectType.afwapprovedapp.equals(managedObjectType)) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                            + " is not Android for Work-enrolled but install AfW approved app transition was triggered.");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -113, "system");
                    return;
                }
                // device is not enrolled in android for work, trigger with regular gcm
                triggerDeviceViaGCM(transition, device);
            } else {
                // The reverse mismatch: a plain app object on an enrolled device fails with -112,
                // because this branch installs only through AfW.
                if (ManagedObjectType.app.equals(managedObjectType)) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                            + " is Android for Work-enrolled but install app transition was triggered.");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -112, "system");
                    return;
                }

                // device is enrolled in AfW, trigger with AfW
                if (transition.getDevice().getUser() == null) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE + device +
                                    " is Android for Work-enrolled but has no assigned user");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -106, "system");
                    return;
                }

                String afwUserId = transition.getDevice().getUser().getPropertyValue("google_user_id");
                // StringUtils.isEmpty treats both null and "" as missing.
                if (StringUtils.isEmpty(afwUserId)) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE + device +
                                    " is Android for Work-enrolled but AfW user id is unknown");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -106, "system");
                    return;
                }

                ApprovedAfwAppRevision appRevision = null;
                try {
                    // The transition's managed object revision id is used as the primary key of
                    // ApprovedAfwAppRevision.
                    appRevision = em.find(ApprovedAfwAppRevision.class, managedObjectRevisionId);
                } catch (EntityNotFoundException e) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE +
                            "no Android for Work AppRevision was found for revision id " + managedObjectRevisionId);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                    return;
                }

                // em.find returns null when no row matches, so this check covers the not-found
                // case that the exception path does not; both fail with -27.
                if (appRevision == null) {
                    LOGGER.error(CANCEL_INSTALL_BECAUSE +
                            "no Android for Work AppRevision was found for revision id " + managedObjectRevisionId);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                    return;
                }

                String appProductId = appRevision.getProductId();

                // Success is recorded only when installApp returns normally. An IOException fails
                // the transition with the code that getAfwUnInstallError derives from the
                // exception message.
                try {
                    androidForWorkConnectionManager.installApp(transition.getCustomer().getCustomerId(),
                            afwUserId, afwDeviceId, appProductId);
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                } catch (IOException e) {
                    LOGGER.error("failed to install app on " + device
                            + " with reason " + e.getMessage());
                    int errorCode = getAfwUnInstallError(e.getMessage());
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, errorCode, "system");
                    return;
                }
            }
        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else {
            // Platforms other than iOS, Android and Windows desktop fail with -64.
            LOGGER.error("handle " + transition + " for object processor " + this.getClass()
                    + " for " + device + " is unsupported");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
        }
    }

}
