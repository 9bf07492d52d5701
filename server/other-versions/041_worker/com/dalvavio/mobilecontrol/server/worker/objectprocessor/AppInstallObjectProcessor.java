/*
 * Starts an app install on a device, either through an MDM push or through a direct Android for
 * Work (AfW) install call. handleTransitionSpecific first checks that the revision supports the
 * platform, then routes by platform. AfW-enrolled Android devices go to handleAfwAppInstallation,
 * which checks the app type, the user and the revision, then calls the AfW connection manager and
 * closes the transition at once. Every rejection sets state -3 with its own error code and
 * returns. The entry method needs an existing transaction.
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
public class AppInstallObjectProcessor extends AbstractObjectProcessor {
    private static final Logger LOGGER = Logger.getLogger(AppInstallObjectProcessor.class);

    // Shared prefix of the log messages for rejected install transitions.
    private static final String CANCEL_INSTALL_BECAUSE = "cancel install app transition because ";
    
    @Inject
    private AndroidForWorkConnectionManager androidForWorkConnectionManager;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();
        // Both values are read before the platform check, so the transition must carry a managed
        // object revision even when it is then rejected.
        ManagedObjectType managedObjectType = transition.getManagedObjectRevision().getManagedObjectType();
        Long managedObjectRevisionId = transition.getManagedObjectRevision().getManagedObjectRevisionId();

        if (!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(),
                transition.getManagedObjectRevision())) {
            LOGGER.error(CANCEL_INSTALL_BECAUSE + device + " does not have the required platform");
            transition.updateTransitionState(-3, -13, "system");
            return;
        }

        if (device.getOs().isIosPlatform()) {
            // all iOS triggers go via APNS
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform() && DeviceUtils.isAfwEnrolled(device)) {
            handleAfwAppInstallation(transition, device, managedObjectType, managedObjectRevisionId);
        } else if (device.getOs().isAndroidPlatform()) {
            // An AfW approved app on a device that is not AfW-enrolled fails with -113, and no GCM
            // push is sent.
            if (ManagedObjectType.afwapprovedapp.equals(managedObjectType)) {
                LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                        + " is not Android for Work-enrolled but install AfW approved app transition was triggered.");
                transition.updateTransitionState(-3, -113, "system");
                return;
            }

            triggerDeviceViaGCM(transition, device);
        } else if (device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else {
            LOGGER.error("handle " + transition + " for object processor " + this.getClass() + " for " + device
                    + " is unsupported");
            transition.updateTransitionState(-3, -64, "system");
        }
    }

    // A regular app type on an AfW device fails with -112, while any other type, such as
    // afwapprovedapp, goes on. A missing user and a missing AfW user id both fail with -106, so
    // that code alone does not tell them apart.
    protected void handleAfwAppInstallation(Transition transition, Device device, ManagedObjectType managedObjectType,
            Long managedObjectRevisionId) {
        if (ManagedObjectType.app.equals(managedObjectType)) {
            LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                    + " is Android for Work-enrolled but install app transition was triggered.");
            transition.updateTransitionState(-3, -112, "system");
            return;
        }

        if (transition.getDevice().getUser() == null) {
            LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                    + " is Android for Work-enrolled but has no assigned user");
            transition.updateTransitionState(-3, -106, "system");
            return;
        }

        // isEmpty below rejects both a null and an empty google_user_id.
        String afwUserId = transition.getDevice().getUser().getPropertyValue("google_user_id");

        if (StringUtils.isEmpty(afwUserId)) {
            LOGGER.error(CANCEL_INSTALL_BECAUSE + device
                    + " is Android for Work-enrolled but AfW user id is unknown");
            transition.updateTransitionState(-3, -106, "system");
            return;
        }

        // The approved app record is looked up by the managed object revision id; if there is no
        // record, the transition fails with -27.
        ApprovedAfwAppRevision appRevision = em.find(ApprovedAfwAppRevision.class, managedObjectRevisionId);
        if (appRevision == null) {
            LOGGER.error(
                    "cancel install app transition because no Android for Work AppRevision was found for revision id "
                            + managedObjectRevisionId);
            transition.updateTransitionState(-3, -27, "system");
            return;
        }

        String appProductId = appRevision.getProductId();
        // The device's AfW id is read from its afw_android_id property and passed on as is.
        String afwDeviceId = device.getPropertyValue("afw_android_id");
        try {
            androidForWorkConnectionManager.installApp(transition.getCustomer().getCustomerId(), afwUserId,
                    afwDeviceId, appProductId);

            // the state is set to 'succeeded' right away; the installation itself is done by AfW
            transition.updateTransitionState(100, 0, "system");
        } catch (IOException e) {
            LOGGER.error("failed to install app on " + device + " with reason " + e.getMessage());
            // The inherited getAfwUnInstallError maps the exception message to a transition error
            // code; the uninstall processor uses the same mapping.
            final int errorCode = getAfwUnInstallError(e.getMessage());
            transition.updateTransitionState(-3, errorCode, "system");
        }
    }
}
