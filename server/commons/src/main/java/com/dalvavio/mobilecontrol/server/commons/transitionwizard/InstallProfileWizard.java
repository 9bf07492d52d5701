package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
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
 * Class handling profile assignment and revision installation.
 *
 */
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class InstallProfileWizard {
    private static final Logger LOGGER = Logger.getLogger(InstallProfileWizard.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    protected Messaging messagingService;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private ManagedObjectRevisionService revisionService;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * Create install profile transition for all devices in all given groups.
     *
     * @param deviceGroupIds      list of ids of device groups
     * @param managedObjectId     profile to install
     * @param scheduledDate       scheduled date of transitions
     * @param customerId          customer id of user
     * @param createdBy           username of user
     * @param transitionCreator   creator of transitions
     */
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForGroups(List<Long> deviceGroupIds,
                                        Long managedObjectId,
                                        Date scheduledDate,
                                        Long customerId,
                                        String createdBy,
                                        TransitionCreator transitionCreator) {
        // This runs asynchronously in its own transaction, so the caller gets no result. A
        // PersistenceOperationException stops the loop, so devices after the failing one get no
        // transition, and it is only logged. Other runtime exceptions, such as the
        // SecurityException from the customer check, are not caught and end the call.
        try {
            // The revision is read once here only to filter by platform.
            // createInstallProfileTransition fetches the latest revision again for every device.
            ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);
            List<Device> selectedDeviceFromGroup = new ArrayList<>();

            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                // An unknown group id makes find return null, and getDevices then throws
                // NullPointerException, which this catch does not handle.
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);

                // A revision without a platform selects no device at all, so the call ends at the
                // empty check below even when the groups contain devices.
                OsPlatform managedObjectPlatform = managedObjectRevision.getOsPlatform();
                for (Device device : deviceGroup.getDevices()) {
                    // only devices matching the platform of the revision are selected
                    if (managedObjectPlatform != null && managedObjectPlatform.equals(device.getOs().getPlatform())) {
                        // Devices are not de-duplicated. A device that belongs to two selected
                        // groups gets two install transitions.
                        selectedDeviceFromGroup.add(device);
                    }
                }
            }
            // This is also reached when the groups have devices but none matches the revision
            // platform, although the log line mentions only empty groups.
            if (selectedDeviceFromGroup.isEmpty()) {
                LOGGER.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }

            // create install profile transition for all devices
            for (Device device : selectedDeviceFromGroup) {
                createInstallProfileTransition(device.getDeviceId(), managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create install profile transitions for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Create install profile transition for given device.
     *
     * @param deviceId          id of device
     * @param managedObjectId   id of profile to install
     * @param scheduledDate     date to install profile
     * @param customerId        id of customer of the technican
     * @param createdBy         full name of user
     * @param transitionCreator used by transition for further information
     * @throws PersistenceOperationException   if creation of transitions fails
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForDevice(Long deviceId,
                                        Long managedObjectId,
                                        Date scheduledDate,
                                        Long customerId,
                                        String createdBy,
                                        TransitionCreator transitionCreator) throws PersistenceOperationException {

        // This is synchronous. PersistenceOperationException and SecurityException reach the
        // caller unchanged.
        createInstallProfileTransition(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Create install profile transition for given device and return it, whatever state it has.
     *
     * @param deviceId          id of device
     * @param managedObjectId   id of profile to install
     * @param scheduledDate     date to install profile
     * @param customerId        id of customer of the technican
     * @param createdBy         full name of user
     * @param transitionCreator used by transition for further information
     * @return transition to execute
     * @throws PersistenceOperationException   if creation of transitions fails
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public Transition installProfileForDeviceAndGetTransition(Long deviceId,
                                        Long managedObjectId,
                                        Date scheduledDate,
                                        Long customerId,
                                        String createdBy,
                                        TransitionCreator transitionCreator) throws PersistenceOperationException {

        // The transition is returned even when it was cancelled during creation, so callers must
        // check its state before treating it as runnable.
        return createInstallProfileTransition(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Creates install profile transition for all devices.
     *
     * @param deviceIds         list of device ids
     * @param managedObjectId   id of profile assign or create transition for
     * @param customerId        id of customer of the technician
     * @param scheduledDate     date of transition
     * @param createdBy         full name of user
     * @param transitionCreator used by transition for further information
     */
    @Asynchronous
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void installProfileForDevices(List<Long> deviceIds,
                                         Long managedObjectId,
                                         Date scheduledDate,
                                         Long customerId,
                                         String createdBy,
                                         TransitionCreator transitionCreator) {
        // An empty list creates nothing. The first failure stops the loop and is only logged.
        try {
            for (Long deviceId : deviceIds) {
                createInstallProfileTransition(deviceId, managedObjectId, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create install profile transitions for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign windows profile to devices.
     *
     * @param deviceIds         list of device ids
     * @param managedObjectId   id of profile to assign
     * @param customerId        id of customer of the technician
     * @param createdBy         full name of user
     * @param trigger           if true the worker is notified that profile was assigned
     * @param managedObjectType type of profile to assign (winDesktopProfile/winPhoneProfile)
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWinProfileForDevices(List<Long> deviceIds,
                                           Long managedObjectId,
                                           Long customerId,
                                           String createdBy,
                                           boolean trigger,
                                           ManagedObjectType managedObjectType) {
        // This is synchronous, but runs in its own transaction. The first
        // PersistenceOperationException stops the loop and is only logged. A wrong
        // managedObjectType throws on the first device and is not caught here.
        try {
            for (Long deviceId : deviceIds) {
                assignWinProfileToDevice(deviceId, managedObjectId, customerId, createdBy, trigger, managedObjectType);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign windows profile to the devices of device groups.
     *
     * @param deviceGroupIds    list of device group ids
     * @param managedObjectId   id of profile to assign
     * @param customerId        id of customer of the technician
     * @param createdBy         full name of user
     * @param trigger           if true the worker is notified that profile was assigned
     * @param managedObjectType type of profile to assign (winDesktopProfile/winPhoneProfile)
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWinProfileForDeviceGroups(List<Long> deviceGroupIds,
                                                Long managedObjectId,
                                                Long customerId,
                                                String createdBy,
                                                boolean trigger,
                                                ManagedObjectType managedObjectType) {
        List<Device> selectedDevicesFromGroups = new ArrayList<>();
        try {
            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                // No platform filter is applied here; every device of each group is passed on. A
                // device in two groups is processed twice, and the second pass finds the entry
                // created by the first.
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                LOGGER.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }

            // assign profile to all devices
            for (Device device : selectedDevicesFromGroups) {
                assignWinProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, trigger, managedObjectType);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign android profile to devices.
     *
     * @param deviceIds       list of device ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param type            profile type to assign
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidProfileForDevices(List<Long> deviceIds,
                                               Long managedObjectId,
                                               Long customerId,
                                               String createdBy,
                                               AndroidProfileType type,
                                               boolean trigger) {
        try {
            for (Long deviceId : deviceIds) {
                assignAndroidProfileToDevice(deviceId, managedObjectId, customerId, createdBy, type, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign android profile to the devices of device groups.
     *
     * @param deviceGroupIds  list of device group ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param type            profile type to assign
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidProfileForDeviceGroups(List<Long> deviceGroupIds,
                                                    Long managedObjectId,
                                                    Long customerId,
                                                    String createdBy,
                                                    AndroidProfileType type,
                                                    boolean trigger) {
        List<Device> selectedDevicesFromGroups = new ArrayList<>();
        try {
            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                LOGGER.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }

            // assign profile to all devices which platform is android
            for (Device device : selectedDevicesFromGroups) {
                // Non-Android devices are skipped without a log line. When no device is Android,
                // the call ends without changing anything.
                if (OsPlatform.android.equals(device.getOs().getPlatform())) {
                    assignAndroidProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, type, trigger);
                }
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign ios profile to devices.
     *
     * @param deviceIds       list of device ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param type            profile type to assign
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignIosProfileForDevices(List<Long> deviceIds,
                                           Long managedObjectId,
                                           Long customerId,
                                           String createdBy,
                                           IosProfileType type,
                                           boolean trigger) {
        try {
            for (Long deviceId : deviceIds) {
                assignIosProfileToDevice(deviceId, managedObjectId, customerId, createdBy, type, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign ios profile to the devices of device groups.
     *
     * @param deviceGroupIds  list of device group ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param type            profile type to assign
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignIosProfileForDeviceGroups(List<Long> deviceGroupIds,
                                                Long managedObjectId,
                                                Long customerId,
                                                String createdBy,
                                                IosProfileType type,
                                                boolean trigger) {
        List<Device> selectedDevicesFromGroups = new ArrayList<>();
        try {
            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                LOGGER.info("cancelling install profile transition because selected groups do not contain any devices");
                return;
            }

            // assign profile to all devices
            for (Device device : selectedDevicesFromGroups) {
                // Every device of the groups is passed on here; neither this loop nor
                // assignIosProfileToDevice filters by platform.
                assignIosProfileToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, type, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign profile for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Create install profile transition for given device.
     *
     * @param deviceId          id of device
     * @param managedObjectId   id of profile to install
     * @param scheduledDate     date to install profile
     * @param customerId        id of customer of the technican
     * @param createdBy         full name of user
     * @param transitionCreator used by transition for further information
     * @return created transition
     * @throws PersistenceOperationException if persisting fails
     */
    private Transition createInstallProfileTransition(Long deviceId,
                                      Long managedObjectId,
                                      Date scheduledDate,
                                      Long customerId,
                                      String createdBy,
                                      TransitionCreator transitionCreator) throws PersistenceOperationException {
        // The customer check runs before any revision lookup or transition is built. A mismatch
        // throws SecurityException, which the catch below does not wrap, so no error event is
        // fired for it and the calling batch loop does not catch it either.
        LOGGER.debug("createInstallProfileTransition()");
        try {
            // An unknown deviceId makes find return null, and the customer check then fails with
            // NullPointerException. A null customerId fails the same way.
            Device device = em.find(Device.class, deviceId);

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create install profile transition for "
                        + device + " with session customer id" + customerId);
            }
            // This is always the latest revision at the moment the transition is created. A
            // revision published between scheduling and creation for a batch is the one used.
            ManagedObjectRevision managedObjectRevision = revisionService.getLastRevision(managedObjectId);
            Transition transition = TransitionUtils.createInstallProfileTransition(device,
                    managedObjectRevision,
                    scheduledDate,
                    createdBy,
                    transitionCreator);

            // initial state
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // handle wrong OsPlatforms
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform()) {
                // Only the first failing check decides the cancellation state. A device that is
                // neither Android nor iOS is cancelled for its platform even if it is also
                // unmanaged. The enrollment-mode check is evaluated only for managed Android or
                // iOS devices. Cancellations are recorded under "system", not under createdBy.
                LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                LOGGER.info("cancelling install profile transition because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            } else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy)) {
                LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
            }
            // The transition is persisted in every case, including when one of the checks above
            // cancelled it. A cancelled transition is therefore still stored and passed to the
            // state handler.
            em.persist(transition);
            // The handler receives the transition after persist, carrying either the initial state
            // or one of the cancellation states set above.
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // The random id appears both in the fired error event and in the exception message,
            // e.g. "[id=<uuid>] could not create install profile transition for device with id
            // 42", so a logged exception can be matched to its event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create install profile transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    /**
     * Assign profile to device.
     *
     * @param deviceId          id of device
     * @param managedObjectId   id of profile to install
     * @param customerId        id of customer of the technican
     * @param createdBy         full name of user
     * @param trigger           if true the worker is notified that profile was assigned
     * @param managedObjectType type of managed object
     * @throws PersistenceOperationException if persisting fails
     */
    protected void assignWinProfileToDevice(Long deviceId,
                                            Long managedObjectId,
                                            Long customerId,
                                            String createdBy,
                                            boolean trigger,
                                            ManagedObjectType managedObjectType) throws PersistenceOperationException {
        LOGGER.debug("assignWinProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }
            // The type is validated only after the customer check. A null or non-Windows type
            // throws IllegalArgumentException, which is not wrapped and is not caught by the batch
            // methods, so it ends the whole call.
            if (managedObjectType == null ||
                    (!managedObjectType.equals(ManagedObjectType.winphoneProfile) &&
                            !managedObjectType.equals(ManagedObjectType.windesktopProfile))) {
                throw new IllegalArgumentException("managedObjectType is null or contains wrong type");
            }
            // After the check above, exactly one of the two branches matches, so the key is never
            // null below.
            String assignedObjectKey = null;
            if (ManagedObjectType.winphoneProfile.equals(managedObjectType)) {
                assignedObjectKey = "native windows phone client";
            } else if (ManagedObjectType.windesktopProfile.equals(managedObjectType)) {
                assignedObjectKey = "native windows desktop client";
            }
            // The entry created here survives the following unassign step because its assigned id
            // equals managedObjectId, which makes that step skip it.
            createNewAssignedObjectIfNeeded(managedObjectType, device, managedObject, assignedObjectKey);
            unassignedAssignedObjects(managedObjectId, managedObjectType, device, assignedObjectKey);

            // The trigger is sent before the surrounding REQUIRES_NEW transaction commits. The
            // worker can therefore be notified before the assignment is visible in the database.
            if (trigger) {
                sendTriggerMessage(TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId()), device);
            }
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create install profile transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    /**
     * Assign profile to device.
     *
     * @param deviceId        id of device
     * @param managedObjectId id of profile to install
     * @param customerId      id of customer of the technican
     * @param createdBy       full name of user
     * @param type            profile type to assign
     * @param trigger         if true the worker is notified that profile was assigned
     * @throws PersistenceOperationException if persisting fails
     */
    protected void assignAndroidProfileToDevice(Long deviceId,
                                                Long managedObjectId,
                                                Long customerId,
                                                String createdBy,
                                                AndroidProfileType type,
                                                boolean trigger) throws PersistenceOperationException {
        LOGGER.debug("assignAndroidProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }
            // This is done after the customer check, so a device of another customer is never
            // modified.
            DeviceUtils.assignManagedObjectToDevice(device, managedObject, createdBy);

            // reset container decommission flags after assignment
            device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "0",
                    DevicePropertyType.server);
            device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "0",
                    DevicePropertyType.server);

            // trigger if needed
            if (trigger) {
                if (AndroidProfileType.SMSEC_CONFIGURATION.equals(type)) {
                    if (DeviceUtils.isSmSecAppEnrolled(device)) {
                        // This call stays inside the bean, so it runs synchronously in the current
                        // thread and transaction.
                        triggerSmSecViaGcm(device);
                    }
                }
                // This runs after the SMSEC trigger. One assignment can therefore send two trigger
                // messages to the same device, for example when the SMSEC app is enrolled but a
                // container app configured in the profile is not.
                triggerSmcIfNeeded(device, managedObject);
            }
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create install profile transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    /**
     * Trigger SMC app via GCM or APNS if needed.
     *
     * @param device           device to trigger
     * @param managedObject    assigned profile
     */
    public void triggerSmcIfNeeded(Device device, ManagedObject managedObject) {
        // The branches are exclusive and checked in order. The Android for Work branch is reached
        // only when no SMSEC or container configuration is present, or when every such app is
        // already enrolled. The result is then decided by the device's Android for Work enrollment
        // alone.
        boolean triggerSmc = false;
        if (ManagedObjectUtils.containsSmsecConfiguration(managedObject) && !DeviceUtils.isSmSecAppEnrolled(device)) {
            triggerSmc = true;
        } else if (ManagedObjectUtils.containsDalvavioContainerSswConfig(managedObject) && !DeviceUtils.isSswAppEnrolled(device)) {
            triggerSmc = true;
        } else if (ManagedObjectUtils.containsDalvavioContainerSseConfig(managedObject) && !DeviceUtils.isSseAppEnrolled(device)) {
            triggerSmc = true;
        } else if (managedObject instanceof AndroidProfile && AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(((AndroidProfile) managedObject).getAndroidProfileType())) {
            // a Dalvavio Container App configuration in the Android for Work profile (ssw or sse) is
            // already handled by the checks above (which also check if the app is already enrolled)
            triggerSmc = DeviceUtils.isAfwEnrolled(device);
        }
        // A device whose OS is neither Android nor iOS receives nothing even when triggerSmc is
        // true. The two checks are independent ifs, not an else branch.
        if (triggerSmc) {
            if (device.getOs().isAndroidPlatform()) {
                triggerSmcViaGcm(device);
            }
            if(device.getOs().isIosPlatform()) {
                triggerSmcViaApns(device);
            }
        }
    }

    /**
     * This is asynchronous only when invoked through the bean reference. From triggerSmcIfNeeded
     * or assignAndroidProfileToDevice it runs inline.
     */
    @Asynchronous
    public void triggerSmSecViaGcm(Device device) {
        TriggerMessage triggerMessage = TriggerMessage.buildAndroidSmSecTriggerMessage(device.getDeviceId());
        sendTriggerMessage(triggerMessage, device);
    }

    @Asynchronous
    public void triggerSmcViaGcm(Device device) {
        TriggerMessage triggerMessage = TriggerMessage.buildAndroidSmcTriggerMessage(device.getDeviceId());
        sendTriggerMessage(triggerMessage, device);
    }

    @Asynchronous
    public void triggerSmcViaApns(Device device) {
        // The message id is set after building, overriding whatever the builder set.
        TriggerMessage triggerMessage = TriggerMessage.buildIosAppTriggerMessage(device.getDeviceId(), "iosapp.silent");
        triggerMessage.setMessageId("Synchronize");
        sendTriggerMessage(triggerMessage, device);
    }

    /**
     * Assign profile to device.
     *  @param deviceId          id of device
     * @param managedObjectId   id of profile to install
     * @param customerId        id of customer of the technican
     * @param createdBy         full name of user
     * @param type              profile type to assign
     * @param trigger           if true the worker is notified that profile was assigned
     * @throws PersistenceOperationException if persisting fails
     */
    protected void assignIosProfileToDevice(Long deviceId,
                                            Long managedObjectId,
                                            Long customerId,
                                            String createdBy,
                                            IosProfileType type,
                                            boolean trigger) throws PersistenceOperationException {
        // This follows the same order as the Android variant: customer check, assignment,
        // resetting both decommission flags, then the optional trigger. There is no SMSEC-specific
        // trigger step.
        LOGGER.debug("assignIosProfileToDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not assign profile for "
                        + device + " with session customer id" + customerId);
            }
            DeviceUtils.assignManagedObjectToDevice(device, managedObject, createdBy);

            // reset container decommission flags after assignment
            device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "0",
                    DevicePropertyType.server);
            device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "0",
                    DevicePropertyType.server);

            // trigger if needed
            if (trigger) {
                // The trigger runs after the property changes but before the transaction commits.
                triggerSmcIfNeeded(device, managedObject);
            }
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create install profile transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    /**
     * A MessagingException is logged and swallowed, so a failed trigger never undoes an assignment
     * and callers cannot detect it. Only the exception message is logged at error level; the stack
     * trace is logged at debug level only. Runtime exceptions are not caught here.
     */
    private void sendTriggerMessage(TriggerMessage triggerMessage, Device device) {
        try {
            messagingService.sendTriggerMessage(triggerMessage);
        } catch (MessagingException e) {
            LOGGER.error(String.format("%s: %s", "could not send " + triggerMessage + " to worker for " + device,
                    e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    /**
     * Assign Iot Policy for device groups.
     *
     * @param deviceGroupIds  list of device group ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidIotPolicyForDeviceGroups(List<Long> deviceGroupIds,
                                                      Long managedObjectId,
                                                      Long customerId,
                                                      String createdBy,
                                                      boolean trigger) {
        List<Device> selectedDevicesFromGroups = new ArrayList<>();
        try {
            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                // The same selection rules apply as in the other group methods: an unknown group
                // id fails with NullPointerException, and duplicates are passed on twice.
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                LOGGER.info("cancelling assign android iot policy because selected groups do not contain any devices");
                return;
            }

            // assign policy to all devices
            for (Device device : selectedDevicesFromGroups) {
                // Unsupported platforms are filtered per device inside
                // assignAndroidIotPolicyToDevice, not in this loop.
                assignAndroidIotPolicyToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign android iot policy for device groups";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign Iot Policy for devices.
     *
     * @param deviceIds       list of device ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignAndroidIotPolicyForDevices(List<Long> deviceIds,
                                                 Long managedObjectId,
                                                 Long customerId,
                                                 String createdBy,
                                                 boolean trigger) {
        try {
            for (Long deviceId : deviceIds) {
                // Only PersistenceOperationException is caught. JPA failures from the helper
                // arrive as PersistenceException and end the call unlogged here.
                assignAndroidIotPolicyToDevice(deviceId, managedObjectId, customerId, createdBy, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign android iot policy for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign android IoT policy to device.
     *
     * @param deviceId        id of device
     * @param managedObjectId id of policy to assign
     * @param customerId      id of customer of the technican
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that policy was assigned
     * @throws PersistenceOperationException if persisting fails
     */
    protected void assignAndroidIotPolicyToDevice(Long deviceId,
                                                  Long managedObjectId,
                                                  Long customerId,
                                                  String createdBy,
                                                  boolean trigger) throws PersistenceOperationException {
        // Unlike the other per-device helpers, nothing here wraps PersistenceException. A JPA
        // failure leaves as that runtime exception, and the catch blocks in the callers do not see
        // it.
        Device device = em.find(Device.class, deviceId);
        ManagedObject managedObject = em.find(ManagedObject.class, managedObjectId);
        if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
            throw new SecurityException("could not assign profile for "
                    + device + " with session customer id" + customerId);
        }
        // A platform the policy does not support is skipped silently, with no log, no change and
        // no trigger. The customer check above still runs first, so a device of another customer
        // throws even if its platform is unsupported.
        if(!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(), managedObject)) {
            // unsupported platform: ignore
            return;
        }
        // This key selects which active revision keeps an otherwise detached entry of this type
        // during unassignment.
        String assignedObjectKey = "android iot policy";
        createNewAssignedObjectIfNeeded(ManagedObjectType.androidIotPolicy, device, managedObject, assignedObjectKey);
        unassignedAssignedObjects(managedObjectId, ManagedObjectType.androidIotPolicy, device, assignedObjectKey);
        if (trigger) {
            sendTriggerMessage(TriggerMessage.buildAndroidSmcTriggerMessage(device.getDeviceId()), device);
        }
    }

    /**
     * Assign Windows Iot Policy for device groups.
     *
     * @param deviceGroupIds  list of device group ids
     * @param managedObjectId id of profile to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that profile was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWindowsIotPolicyForDeviceGroups(List<Long> deviceGroupIds,
                                                      Long managedObjectId,
                                                      Long customerId,
                                                      String createdBy,
                                                      boolean trigger) {
        List<Device> selectedDevicesFromGroups = new ArrayList<>();
        try {
            // Filter all devices from the selected groups
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                selectedDevicesFromGroups.addAll(deviceGroup.getDevices());
            }
            if (selectedDevicesFromGroups.isEmpty()) {
                LOGGER.info("cancelling assign android iot policy because selected groups do not contain any devices");
                return;
            }

            // assign policy to all devices
            for (Device device : selectedDevicesFromGroups) {
                // Unsupported platforms are filtered per device inside
                // assignWindowsIotPolicyToDevice.
                assignWindowsIotPolicyToDevice(device.getDeviceId(), managedObjectId, customerId, createdBy, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign android iot policy for device groups";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign Windows Iot Policy for devices.
     *
     * @param deviceIds       list of device ids
     * @param managedObjectId id of policy to assign
     * @param customerId      id of customer of the technician
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that policy was assigned
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void assignWindowsIotPolicyForDevices(List<Long> deviceIds,
                                                 Long managedObjectId,
                                                 Long customerId,
                                                 String createdBy,
                                                 boolean trigger) {
        try {
            for (Long deviceId : deviceIds) {
                // As with the Android variant, only PersistenceOperationException is caught here.
                assignWindowsIotPolicyToDevice(deviceId, managedObjectId, customerId, createdBy, trigger);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not assign android iot policy for multiple devices";
            LOGGER.error(msg, e);
        }
    }

    /**
     * Assign windows IoT policy to device.
     *
     * @param deviceId        id of device
     * @param managedObjectId id of policy to assign
     * @param customerId      id of customer of the technican
     * @param createdBy       full name of user
     * @param trigger         if true the worker is notified that policy was assigned
     * @throws PersistenceOperationException if persisting fails
     */
    protected void assignWindowsIotPolicyToDevice(Long deviceId,
                                                  Long managedObjectId,
                                                  Long customerId,
                                                  String createdBy,
                                                  boolean trigger) throws PersistenceOperationException {
        // This follows the same rules as assignAndroidIotPolicyToDevice: JPA failures are not
        // wrapped, and unsupported platforms return silently after the customer check.
        Device device = em.find(Device.class, deviceId);
        ManagedObject managedObject = em.find(ManagedObject.class,
                managedObjectId);
        if (!customerId.equals(device.getDeviceGroup().getCustomer()
                .getCustomerId())) {
            throw new SecurityException("could not assign profile for "
                    + device + " with session customer id" + customerId);
        }

        if(!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(), managedObject)) {
            // unsupported platform: ignore
            return;
        }
        // This key selects which active revision keeps an otherwise detached entry of this type
        // during unassignment.
        String assignedObjectKey = "native windows iot client";
        createNewAssignedObjectIfNeeded(ManagedObjectType.windowsIotPolicy, device, managedObject, assignedObjectKey);
        unassignedAssignedObjects(managedObjectId, ManagedObjectType.windowsIotPolicy, device, assignedObjectKey);
        if (trigger) {
            sendTriggerMessage(TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId()), device);
        }
    }

    /**
     * Adds an assignment only when none of the device's entries already points at this managed
     * object. The lookup compares ids only, not the type, so an existing entry for the same object
     * suppresses the new one and keeps its old type. Entries whose assigned object is null are
     * skipped. Within one persistence context find returns the same Device instance. Calling this
     * twice for one device, as happens when a device sits in two selected groups, therefore leaves
     * a single entry.
     */
    protected void createNewAssignedObjectIfNeeded(ManagedObjectType managedObjectType, Device device, ManagedObject managedObject, String assignedObjectKey) {
        Optional<AssignedObject> found = device.getAssignedObjects().stream().filter(ao ->
                ao.getAssigned() != null && ao.getAssigned().getManagedObjectId().equals(managedObject.getManagedObjectId()))
                .findFirst();
        if (!found.isPresent()) {
            final AssignedObject newAssignment = new AssignedObject();
            newAssignment.setAssigned(managedObject);
            newAssignment.setDevice(device);
            newAssignment.setManagedObjectType(managedObjectType);
            // The new entry starts with the key mapped to no active revision. It still survives
            // unassignedAssignedObjects because its assigned id matches the id being assigned.
            newAssignment.setActiveRevision(assignedObjectKey, null);
            device.getAssignedObjects().add(newAssignment);
        }
    }

    /**
     * Detaches every other assignment of the given type from the device. Entries of other types
     * are never touched, and the entry already pointing at managedObjectId stays as it is. Every
     * other entry of this type loses its assigned object, but it is removed only when it has no
     * active revision under assignedObjectKey. Example with managedObjectId 5 and entries of this
     * type assigned to 5, to 7 (which has an active revision under the key) and to 9 (which has
     * none): 5 is kept unchanged, 7 is kept with assigned set to null, and 9 is removed.
     */
    protected void unassignedAssignedObjects(Long managedObjectId, ManagedObjectType managedObjectType, Device device, String assignedObjectKey) {
        List<AssignedObject> toRemove = new ArrayList<>();
        for (AssignedObject currentAssignedObjectEntry : device.getAssignedObjects()) {
            if (managedObjectType.equals(currentAssignedObjectEntry.getManagedObjectType())) {
                if (currentAssignedObjectEntry.getAssigned() != null
                        && currentAssignedObjectEntry.getAssigned().getManagedObjectId().equals(managedObjectId)) {
                    continue;
                }
                currentAssignedObjectEntry.setAssigned(null);
                // keep entries that still have an active revision for this key
                if (currentAssignedObjectEntry.getActiveAssignedObjects().containsKey(assignedObjectKey)
                        && currentAssignedObjectEntry.getActiveAssignedObjects().get(assignedObjectKey).getActive() != null) {
                    continue;
                }
                toRemove.add(currentAssignedObjectEntry);
            }
        }
        // Removal is collected during the loop and applied afterwards. Removing from the
        // collection while iterating it with for-each would throw ConcurrentModificationException
        // for the standard collections.
        device.getAssignedObjects().removeAll(toRemove);
    }

}
