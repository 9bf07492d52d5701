package com.dalvavio.mobilecontrol.server.sync;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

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

/**
 * {@link SynchronizationWizard} provides methods that create a synchronization {@link Transition} for a single {@link Device} and also
 * methods that create synchronization transitions for multiple devices that are selected by either their ids or the {@link DeviceGroup} they
 * are assigned to. Transitions for devices that are not managed are cancelled right away.
 *
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class SynchronizationWizard implements Serializable {
    private static final long serialVersionUID = -4288430105259257383L;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Logger logger;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * Synchronizes multiple devices by creating synchronization {@link Transition}s for them.
     *
     * @param deviceIds
     *            device ids of the devices that will be synchronized
     * @param scheduledDate
     *            a scheduling date
     * @param customerId
     *            the id of the customer in whose scope devices are being synchronized
     * @param createdBy
     *            the name of the session user who started the synchronization
     * @param transitionCreator
     *            a transition creator
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronizeDevices(final List<Long> deviceIds, final Date scheduledDate, final Long customerId, final String createdBy,
            TransitionCreator transitionCreator) {
        // The loop stops at the first PersistenceOperationException, so devices after the failing
        // id get no transition. Because the method is asynchronous, the failure is only logged and
        // never reaches the caller.
        try {
            // A SecurityException for another customer's device is not caught here. The container
            // treats it as a system exception and rolls back this REQUIRES_NEW transaction,
            // including transitions already persisted in this call.
            for (Long deviceId : deviceIds) {
                createSynchronizationTransition(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create synchronization transitions for multiple devices";
            logger.error(msg, e);
        }
    }

    /**
     * Synchronizes the devices of the given device groups, optionally restricted to one {@link OsPlatform}, by creating
     * synchronization {@link Transition}s for them.
     *
     * @param deviceGroupIds
     *            ids of the device groups that are assigned to the devices being synchronized
     * @param scheduledDate
     *            a schedule date
     * @param customerId
     *            the id of the customer in whose scope devices are being synchronized
     * @param createdBy
     *            the name of the session user who started the synchronization
     * @param osPlatform
     *            the platform of the devices being synchronized, or null for all platforms
     * @param transitionCreator
     *            a transition creator
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronizeDevicesInDeviceGroupsByPlatform(final List<Long> deviceGroupIds, final Date scheduledDate, final Long customerId,
            final String createdBy, OsPlatform osPlatform, TransitionCreator transitionCreator) {

        try {
            // Devices are collected first and transitions are created afterwards. A device in more
            // than one listed group is added once per group, so it gets one transition per
            // occurrence.
            List<Device> devicesInDeviceGroup = new ArrayList<>();
            for (Long groupId : deviceGroupIds) {
                DeviceGroup deviceGroup = em.find(DeviceGroup.class, groupId);
                // With a platform given, only devices whose OS platform equals it are kept. A null
                // platform keeps every device of the group.
                if (osPlatform != null) {
                    for (Device device : deviceGroup.getDevices()) {
                        if (device.getOs().getPlatform().equals(osPlatform)) {
                            devicesInDeviceGroup.add(device);
                        }
                    }
                } else {
                    devicesInDeviceGroup.addAll(deviceGroup.getDevices());
                }
            }

            for (Device device : devicesInDeviceGroup) {
                createSynchronizationTransition(device.getDeviceId(), scheduledDate, customerId, createdBy, transitionCreator);
            }
        } catch (PersistenceOperationException e) {
            String msg = "could not create synchronization transitions for multiple devices";
            logger.error(msg, e);
        }

    }

    /**
     * Synchronizes the device with the given id.
     *
     * @param deviceId
     *            the id of the device being synchronized
     * @param scheduledDate
     *            a scheduling date
     * @param customerId
     *            the id of the customer in whose scope the synchronization is being triggered
     * @param createdBy
     *            the name of the session user who started the synchronization
     * @param transitionCreator
     *            a transition creator
     * @return the synchronization transition for this device
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition synchronizeDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
        throws PersistenceOperationException {
        // Unlike the batch methods, this runs synchronously and passes
        // PersistenceOperationException on to the caller.
        return createSynchronizationTransition(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    private Transition createSynchronizationTransition(Long deviceId, Date scheduledDate, Long customerId, String createdBy,
        TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("createSynchronizationTransition()");
        try {
            final Device device = em.find(Device.class, deviceId);

            // The device must belong to the session customer through its device group. Otherwise a
            // SecurityException is thrown and nothing is persisted for it.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create synchronization transition for " + device + " with session customer id "
                        + customerId);
            } else {
                Transition transition = TransitionUtils.createSyncTransition(device, scheduledDate,
                        clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

                // The initial state is set by the session user. For an unmanaged device it is then
                // overwritten with the cancel codes by "system", so the transition is persisted
                // already cancelled.
                transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

                if(device.getManagedState() != ManagedState.managed) {
                    logger.info("cancel device synchronization because " + device + " is not managed");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
                }

                em.persist(transition);
                return transition;
            }

        } catch (PersistenceException e) {
            // The same random id goes into the fired ErrorEvent and the exception message, so a
            // logged failure can be matched to its error event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create synchronization transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
