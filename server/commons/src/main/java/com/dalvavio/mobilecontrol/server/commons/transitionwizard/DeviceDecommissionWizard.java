/*
 * Creates decommission transitions for devices, singly with the result returned or for a list of
 * ids in the background. The id-based routine loads the device and chooses a path. A device that
 * has the SMSec app enrolled but no SMC enrollment of any kind is handed to
 * SMSecDecommissionWizard, and any other device goes to the device-based overload here. That
 * overload checks the customer and builds a new decommission transition. It marks the transition
 * completely failed when both SMC and container-only enrollment are absent, the device is not
 * managed, or the enrollment mode rejects it, then persists it and passes it to the state handler.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.text.MessageFormat;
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

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceDecommissionWizard {

    private static final Logger LOGGER = Logger.getLogger(DeviceDecommissionWizard.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // Handles devices that have only the SMSec app enrolled; its result is returned to the caller
    // unchanged.
    @Inject
    private SMSecDecommissionWizard smSecDecommissionWizard;

    // The private routine is called directly, so every id runs in the single new transaction of
    // this call rather than in one per device. Exceptions other than the two caught types leave
    // the loop and end the asynchronous call, and later ids are not processed.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void decommissionDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // A PersistenceOperationException or a SecurityException for one id is logged and the loop
        // continues.
        for (Long deviceId: deviceIds) {
            try {
                decommissionSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create decommission transition for device with id " + deviceId;
                LOGGER.error(msg, e);
            } catch (SecurityException e) {
                String msg = "could not create decommission transition for device with id " + deviceId;
                LOGGER.error(msg, e);
            }
        }
    }

    // Runs in a new transaction of its own and lets PersistenceOperationException and the
    // customer-check SecurityException reach the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition decommissionDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        return decommissionSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    // Transaction attributes only take effect on calls made through the bean, so this private
    // method runs in whatever transaction its caller started.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private Transition decommissionSingleDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        LOGGER.debug("decommissionSingleDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            if (device == null) {
                // EntityNotFoundException is a PersistenceException, so it is caught below and
                // reported with an error event like a database failure.
                throw new EntityNotFoundException("device with id " + deviceId + " not found");
            }
            Transition transition = null;

            // Example: a device with only the SMSec app enrolled takes the first branch. A device
            // with SMC enrolled in any way, or with neither enrollment, takes the second branch,
            // where it may still be marked failed.
            if (!DeviceUtils.isSmcEnrolledSomehow(device) && DeviceUtils.isSmSecAppEnrolled(device)) {
                transition = smSecDecommissionWizard.decommissionSMSecForSingleDevice(
                        device,
                        scheduledDate,
                        customerId,
                        createdBy,
                        transitionCreator
                );
            } else {
                // Calls the Device overload below. A PersistenceOperationException from it is not
                // a PersistenceException, so it passes through this method's catch and is not
                // reported a second time.
                transition = decommissionSingleDevice(
                        device,
                        scheduledDate,
                        customerId,
                        createdBy,
                        transitionCreator
                );
            }

            return transition;
        } catch (PersistenceException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not create decommission transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(
                    e, // exception
                    new Date(), // timestamp
                    null, // customer
                    createdBy, // namerequester
                    null, // destination
                    ErrorEvent.Severity.HIGH, // severity
                    msg, // message
                    ErrorEvent.ErrorCategory.JPA, // category
                    errid
            ));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }

    // Needs a loaded device and a non-null customerId. Any PersistenceException here is reported
    // once, using the device's own id, and never reaches the catch of the id-based caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private Transition decommissionSingleDevice(Device device, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        LOGGER.debug("decommissionSingleDevice()");
        try {
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId()))
            {
                // A runtime exception outside the catch below, so a customer mismatch fires no
                // error event.
                throw new SecurityException("could not create decommission transition for " + device + " with session customer id" + customerId);
            }

            // create the base transition
            Transition transition = TransitionUtils.createDecommissionTransition(device, scheduledDate, createdBy, transitionCreator);
            // Starts as new. Only the first failing check below overwrites the state, with its own
            // negative code and "system" as actor.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check specials for certain transitions
            if (!DeviceUtils.isSmcEnrolledSomehow(device) && !DeviceUtils.isDalvavioContainerOnlyEnrolled(device))
            {
                LOGGER.info("cancelling device decommission because SMC is not enrolled for " + device);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -103, "system");
            }
            else if (device.getManagedState() != ManagedState.managed)
            {
                LOGGER.info("cancelling device decommission because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            } else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy)) {
                LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
            }

            // persist to database
            em.persist(transition);

            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // The error id links the fired event to the rethrown message; the message uses the id
            // read from the already loaded device.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create decommission transition for device with id " + device.getDeviceId();
            errorEvents.fire(new ErrorEvent(
                    e, // exception
                    new Date(), // timestamp
                    null, // customer
                    createdBy, // namerequester
                    null, // destination
                    ErrorEvent.Severity.HIGH, // severity
                    msg, // message
                    ErrorEvent.ErrorCategory.JPA, // category
                    errid
            ));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
