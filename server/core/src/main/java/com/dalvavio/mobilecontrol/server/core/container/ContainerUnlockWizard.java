package com.dalvavio.mobilecontrol.server.core.container;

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
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

/**
 * Wizard Stateless Session Bean to wrap methods for creating new transitions for device container unlock.
 * The public methods run in a new transaction ({@link TransactionAttributeType#REQUIRES_NEW}) to make sure
 * that changes are written to the database immediately.
 *
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class ContainerUnlockWizard implements Serializable {

    private static final long serialVersionUID = -6781237184749603731L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * For each device in the list a container unlock transition will be created and persisted. Failures for
     * a single device are logged and the remaining devices are still processed.
     * <p/>
     * {@code asynchronous} means that this method will not block the caller in case of long execution.
     *
     * @param deviceIds         a list with all device ids to unlock container
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         createdBy entry (userName)
     * @param transitionCreator the creator of the transition
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void containerUnlockForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId,
                                          String createdBy, TransitionCreator transitionCreator) {
        // Each device is handled by a plain Java call inside this single REQUIRES_NEW transaction,
        // not one transaction per device. Runtime exceptions such as a SecurityException are also
        // caught and logged, so later devices are still processed. Since the method is asynchronous
        // and void, failures are only logged and do not reach the caller.
        for (Long deviceId : deviceIds) {
            try {
                containerUnlockForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create container unlock transition for device with id " + deviceId;
                logger.error(msg, e);
            } catch (RuntimeException e) {
                String msg = "could not create container unlock transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    /**
     * Creates a transition for container unlock for a device. This method is running in a new transaction.
     *
     * @param deviceId          the id of the device to unlock its container
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         the name of the current user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition containerUnlockForDevice(Long deviceId, Date scheduledDate, Long customerId,
                                              String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // This shares the checks of the batch path; a SecurityException for a foreign device is
        // thrown to the caller here.
        return containerUnlockForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Creates a transition for container unlock. The caller decides what transaction settings will be configured.
     *
     * @param deviceId          the id of the device to unlock its container
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         the name of the current user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    private Transition containerUnlockForSingleDevice
            (Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("containerUnlockForSingleDevice()");

        try {
            final Device device = em.find(Device.class, deviceId);
            if (device == null) {
                throw new PersistenceException("device with id " + deviceId + " not found");
            }

            // This is the tenant check: the device's group must belong to the session customer.
            // SecurityException is not caught below, so no error event is fired for it.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create container unlock transition for " +
                        device + " with session customer id" + customerId);
            }

            // The transition is assigned to a randomly chosen active cluster node.
            final Transition transition = TransitionUtils.createContainerUnlockTransition(device, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

            // The state is first set to 0/0 with the requesting user. A failed check below
            // replaces it with a cancelled state whose actor is "system".
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // The platform test comes before the managed-state test, so a device failing both gets
            // -64.
            if (!device.getOs().isAndroidPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() == ManagedState.notManaged) {
                logger.info("cancelling container unlock because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // The transition is persisted even when cancelled, keeping the request and its cancel
            // code in the database.
            em.persist(transition);

            return transition;
        } catch (PersistenceException e) {
            // One random id links the fired error event to the thrown exception's message.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create container unlock transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
                    msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
