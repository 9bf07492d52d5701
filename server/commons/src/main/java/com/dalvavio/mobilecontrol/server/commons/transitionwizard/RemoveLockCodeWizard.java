/*
 * Creates a lock-code removal (unlock) transition for one device and stores it. The public method
 * runs in its own transaction and hands off to a private helper. The helper loads the device,
 * rejects it unless its group's customer is the session customer, builds the transition through
 * TransitionUtils and marks it new. It then cancels the transition when the OS is not iOS, Windows
 * Phone or Android, or when the device is not managed. Cancelled or not, the transition is
 * persisted and passed to the TransitionStateHandler, and JPA failures become a HIGH-severity
 * error event plus a PersistenceOperationException.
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

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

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
 * Creates remove-lock-code transitions. The public method opens a new transaction per call.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class RemoveLockCodeWizard implements Serializable {

    private static final long serialVersionUID = -8271209456461713764L;

    @Inject
    private Logger logger;

    // Container-managed persistence context; in the helper the device lookup and the persist share
    // the transaction opened by removeLockCode.
    @PersistenceContext
    private EntityManager em;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // Receives one event for each PersistenceException the helper wraps.
    @Inject
    private Event<ErrorEvent> errorEvents;

    // Synchronous, so PersistenceOperationException and the unchecked SecurityException both reach
    // the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition removeLockCode(Long deviceId, String password, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // The helper is called on this instance, not through the container proxy, so it runs
        // inside the transaction opened here and is not intercepted a second time.
        return removeLockCodeSingleDevice(deviceId, password, scheduledDate, customerId, createdBy, transitionCreator);
    }

    private Transition removeLockCodeSingleDevice(Long deviceId, String password, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("removeLockCodeSingleDevice()");

        try {
            Device device = em.find(Device.class, deviceId);

            // A device of another customer is rejected before any transition exists. An unknown
            // device id makes em.find return null and fails here with a NullPointerException.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                // SecurityException is not a PersistenceException, so it skips the catch below: no
                // error event is fired and nothing is persisted.
                throw new SecurityException("could not create remove lock code transition for " + device +
                        " with session customer id" + customerId);
            }

            // The password is handed to TransitionUtils as given; this method neither checks nor
            // keeps it.
            Transition transition = TransitionUtils.createUnlockTransition(
                    device, password, scheduledDate, createdBy, transitionCreator);

            // Set before the checks so a cancellation below overwrites it before persist.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check platform and cancel transition, if platform != supported
            if (!device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()
                    && !device.getOs().isAndroidPlatform()) {
                // The platform is checked first, so a device on an unsupported platform that is
                // also unmanaged is cancelled with -64, never -55.
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling device remove lock code because " + device + " is not managed");
                // Only reached for a supported platform; any managed state other than managed
                // cancels the transition.
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            }

            // Accepted and cancelled transitions are both persisted, so a refusal stays on record.
            em.persist(transition);

            // Runs after persist, so the handler receives the transition already in the
            // persistence context, with the final state left by the checks above.
            transitionStateHandler.handleTransitionState(transition);

            return transition;
        } catch (PersistenceException e) {
            // The same errid goes into the error event and the exception message, so the two can
            // be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create remove lock code transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null,
                    createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            // The cause is kept, and the message starts with the error id in the form [id=...].
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
