/*
 * Creates an OS update transition for one device in its own transaction. It first checks that the
 * device's group belongs to the session customer, then builds the transition through
 * TransitionUtils and marks it new. It cancels the transition with a distinct code for the first
 * failing check, in this order: not iOS, not managed, not supervised as judged by DeviceUtils. JPA
 * failures become a HIGH-severity ErrorEvent plus a PersistenceOperationException that share a
 * random error id.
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
 * Creates the transition that makes a supervised, managed iOS device install the available OS update.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class ScheduleOsUpdateWizard {

    private static final Logger LOGGER = Logger.getLogger(ScheduleOsUpdateWizard.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    // The transition is persisted (and handled) even when cancelled, so the refusal stays on record.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition scheduleOsUpdateForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
            throws PersistenceOperationException {
        // Only PersistenceException is wrapped; SecurityException and NullPointerException reach
        // the caller unwrapped and fire no error event.
        try {
            // An unknown id yields null, which fails at the ownership check below with
            // NullPointerException.
            Device device = em.find(Device.class, deviceId);
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create schedule os update transition for " + device + " with session customer id" + customerId);
            }
            Transition transition = TransitionUtils.createOsUpdateTransition(device, scheduledDate, createdBy, transitionCreator);
            // The new state carries the requesting user; a cancellation below replaces it with a
            // failure state set by system.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
            // Only the first failing check applies: for example, a non-iOS unmanaged device gets
            // -64, not -55.
            if (!device.getOs().isIosPlatform()) {
                LOGGER.info("cancelling schedule os update because " + device + " is not a iOS device");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                LOGGER.info("cancelling schedule os update because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            } else if (!DeviceUtils.isIosDeviceSupervised(device)) {
                LOGGER.info("cancelling schedule os update because " + device + " is not supervised");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -98, "system");
            }
            // A persist failure raised here is wrapped below; one raised only at commit happens
            // after this method returns.
            em.persist(transition);
            transitionStateHandler.handleTransitionState(transition);
            return transition;
        } catch (PersistenceException e) {
            // The same random id goes into the error event and the exception message, so a report
            // can be matched to its event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create schedule os update transition for device with id " + deviceId;
            errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
