package com.dalvavio.mobilecontrol.server.core.decommission;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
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
 * Wizard Stateless Session Bean to wrap methods for creating new transitions for SMSec decommission.
 * The public methods run in a new transaction ({@link TransactionAttributeType#REQUIRES_NEW}) to make sure
 * that changes are written to the database immediately.
 *
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class SMSecDecommissionWizard implements Serializable {

    private static final long serialVersionUID = 3941343915308821620L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * For each device in the list a decommission SMSec transition will be created and persisted. Failures for
     * a single device are logged and the remaining devices are still processed.
     * <p/>
     * {@code asynchronous} means that this method will not block the caller in case of long execution.
     *
     * @param deviceIds         a list with all device ids to decommission
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         createdBy entry (userName)
     * @param transitionCreator the creator of the transition
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void decommissionSMSecForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId,
                                            String createdBy, TransitionCreator transitionCreator) {

        // Every device is handled inside this single REQUIRES_NEW transaction, because the calls
        // are plain Java calls. A failure for one device, such as a SecurityException, is logged
        // and the later devices are still processed.
        for (Long deviceId : deviceIds) {
            try {
                decommissionSMSecForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create decommission SMSec transition for device with id " + deviceId;
                logger.error(msg, e);
            } catch (RuntimeException e) {
                String msg = "could not create decommission SMSec transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    /**
     * Creates a decommission SMSec transition for a device. This method is running in a new transaction.
     *
     * @param deviceId          the id of the device to decommission
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         the name of the currently logged in user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException: if the entity manager throws an exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition decommissionSMSecForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // These are the same checks as the batch path, but a SecurityException reaches the caller
        // directly.
        return decommissionSMSecForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    /**
     * Creates a decommission SMSec transition. The caller decides what transaction settings will be configured.
     *
     * @param deviceId          the id of the device to decommission
     * @param scheduledDate     date and time of optimal process (UTC)
     * @param customerId        the customer id of the currently logged in user
     * @param createdBy         the name of the currently logged in user
     * @param transitionCreator the creator of the transition
     * @throws PersistenceOperationException: if the entity manager throws an exception
     */
    private Transition decommissionSMSecForSingleDevice
            (Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("decommissionSMSecForSingleDevice()");

        try {
            final Device device = em.find(Device.class, deviceId);

            // This is the tenant check through the device group's customer. The SecurityException
            // it throws is not caught in this method.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create decommission SMSec transition for " +
                        device + " with session customer id" + customerId);
            }

            // The generic secondary-app factory takes the type as a parameter, so it must be
            // decommission_smsec here.
            TransitionType transitionType = TransitionType.decommission_smsec;
            final Transition transition = TransitionUtils.createDecommissionSecondaryAppTransition(device,
                    scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator, transitionType);

            // The transition starts in state 0/0 under the requesting user. A failed check
            // replaces this with a cancelled state recorded as "system".
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // The platform is checked before enrolment, so a non-Android device is cancelled with
            // -64 regardless of its enrolment property. Unlike the other wizards, the managed
            // state is not checked at all.
            if (!device.getOs().isAndroidPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (!BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"))) {
                logger.info("cancelling device decommission SMSec because SMSec is not enrolled for " + device);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -103, "system");
            }

            // The transition is persisted even when cancelled, so the request and its cancel code
            // stay on record.
            em.persist(transition);

            return transition;
        } catch (PersistenceException e) {
            // A single random id ties the fired error event to the thrown exception's message.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create decommission SMSec transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
                    msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }


}
