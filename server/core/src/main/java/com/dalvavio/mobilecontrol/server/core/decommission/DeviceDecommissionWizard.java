package com.dalvavio.mobilecontrol.server.core.decommission;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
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
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

/**
 * Wizard Stateless Session Bean to wrap methods for creating new transitions for device decommission.
 * The public methods run in a new transaction ({@link TransactionAttributeType#REQUIRES_NEW}) to make sure
 * that changes are written to the database immediately.
 *
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceDecommissionWizard implements Serializable {

    private static final long serialVersionUID = -3584209260206504540L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * For each device in the list a decommission transition will be created and persisted. Failures for
     * a single device are logged and the remaining devices are still processed.
     *
     * {@code asynchronous} means that this method will not block the caller in case of long execution.
     * @param deviceIds a list with all device ids to decommission
     * @param scheduledDate date and time of optimal process (UTC)
     * @param customerId the customer id of the currently logged in user
     * @param createdBy createdBy entry (userName)
     * @param transitionCreator the creator of the transition
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void decommissionDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // All devices go through plain Java calls inside this one REQUIRES_NEW transaction.
        // PersistenceOperationException and a SecurityException from a customer mismatch are caught
        // and logged, so the loop continues. Failures stay invisible to the caller because the method
        // is asynchronous and void.
        for (Long deviceId : deviceIds) {
            try {
                decommissionSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create decommission transition for device with id " + deviceId;
                logger.error(msg, e);
            } catch (SecurityException e) {
                String msg = "could not create decommission transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    /**
     * Creates a decommission transition for a device. This method is running in a new transaction.
     * @param deviceId the id of the device to decommission
     * @param scheduledDate date and time of optimal process (UTC)
     * @param customerId the customer id of the currently logged in user
     * @param createdBy the name of the current user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition decommissionDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // This uses the same checks as the batch path, but a SecurityException is passed on to the
        // caller.
        return decommissionSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Creates a decommission transition. The caller decides what transaction settings will be configured.
     * @param deviceId the id of the device to decommission
     * @param scheduledDate date and time of optimal process (UTC)
     * @param customerId the customer id of the currently logged in user
     * @param createdBy the name of the current user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    private Transition decommissionSingleDevice
            (Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("decommissionSingleDevice()");

        try {
            final Device device = em.find(Device.class, deviceId);
            if (device == null) {
                throw new EntityNotFoundException("device with id " + deviceId + " not found");
            }

            // The device's group must belong to the session customer. A mismatch raises
            // SecurityException, which the catch below does not handle.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create decommission transition for " +
                        device + " with session customer id" + customerId);
            }

            // The transition is pinned to one active cluster node chosen at random.
            final Transition transition = TransitionUtils.createDecommissionTransition(device, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

            // The initial state 0/0 records the requesting user. A cancel below overwrites it with
            // "system" as actor.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // There is no platform check here, so every OS gets a transition. Any state other than
            // managed cancels it, not only notManaged.
            if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling device decommission because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // Cancelled transitions are persisted too, so the request remains on record.
            em.persist(transition);

            return transition;
        } catch (PersistenceException e) {
            // The same random id appears in the error event and in the exception message.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create decommission transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
                    msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
