/*
 * Creates decommission transitions for the SMSec secondary app, either for a list of devices
 * asynchronously or for one device synchronously. Both public entry points load each device by id
 * and pass it to decommissionSMSecForSingleDevice. That method checks customer ownership, builds a
 * decommission_smsec transition and marks it new. It cancels the transition for a non-Android
 * device or when the device property smsec_app.enrolled is not true, then persists it and hands it
 * to TransitionStateHandler either way. JPA failures fire a HIGH-severity error event and are
 * rethrown as PersistenceOperationException carrying a random error id.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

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
 * Creates the transitions that decommission the SMSec app of Android devices. A device of another
 * platform, or without the SMSec app enrolled, gets its transition cancelled (and kept on record).
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class SMSecDecommissionWizard {

    private static final Logger LOGGER = Logger.getLogger(SMSecDecommissionWizard.class);

    @PersistenceContext
    private EntityManager em;

    // Receives one JPA error event for each PersistenceException wrapped by
    // decommissionSMSecForSingleDevice.
    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * Creates a decommission SMSec transition for each device; a failure for one device is logged
     * and the others are still processed.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void decommissionSMSecForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy,
            TransitionCreator transitionCreator) {
        // All devices are handled in the single transaction opened for this call; an empty list
        // creates nothing.
        for (Long deviceId : deviceIds) {
            try {
                // em.find returns null for an unknown id, so the helper fails with
                // NullPointerException; the RuntimeException branch logs it and the loop moves on
                // to the next id.
                decommissionSMSecForSingleDevice(em.find(Device.class, deviceId), scheduledDate, customerId, createdBy,
                        transitionCreator);
            } catch (PersistenceOperationException e) {
                LOGGER.error("could not create decommission SMSec transition for device with id " + deviceId, e);
            } catch (RuntimeException e) {
                // Also catches SecurityException for another customer's device, so it never leaves
                // this method and the remaining ids are still processed.
                LOGGER.error("could not create decommission SMSec transition for device with id " + deviceId, e);
            }
        }
    }

    // Synchronous variant: the caller gets the transition, and any exception from the helper
    // propagates, including SecurityException and, for an unknown id, NullPointerException.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition decommissionSMSecForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy,
            TransitionCreator transitionCreator) throws PersistenceOperationException {
        return decommissionSMSecForSingleDevice(em.find(Device.class, deviceId), scheduledDate, customerId, createdBy,
                transitionCreator);
    }

    /**
     * Creates and persists the decommission SMSec transition of the device in the caller's
     * transaction.
     *
     * @throws SecurityException if the device belongs to another customer
     */
    public Transition decommissionSMSecForSingleDevice(Device device, Date scheduledDate, Long customerId, String createdBy,
            TransitionCreator transitionCreator) throws PersistenceOperationException {
        LOGGER.debug("decommissionSMSecForSingleDevice()");
        try {
            // A null device or customerId throws NullPointerException here, and the catch below
            // does not wrap it.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create decommission SMSec transition for " + device
                        + " with session customer id" + customerId);
            }

            // The generic secondary-app factory is given decommission_smsec as the transition
            // type.
            final Transition transition = TransitionUtils.createDecommissionSecondaryAppTransition(device, scheduledDate,
                    createdBy, transitionCreator, TransitionType.decommission_smsec);
            // Recorded under the requesting user first; a cancellation below overwrites it with a
            // failure state set by system.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // The platform is checked before enrollment, so a non-Android device gets -64 even
            // when SMSec is not enrolled.
            if (!device.getOs().isAndroidPlatform()) {
                LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (!BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"))) {
                LOGGER.info("cancelling device decommission SMSec because SMSec is not enrolled for " + device);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -103, "system");
            }

            // Cancelled transitions are persisted as well, then passed to the state handler like
            // accepted ones.
            em.persist(transition);
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // One random id goes into both the error event and the exception message, so the two
            // can be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create decommission SMSec transition for " + device;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
