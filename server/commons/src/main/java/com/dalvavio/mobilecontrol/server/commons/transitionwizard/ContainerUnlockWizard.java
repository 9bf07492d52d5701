/*
 * Creates container unlock transitions for devices, either for one device with the transition
 * returned or for a list of ids in the background. Both entry points go through one private
 * routine. It loads the device, checks that the device belongs to the caller's customer and builds
 * a transition in the new state. It then marks the transition completely failed when the device is
 * not Android, is not managed or is rejected by the enrollment mode check, persists it and passes
 * it to the state handler. Persistence failures fire a high-severity error event and are rethrown
 * as a PersistenceOperationException carrying a generated id.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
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
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

/**
 * Methods run without a transaction unless they declare their own attribute, as the two public
 * entry points do.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class ContainerUnlockWizard {

    private static final Logger LOGGER = Logger.getLogger(ContainerUnlockWizard.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // The private routine is called directly, not through the bean, so all ids share the one new
    // transaction started for this call and the per-device attribute on containerUnlockForDevice
    // does not apply. Nothing is returned, so failures surface only through the log and any error
    // events.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void containerUnlockForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // A PersistenceOperationException or a runtime exception such as a SecurityException from
        // the customer check for one id is logged and the loop goes on.
        for (Long deviceId: deviceIds) {
            try {
                containerUnlockForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create container unlock transition for device with id " + deviceId;
                LOGGER.error(msg, e);
            } catch (RuntimeException e) {
                String msg = "could not create container unlock transition for device with id " + deviceId;
                LOGGER.error(msg, e);
            }
        }
    }

    // Runs in a new transaction of its own and, unlike the list variant, lets
    // PersistenceOperationException and the customer-check SecurityException reach the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition containerUnlockForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        return containerUnlockForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    // customerId and the device's group and customer must be non-null, since the customer check
    // calls methods on each of them.
    private Transition containerUnlockForSingleDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        LOGGER.debug("containerUnlockForSingleDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            if (device == null)
            {
                // A missing device is raised as a PersistenceException so that it takes the same
                // error-event path as a database failure.
                throw new PersistenceException("device with id " + deviceId + " not found");
            }

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId()))
            {
                // SecurityException is not a PersistenceException, so it skips the catch below and
                // fires no error event.
                throw new SecurityException("could not create container unlock transition for " + device + " with session customer id" + customerId);
            }

            // create the base transition
            Transition transition = TransitionUtils.createContainerUnlockTransition(device, scheduledDate, createdBy, transitionCreator);
            // Every transition starts as new. The checks below are tried in order, and only the
            // first failing one overwrites the state with completely failed, its negative code and
            // "system" as actor. A failed transition is still persisted and handed on.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check specials for certain transitions
            if (!device.getOs().isAndroidPlatform())
            {
                LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (!ManagedState.managed.equals(device.getManagedState())) {
                LOGGER.info("cancelling container unlock because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            } else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy)) {
                LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
            }

            // persist to database
            em.persist(transition);
            // The handler receives the transition after persist, so it sees an entity managed by
            // the current persistence context.
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // One random id goes into both the event and the rethrown message, e.g. "[id=<uuid>]
            // could not create container unlock transition for device with id 42", so log lines
            // and events can be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create container unlock transition for device with id " + deviceId;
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
