/*
 * Creates install-app transitions for the latest revision of a managed object, for one device, an
 * explicit device list, or every device in a set of groups whose OS appears in that revision. All
 * three entry points funnel into createInstallAppTransition. That method checks that the device
 * belongs to the caller's customer and builds the transition with a random active cluster node as
 * its executor. It sets the transition to NEW, marks it failed at once for an unsupported platform
 * or an unmanaged device, and persists it either way. The group and list variants are asynchronous
 * and log persistence failures instead of propagating them, while the single-device variant throws
 * to its caller.
 */
package com.dalvavio.mobilecontrol.server.core.appinstall;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
public class AppInstallWizard implements Serializable {

    private static final long serialVersionUID = -5656228412283108030L;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private ManagedObjectRevisionService revisionService;

    // Runs on its own thread in a new transaction, so the caller gets no result or exception back.
    // Private calls below do not pass through the container and share this transaction.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void installAppForGroups(List<Long> deviceGroupIds, Long managedObjectId,
                                    boolean sendManagedSettingsOnly, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        try {

            // The revision is loaded once here only to filter devices by OS;
            // createInstallAppTransition loads it again for each device.
            ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);
            List<Device> selectedDeviceFromGroup = new ArrayList<>();

            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);


                // Holds the revision's OS ids, each mapped to true, so the two-part test below is
                // just a membership check. For example, with revision OSes {3, 5}, a device with
                // OS id 4 gets null and is skipped.
                Map<Long, Boolean> osById = new HashMap<>();
                for (Os os : managedObjectRevision.getOss()) {
                    osById.put(os.getOsId(), true);
                }


                // A group id listed twice in deviceGroupIds adds its devices twice, and each such
                // device then gets two transitions.
                for (Device device : deviceGroup.getDevices()) {
                    if (osById.get(device.getOs().getOsId()) != null && osById.get(device.getOs().getOsId())) {
                        selectedDeviceFromGroup.add(device);
                    }
                }

            }

            // When no device in the groups runs a listed OS, nothing is created and only an info
            // line is logged.
            if (selectedDeviceFromGroup.isEmpty()) {
                logger.info("cancelling install app transition because selected groups do not contain any devices");
                return;
            }

            // The loop stops at the first PersistenceOperationException, and the catch below
            // swallows it, so later devices get no transition.
            for (Device device : selectedDeviceFromGroup) {
                createInstallAppTransition(device.getDeviceId(), managedObjectId, sendManagedSettingsOnly, scheduledDate, customerId, createdBy, transitionCreator);
            }


        } catch (PersistenceOperationException e) {
            String msg = "could not create install app transitions for multiple devices";
            logger.error(msg, e);
        }

    }

    // This variant is synchronous, so PersistenceOperationException and the SecurityException from
    // the customer check reach the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void installAppForDevice(Long deviceId, Long managedObjectId, boolean sendManagedSettingsOnly,
                                    Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

        createInstallAppTransition(deviceId, managedObjectId, sendManagedSettingsOnly, scheduledDate, customerId, createdBy, transitionCreator);
    }

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void installAppForDevices(List<Long> deviceIds, Long managedObjectId, boolean sendManagedSettingsOnly,
                                     Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        try {
            // As with the group variant, the first failing device ends the loop and the remaining
            // ids are not processed.
            for (Long deviceId : deviceIds) {
                createInstallAppTransition(deviceId, managedObjectId, sendManagedSettingsOnly, scheduledDate, customerId, createdBy, transitionCreator);
            }

        } catch (PersistenceOperationException e) {
            String msg = "could not create install app transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    private Transition createInstallAppTransition(Long deviceId, Long managedObjectId, boolean sendManagedSettingsOnly,
                                                  Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("createInstallAppTransition()");
        try {
            final Device device = em.find(Device.class, deviceId);

            // The session customer must match the customer of the device's group. A mismatch
            // throws before anything is built or persisted.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create install app transition for " + device +
                        " with session customer id" + customerId);
            }

            ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);

            // The executor is a randomly chosen active cluster node. The state checker later
            // selects transitions by its own node name, so this choice decides which node polls
            // the install.
            final Transition transition =
                    TransitionUtils.createInstallAppTransition(device, managedObjectRevision, sendManagedSettingsOnly, scheduledDate,
                            clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

            // Every transition starts as NEW, including those failed just below, and all of them
            // are persisted so that the failure is stored.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // The platform check comes first, so an unmanaged device on an unsupported platform
            // records -64 rather than -55.
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling install app transition because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            em.persist(transition);
            return transition;
        } catch (PersistenceException e) {
            // The same random id goes into both the fired error event and the exception message,
            // so the two can be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create install app transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
