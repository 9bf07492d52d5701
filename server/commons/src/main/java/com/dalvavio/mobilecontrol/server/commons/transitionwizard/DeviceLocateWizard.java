/*
 * Creates locate transitions for devices, one at a time with the transition returned or for a list
 * of ids in the background. Both entry points use one private routine that loads the device,
 * checks its customer and builds a new locate transition. The routine marks the transition
 * completely failed when the platform is not Android, iOS, Windows Phone, Windows Desktop or
 * Windows IoT, when the device is not managed, or when the enrollment mode check rejects it. The
 * transition is persisted either way and given to the state handler, and persistence failures fire
 * an error event and are rethrown with a generated id.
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

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceLocateWizard {

    private static final Logger LOGGER = Logger.getLogger(DeviceLocateWizard.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void locateDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
        // The private routine is called directly, so all ids share this call's new transaction.
        // Only PersistenceOperationException is caught, so a SecurityException from the customer
        // check leaves the loop and the remaining ids are skipped.
        for (Long deviceId: deviceIds) {
            try {
                locateSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create locate transition for device with id " + deviceId;
                LOGGER.error(msg, e);
            }
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition locateDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        // Runs in its own new transaction and passes both PersistenceOperationException and the
        // customer-check SecurityException to the caller.
        return locateSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    // customerId and the device's group and customer must be non-null, since the customer check
    // calls methods on them.
    private Transition locateSingleDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
        LOGGER.debug("locateSingleDevice()");
        try {
            Device device = em.find(Device.class, deviceId);
            if (device == null) {
                // Thrown as a PersistenceException so that a missing id is reported through the
                // same error event as a database failure.
                throw new PersistenceException("no device found with id " + deviceId);
            }

            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId()))
            {
                // Not caught below, so no error event is fired for a customer mismatch.
                throw new SecurityException("could not create locate transition for " + device + " with session customer id" + customerId);
            }

            // create the base transition
            Transition transition = TransitionUtils.createLocateTransition(device, scheduledDate, createdBy, transitionCreator);
            // Starts as new, and at most one of the checks below overwrites it with completely
            // failed.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            // check specials for certain transitions
            if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform() || device.getOs().isWinPhonePlatform() ||
                    device.getOs().isWinDesktopPlatform() || device.getOs().isWinIotPlatform())
            {
                // checks ok
                if (device.getManagedState() != ManagedState.managed)
                {
                    LOGGER.info("cancelling device locate because " + device + " is not managed");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
                } else {
                    // do other validation checks
                    if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy)) {
                        LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
                        transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
                    }
                }
            }
            else
            {
                LOGGER.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            }

            // persist to database
            em.persist(transition);
            // Called after persist, so the handler gets a managed entity whether the transition is
            // new or already failed.
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // The same random id appears in the event and in the "[id=...]" prefix of the rethrown
            // message.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create locate transition for device with id " + deviceId;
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
