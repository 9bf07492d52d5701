/*
 * Creates profile-uninstall transitions for one device, a list of devices, or the matching devices
 * of given device groups. Each entry point ends in a private helper. The helper loads the device,
 * checks it against the session customer, picks the profile id by platform and names the
 * transition after the profile and its version. It then marks the transition new, fails it for an
 * unsupported platform or unmanaged device, persists it and passes it to the transition state
 * handler. The batch methods call the helper directly, so all their devices share the single
 * REQUIRES_NEW transaction of that call. JPA failures become an ErrorEvent and a
 * PersistenceOperationException that share a generated id.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class ProfileUninstallWizard implements Serializable {

    private static final long serialVersionUID = 4411345184015655543L;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private Event<ErrorEvent> errorEvents;

    // Background batch over groups: a device is chosen only if its OS platform equals that of the
    // device the profile was read from, e.g. a profile from an iOS device picks only the groups'
    // iOS devices.
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void uninstallProfileForGroups(List<Long> deviceGroupIds, InstalledProfile installedProfile, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // One try spans all devices, so the first PersistenceOperationException stops the loop and
        // the remaining devices get no transition; a SecurityException is not caught and leaves
        // the method.
        try {
            List<Device> selectedDeviceFromGroup = new ArrayList<>();
            // A group id given twice adds its devices twice, and each copy later gets its own
            // transition.
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                for (Device device : deviceGroup.getDevices()) {
                    if (device.getOs().getPlatform().equals(installedProfile.getDevice().getOs().getPlatform())) {
                        selectedDeviceFromGroup.add(device);
                    }
                }
            }
            // Reached when no group id is given, when the groups hold no devices, or when no
            // device matches the platform.
            if (selectedDeviceFromGroup.isEmpty()) {
                logger.info("cancelling uninstall profile transition because selected groups do not contain any devices");
                return;
            }
            for (Device device : selectedDeviceFromGroup) {
                createUninstallProfileTransition(device.getDeviceId(), installedProfile, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create uninstall profile transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    // Synchronous single-device entry; unlike the helper it returns nothing, and any failure
    // reaches the caller.
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void uninstallProfileForDevice(Long deviceId, InstalledProfile installedProfile, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        createUninstallProfileTransition(deviceId, installedProfile, scheduledDate, customerId, createdBy, transitionCreator);
    }

    // Same loop and stop-on-first-failure rule as the group method, but without the platform
    // filter, so the helper decides per device.
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void uninstallProfileForDevices(List<Long> deviceIds, InstalledProfile installedProfile, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        try {
            for (Long deviceId : deviceIds) {
                createUninstallProfileTransition(deviceId, installedProfile, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create uninstall profile transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    private Transition createUninstallProfileTransition(Long deviceId, InstalledProfile installedProfile, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("createUninstallProfileTransition()");

        try {

            Device device = em.find(Device.class, deviceId);

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create uninstall profile transition for " + device +
                        " with session customer id" + customerId);
            }

            // Android uses the profile UUID. iOS uses the UUID for a provisioning profile and
            // flags it as such, and uses the identifier otherwise. Any other platform leaves a
            // null id and false, and its transition is failed below.
            String profileId = null;
            boolean uninstallProvisioningProfile = false;
            if (device.getOs().isAndroidPlatform()) {
                profileId = installedProfile.getUuid();
            } else if (device.getOs().isIosPlatform() && installedProfile.getProvisioningProfile()) {
                profileId = installedProfile.getUuid();
                uninstallProvisioningProfile = true;
            } else if (device.getOs().isIosPlatform()) {
                profileId = installedProfile.getIdentifier();
            }

            Transition transition = TransitionUtils.createUninstallProfileTransition(
                    device, profileId, uninstallProvisioningProfile, scheduledDate, createdBy, transitionCreator);

            StringBuilder sb = new StringBuilder();
            sb.append(installedProfile.getName());

            // Appends the version only if it is set and not already at the end of the name: name
            // "Mail" with version "2" gives "Mail (2)", name "Mail (2)" stays as is, and a null or
            // empty version keeps the bare name.
            if (installedProfile.getVersion() != null && !installedProfile.getVersion().isEmpty()
                    && !installedProfile.getName().endsWith("(" + installedProfile.getVersion() + ")")) {
                sb.append(" (" + installedProfile.getVersion() + ")");
            }

            transition.setName(sb.toString());

            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check platform and cancel transition, if platform != supported
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                // Every state other than managed fails with -55, not only notManaged; the platform
                // check runs first, so an unsupported unmanaged device gets -64.
                logger.info("cancelling uninstall profile transition because " + device + " is not managed");
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // Failed transitions are stored and passed to the handler just like new ones.
            em.persist(transition);

            transitionStateHandler.handleTransitionState(transition);

            return transition;
        } catch (PersistenceException e) {
            // The same random id goes into the ErrorEvent and the exception message so the two can
            // be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create uninstall profile transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null,
                    createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
