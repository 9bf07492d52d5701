package com.dalvavio.mobilecontrol.server.core.installprofile;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.wns.WNSConnectionManager;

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

/**
 * Installs and assigns profiles to devices and device groups.
 */
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class InstallProfileWizard implements Serializable {

    private static final long serialVersionUID = -4288430105259257383L;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    protected WNSConnectionManager wnsConnectionManager;

    @Inject
    protected AndroidNotificationService androidNotificationService;

    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private ManagedObjectRevisionService revisionService;

    /**
     * Send install profile commands to the devices of multiple device groups.
     * Only devices whose OS is contained in the last revision of the managed object are selected.
     * This method is called asynchronously in a new transaction.
     *
     * Transitions are cancelled if a device has wrong OsPlatform or is not managed.
     * @param deviceGroupIds device groups whose devices should receive the install profile transition
     * @param managedObjectId source managedObject
     * @param scheduledDate date which determines when the transitions should be triggered
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy creator of the transitions
     * @param transitionCreator the creator of the transitions
     */
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForGroups(List<Long> deviceGroupIds, Long managedObjectId, Date scheduledDate,
                                        Long customerId, String createdBy, TransitionCreator transitionCreator) {

        // Group ids are read inside the new transaction started for this asynchronous call, so the
        // caller's uncommitted changes are not visible here.
        try {
            // The OS filter uses the last revision at the time of this call.
            ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);
            List<Device> selectedDeviceFromGroup = new ArrayList<Device>();
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                // The map depends only on the revision, so its contents are the same for every
                // group. For example, if the revision lists OS ids 3 and 7, only devices with OS
                // id 3 or 7 are selected.
                Map<Long,Boolean> osById = new HashMap<Long,Boolean>();
                for (Os os : managedObjectRevision.getOss()) {
                    osById.put(os.getOsId(), true);
                }
                // A device that sits in more than one selected group is added once per group, so
                // it gets one transition per group.
                for (Device device : deviceGroup.getDevices()) {
                    // Map.get returns null for an OS the revision does not list, and unboxing that
                    // null would throw. The null check must stay ahead of the comparison.
                    if ( osById.get(device.getOs().getOsId()) != null && osById.get(device.getOs().getOsId()) == true) {
                        selectedDeviceFromGroup.add(device);
                    }
                }
            }
            // The list is empty both when the groups have no devices and when no device's OS
            // matches the revision. Either way, nothing is created.
            if (selectedDeviceFromGroup.isEmpty()) {
                logger.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }
            // The loop stops at the first PersistenceOperationException, and the remaining devices
            // are not attempted. createInstallProfileTransition loads the last revision again for
            // each device.
            for (Device device : selectedDeviceFromGroup) {
                createInstallProfileTransition(device.getDeviceId(), managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create install profile transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    /**
     * Send install profile command to a device.
     * This method is NOT called asynchronously.
     *
     * @param deviceId target device
     * @param managedObjectId source managedObject
     * @param scheduledDate date which determines when the transition should be triggered
     * @param customerId  customer (the device should be checked if it belongs to this customer)
     * @param createdBy creator of the transition
     * @param transitionCreator the creator of the transition
     * @throws com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException if the transition could not be persisted
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForDevice(Long deviceId, Long managedObjectId, Date scheduledDate,
                                        Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // Unlike the batch methods, this one lets PersistenceOperationException and
        // SecurityException reach the caller. It runs in its own new transaction.
        createInstallProfileTransition(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Send install profile commands to multiple devices. A
     * {@link com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException} is caught and logged;
     * the remaining devices are skipped in this case.
     * This method is called asynchronously in a new transaction.
     *
     * @param deviceIds target devices
     * @param managedObjectId source managedObject
     * @param scheduledDate date which determines when the transitions should be triggered
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy creator of the transitions
     * @param transitionCreator the creator of the transitions
     */
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForDevices(List<Long> deviceIds, Long managedObjectId, Date scheduledDate, Long
            customerId, String createdBy, TransitionCreator transitionCreator) {

        // Any device that fails stops the loop. Devices after it in the list get no transition.
        try {
            for (Long deviceId : deviceIds) {
                createInstallProfileTransition(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create install profile transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    /**
     *
     * @param deviceIds target devices
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     * @param trigger true will send a WNS trigger
     * @param managedObjectType type of the windows profile
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWinProfileForDevices(List<Long> deviceIds, Long managedObjectId, Long customerId,
                                        String createdBy, boolean trigger, ManagedObjectType managedObjectType) {
            // The first device that fails ends the batch. The error is logged here and not
            // rethrown.
            try {
                for (Long deviceId : deviceIds) {
                    assignWinProfileToDevice(deviceId, managedObjectId, customerId, createdBy, trigger, managedObjectType);
                }
            } catch (PersistenceOperationException e) {
                String msg = "could not assign profile for multiple devices";
                logger.error(msg, e);
            }
        }

    /**
     *
     * @param deviceGroupIds target device groups
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     * @param trigger true will send a WNS trigger
     * @param managedObjectType type of the windows profile
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWinProfileForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId, Long customerId,
                                                String createdBy, boolean trigger, ManagedObjectType managedObjectType) {
        // Unlike installProfileForGroups, these group methods do not filter devices by OS. A
        // device in several groups is handled once per group, and for Windows the assignNew check
        // keeps that from adding a duplicate entry.
        final List<Device> selectedDevicesFromGroups = new ArrayList<Device>();
        try {
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                logger.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }
            for (Device device : selectedDevicesFromGroups) {
                assignWinProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, trigger, managedObjectType);
            }
        } catch (PersistenceOperationException e) {
            final String msg = "could not assign profile for multiple devices";
            logger.error(msg, e);
        }
    }

    /**
     *
     * @param deviceIds target devices
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     * @param type type of the profile
     * @param trigger true will send a gcm sync trigger for smsec
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidProfileForDevices(List<Long> deviceIds, Long managedObjectId, Long customerId,
                                        String createdBy, AndroidProfileType type, boolean trigger) {
            // The first device that fails ends the batch. The error is logged here and not
            // rethrown.
            try {
                for (Long deviceId : deviceIds) {
                    assignAndroidProfileToDevice(deviceId, managedObjectId, customerId, createdBy, type, trigger);
                }
            } catch (PersistenceOperationException e) {
                String msg = "could not assign profile for multiple devices";
                logger.error(msg, e);
            }
        }

    /**
     *
     * @param deviceGroupIds target device groups
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     * @param type type of the profile
     * @param trigger true will send a gcm sync trigger for smsec
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidProfileForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId, Long customerId,
                                                String createdBy, AndroidProfileType type, boolean trigger) {
            final List<Device> selectedDevicesFromGroups = new ArrayList<Device>();
            try {
                for (Long groupId : deviceGroupIds) {
                    DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                    selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
                }
                if (selectedDevicesFromGroups.isEmpty()) {
                    logger.info("cancelling install profile transition because selected groups do not contain any devices");
                    return;
                }
                for (Device device : selectedDevicesFromGroups) {
                    assignAndroidProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, type, trigger);
                }
            } catch (PersistenceOperationException e) {
                final String msg = "could not assign profile for multiple devices";
                logger.error(msg, e);
            }
        }

    /**
     *
     * @param deviceIds target devices
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignIosProfileForDevices(List<Long> deviceIds, Long managedObjectId, Long customerId,
                                        String createdBy, IosProfileType type, boolean trigger) {
        // type and trigger are passed on per device. The first device that fails ends the batch.
        try {
            for (Long deviceId : deviceIds) {
                assignIosProfileToDevice(deviceId, managedObjectId, customerId, createdBy, type , trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            logger.error(msg, e);
        }
    }

    /**
     *
     * @param deviceGroupIds target device groups
     * @param managedObjectId source managedObject
     * @param customerId  customer (devices should be checked if they belong to this customer)
     * @param createdBy  maybe login name
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignIosProfileForDeviceGroups(List<Long> deviceGroupIds, Long managedObjectId, Long customerId,
                                                String createdBy, IosProfileType type, boolean trigger) {
        final List<Device> selectedDevicesFromGroups = new ArrayList<Device>();
        try {
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                logger.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }
            for (Device device : selectedDevicesFromGroups) {
                assignIosProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, type, trigger);
            }
        } catch (PersistenceOperationException e) {
            final String msg = "could not assign profile for multiple devices";
            logger.error(msg, e);
        }
    }

    @SuppressWarnings("javadoc")
    private Transition createInstallProfileTransition(Long deviceId, Long managedObjectId, Date scheduledDate,
            Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        Transition transition = null;
        logger.debug("createInstallProfileTransition()");
        try {
            Device device = em.find(Device.class, deviceId);

            // The device must belong to the caller's customer. SecurityException is not a
            // PersistenceException, so it skips the catch below and reaches the caller directly.
            // Because it is a runtime exception, the container rolls back the surrounding
            // transaction, and the batch methods do not catch it either, so the loop ends there.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create install profile transition for "
                        + device + " with session customer id" + customerId);
            }

            // The transition is built from the last revision at the time of this call, not from
            // any revision the caller may have seen.
            final ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);

            transition = TransitionUtils.createInstallProfileTransition(device,
                    managedObjectRevision,
                    scheduledDate,
                    clusterNodeController.getRandomActiveNodeName(),
                    createdBy, transitionCreator);

            // The transition starts in the 0/0 state under createdBy. The platform and
            // managed-state checks below may overwrite it with a cancel state under "system", so
            // this call must stay before them or it would undo the cancellation.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling install profile transition because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // The transition is persisted in every outcome, including the two cancelled ones, so
            // the cancellation is recorded rather than the request being dropped.
            em.persist(transition);

        } catch (PersistenceException e) {
            // The same random id goes into the ErrorEvent and into the exception message, so the
            // logged error and the fired event can be matched.
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not create install profile transition for device with id "
                    + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null,
                            ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            // The original PersistenceException is kept as the cause. Callers only see the checked
            // PersistenceOperationException.
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }

        return transition;
    }

    @SuppressWarnings("javadoc")
    protected void assignWinProfileToDevice(Long deviceId, Long managedObjectId, Long customerId,
                                         String createdBy, boolean trigger, ManagedObjectType managedObjectType) throws PersistenceOperationException {
        logger.debug("assignWinProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }

            // Only the two Windows profile types are accepted. This check runs after the customer
            // check and throws an uncaught runtime exception, so the batch callers do not swallow
            // it.
            if (managedObjectType == null || (!managedObjectType.equals(ManagedObjectType.winphoneProfile) &&
                    !managedObjectType.equals(ManagedObjectType.windesktopProfile))) {
                throw new RuntimeException("managedObjectType is null or contains wrong type");
            }

            // The key depends only on the type and is used both for the new entry's active
            // revision and for the active-object lookup below.
            String assignedObjectKey = null;
            if (ManagedObjectType.winphoneProfile.equals(managedObjectType)) {
                assignedObjectKey = "native windows phone client";
            } else if (ManagedObjectType.windesktopProfile.equals(managedObjectType)) {
                assignedObjectKey = "native windows desktop client";
            }

            // ADD INCASE IT ISN'T THERE ALREADY
            boolean assignNew = true;
            // The duplicate check compares only the managed object id and ignores the entry's
            // type. An existing entry for the same object under another type also suppresses the
            // new assignment.
            for (AssignedObject ao : device.getAssignedObjects()) {
                if (ao.getAssigned() != null && ao.getAssigned().getManagedObjectId().equals(managedObjectId)) {
                    assignNew = false;
                    break;
                }
            }
            if (assignNew) {
                AssignedObject newAssignment = new AssignedObject();
                newAssignment.setAssigned(managedObject);
                newAssignment.setDevice(device);
                newAssignment.setManagedObjectType(managedObjectType);
                newAssignment.setActiveRevision(assignedObjectKey, null);
                device.getAssignedObjects().add(newAssignment);
            }

            //REMOVE ALL PROFILES WITH OTHER MANAGED OBJECTS
            List<AssignedObject> toRemove = new ArrayList<AssignedObject>();
            // This loop runs after the new assignment has been added, so that entry is met here
            // and kept by the id check below.
            for (AssignedObject currentAssignedObjectEntry : device.getAssignedObjects()) {
                if (!managedObjectType.equals(currentAssignedObjectEntry.getManagedObjectType())) {
                    continue; // not the same type -> ignore it
                }
                if (currentAssignedObjectEntry.getAssigned() != null && currentAssignedObjectEntry.getAssigned().getManagedObjectId().equals(managedObjectId)) {
                    continue; // this is my new profile -> no change or remove
                }
                // so its a windows profile other than this one so unassign it
                currentAssignedObjectEntry.setAssigned(null);
                if (currentAssignedObjectEntry.getActiveAssignedObjects().containsKey(assignedObjectKey)) {
                    ActiveAssignedObject aao = currentAssignedObjectEntry.getActiveAssignedObjects().get(assignedObjectKey);
                    // A non-null active entry under this key means the device still runs the old
                    // profile, so the entry is kept rather than deleted.
                    if (aao.getActive() != null) {
                        // the profile is still active so leave the assigned object as it is
                        continue;
                    }
                }
                // the other profile isn't active any more, so delete the assigned object
                toRemove.add(currentAssignedObjectEntry);
            }
            // Entries are removed only after the loop, because removing while iterating
            // getAssignedObjects() would break the iteration.
            device.getAssignedObjects().removeAll(toRemove);
            if (trigger) {
                wnsConnectionManager.triggerDevice(device);
            }

        } catch (PersistenceException e) {
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not create install profile transition for device with id "
                    + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null,
                    ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    @SuppressWarnings("javadoc")
    protected void assignAndroidProfileToDevice(Long deviceId, Long managedObjectId, Long customerId,
                                         String createdBy, AndroidProfileType type, boolean trigger) throws PersistenceOperationException {
        logger.debug("assignAndroidProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }
            DeviceUtils.assignManagedObjectToDevice(device, managedObject, createdBy);

            //reset the dalvavioContainer decommission flags
            device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "0", DevicePropertyType.server);
            device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "0", DevicePropertyType.server);

            // The SMSEC sync is sent only when all three hold: the trigger flag is set, the type
            // is SMSEC_CONFIGURATION, and the app is enrolled.
            if (trigger && AndroidProfileType.SMSEC_CONFIGURATION.equals(type)) {
                if (DeviceUtils.isSmsecAppEnrolled(device)) {
                    // This and the trigger calls in triggerSmcIfNeeded are plain calls on this,
                    // not through the container proxy. @Asynchronous therefore does not apply
                    // here, and the push is sent synchronously inside the caller's transaction.
                    triggerSmSecViaGcm(device);
                }
            }
            // This runs whether or not the trigger flag is set. The flag only controls the SMSEC
            // sync above.
            triggerSmcIfNeeded(device, managedObject);

        } catch (PersistenceException e) {
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not create install profile transition for device with id " +
                    deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null,
                    ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    /**
     * Trigger SMC for the device if needed.
     *
     * @param device The device
     * @param managedObject The managed object which was assigned to the device
     */
    public void triggerSmcIfNeeded(Device device, ManagedObject managedObject) {
        boolean triggerSmc = false;
        // This is an else-if chain. Only the first configuration found decides, and at most one
        // SMC trigger per platform is sent per call.
        if (ManagedObjectUtils.containsSmsecConfiguration(managedObject) && !DeviceUtils.isSmsecAppEnrolled(device)) {
            triggerSmc = true;
        } else if (ManagedObjectUtils.containsDalvavioContainerSswConfig(managedObject) && !DeviceUtils.isSswAppEnrolled(device)) {
            triggerSmc = true;
        } else if (ManagedObjectUtils.containsDalvavioContainerSseConfig(managedObject) && !DeviceUtils.isSseAppEnrolled(device)) {
            triggerSmc = true;
        }
        if (triggerSmc) {
            // The platform checks are independent. Devices on neither Android nor iOS get no
            // trigger even when triggerSmc is true.
            if (device.getOs().isAndroidPlatform()) {
                triggerSmcViaGcm(device);
            }
            if (device.getOs().isIosPlatform()) {
                triggerSmcViaApns(device);
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Asynchronous
    public void triggerSmSecViaGcm(Device device) {
        AndroidNotificationResult triggerResult = androidNotificationService.sendSyncCommand(device, "smsec_app.", "system");
        // A failed push is only logged. It is not retried, and nothing reaches the caller.
        if (triggerResult != AndroidNotificationResult.SUCCESSFUL) {
            logger.error("could not send SMSEC gcm trigger for " + device + ". GCM result is " + triggerResult);
        }
    }

    @SuppressWarnings("javadoc")
    @Asynchronous
    public void triggerSmcViaGcm(Device device) {
        AndroidNotificationResult triggerResult = androidNotificationService.sendSyncCommand(device, "", "system");
        if (triggerResult != AndroidNotificationResult.SUCCESSFUL) {
            logger.error("could not send SMC gcm trigger for " + device + ". GCM result is " + triggerResult);
        }
    }

    @SuppressWarnings("javadoc")
    @Asynchronous
    public void triggerSmcViaApns(Device device) {
        APNSConnectionManagerForApp.AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);
        // As with the GCM triggers, an unsuccessful APNS result is logged and otherwise ignored.
        if (result != APNSConnectionManagerForApp.AppApnsResult.successful) {
            logger.error("could not send SMC apns trigger for " + device + ". Apns result is " + result);
        }
    }

    @SuppressWarnings("javadoc")
    protected void assignIosProfileToDevice(Long deviceId, Long managedObjectId, Long customerId,
                                         String createdBy, IosProfileType type, boolean trigger) throws PersistenceOperationException {
        logger.debug("assignIosProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);

            // The customer check comes before any change to the device, so a foreign device is
            // left untouched.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }
            DeviceUtils.assignManagedObjectToDevice(device, managedObject, createdBy);

            //reset the dalvavioContainer decommission flags
            device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "0", DevicePropertyType.server);
            device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "0", DevicePropertyType.server);

            // For iOS, the only push sent is the SMC trigger, and only when triggerSmcIfNeeded
            // decides one is needed.
            triggerSmcIfNeeded(device, managedObject);
        } catch (PersistenceException e) {
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not create install profile transition for device with id " +
                    deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null,
                    ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
