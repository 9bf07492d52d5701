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

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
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
 * Wizard Stateless Session Bean to wrap methods for creating new transitions for device container password reset.
 * The public methods run in a new transaction ({@link TransactionAttributeType#REQUIRES_NEW}) to make sure
 * that changes are written to the database immediately.
 *
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class ContainerResetPasswordWizard implements Serializable {

    private static final long serialVersionUID = -7400070952462389593L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private SessionContext sessionContext;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * For each device in the list a container password transition will be created and persisted. Failures for
     * a single device are logged and the remaining devices are still processed.
     * <p/>
     * {@code asynchronous} means that this method will not block the caller in case of long execution.
     *
     * @param deviceIds         a list with all device ids to reset the container password
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         createdBy entry (userName)
     * @param transitionCreator the creator of the transition
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void containerResetPasswordForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // The per-device calls go through the bean's business object, so each device gets its own
        // REQUIRES_NEW transaction and a failure for one device does not undo the others.
        // Failures for a single device, including a SecurityException from a customer mismatch,
        // are logged and the remaining devices are still processed. Because the method is
        // asynchronous and void, the caller never sees them.
        for (Long deviceId : deviceIds) {
            try {
                sessionContext.getBusinessObject(ContainerResetPasswordWizard.class)
                        .containerResetPasswordForDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create \"reset container password\" transition for device with id " + deviceId;
                logger.error(msg, e);
            } catch (RuntimeException e) {
                String msg = "could not create \"reset container password\" transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    /**
     * Creates a transition for reset container password for a device. This method is running in a new transaction.
     *
     * @param deviceId the id of the device to reset its container password
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition containerResetPasswordForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // This runs the same checks as the batch path, but here a SecurityException from a
        // customer mismatch reaches the caller.
        return containerResetPasswordForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Creates a transition for reset container password. The caller decides what transaction settings will be configured.
     *
     * @param deviceId      the id of the device to reset its container password
     * @param scheduledDate date and time of optimal process (UTC)
     * @param customerId    the customer id of the currently logged in user
     * @param createdBy     the name of the current user
     * @throws PersistenceOperationException if the entity manager throws an exception
     */
    private Transition containerResetPasswordForSingleDevice
    (Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("containerResetPasswordForSingleDevice()");

        try {
            final Device device = em.find(Device.class, deviceId);
            if (device == null) {
                throw new PersistenceException("device with id " + deviceId + " not found");
            }

            // The device must belong, through its device group, to the session's customer.
            // SecurityException is not a PersistenceException, so it skips the error event and id
            // below.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create \"reset container password\" transition for " +
                        device + " with session customer id" + customerId);
            }

            // The transition is bound to one active cluster node, picked at random.
            final Transition transition = TransitionUtils.createContainerResetPasswordTransition(device, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

            // Every transition starts in state 0/0 under the requesting user. The checks below may
            // overwrite this with a cancelled state recorded as "system".
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // The platform is checked first, so an unmanaged non-Android device is cancelled with
            // -64, not -55.
            if (!device.getOs().isAndroidPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() == ManagedState.notManaged) {
                logger.info("cancelling \"reset container password\" because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // Cancelled transitions are still persisted, so the request and its cancel code stay
            // on record.
            em.persist(transition);

            return transition;
        } catch (PersistenceException e) {
            // The same random id goes into the error event and the exception message, so a log
            // entry can be matched to its event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create \"reset container password\" transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
                    msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
