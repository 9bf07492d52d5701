/*
 * Creates and stores trigger-SMSec-scan-now transitions, either for one device directly or for a
 * list of devices in the background. The asynchronous loop calls the public single-device method
 * through the container. That method loads the device, checks that it belongs to the caller's
 * customer, builds a transition assigned to an active cluster node, and persists it. Transitions
 * for non-Android devices or devices without an enrolled SMSec app are still stored, but already
 * marked as completely failed. JPA failures become an error event plus a
 * PersistenceOperationException carrying a generated error id.
 */
package com.dalvavio.mobilecontrol.server.core.triggersmsecscannow;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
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

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class TriggerSmsecScanNowWizard implements Serializable {

    private static final long serialVersionUID = 1195867880956786267L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Resource
    private SessionContext sessionContext;

    /**
     * Runs in the background. Each device is handled through the bean's business view, so every
     * device gets its own new transaction. Persistence failures are logged and the loop goes on. A
     * customer mismatch is a runtime exception, so it leaves the loop and skips the remaining
     * devices.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void triggerSMSecScanForDevices(
            List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy,
            TransitionCreator transitionCreator) {
        for (Long deviceId : deviceIds) {
            try {
                // Going through the business object is what lets REQUIRES_NEW take effect. A plain
                // call on this would bypass the container, so all devices would run in the outer
                // transaction.
                sessionContext.getBusinessObject(TriggerSmsecScanNowWizard.class)
                        .triggerSMSecScanForDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                // The failure is only logged here, because the detailed error event has already
                // been fired inside the single-device call.
                String msg = "could not create trigger SMSec scan now transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    /**
     * Public entry point for one device, also used by the loop above. It returns the persisted
     * transition, which may already be in the failed state.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition triggerSMSecScanForDevice(
            Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
            throws PersistenceOperationException {

        return triggerSMSecScanForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    private Transition triggerSMSecScanForSingleDevice(
            Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
            throws PersistenceOperationException {

        logger.debug("triggerSMSecScanForSingleDevice()");

        try {
            Device device = em.find(Device.class, deviceId);
            if (device == null) {
                // A missing device is reported as a checked persistence error with no cause, so
                // the batch loop logs it and moves on to the next id.
                throw new PersistenceOperationException(
                        "could not create trigger SMSec scan now transition, no device with id " + deviceId,
                        (Throwable) null);
            }

            // check if the SessionInfo CustomerId and the Customer of the device's group are same
            if (!customerId.equals((device.getDeviceGroup().getCustomer().getCustomerId()))) {
                // SecurityException is unchecked and is not caught by the PersistenceException
                // handler below, so it passes straight out of this method. customerId must not be
                // null, since equals is called on it.
                throw new SecurityException(
                        "could not create trigger SMSec scan now transition for " + device + " with session customer" +
                                " id" + customerId);
            }

            // The node name comes from clusterNodeController, picked at random among the active
            // cluster nodes.
            Transition transition = TransitionUtils.createTriggerSMSecScanNowTransition(
                    device, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy,
                    transitionCreator);

            // Every transition starts in STATE_NEW. The checks below may move it straight to
            // STATE_COMPLETELY_FAILED under the "system" user, each with its own status code, and
            // only the first failing check applies.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

            if (!device.getOs().isAndroidPlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition
                        .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64,
                                               "system");
            } else if (!BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"))) {
                logger.info("cancelling device trigger SMSec scan now because SMSec is not enrolled for " + device);
                transition
                        .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -103,
                                               "system");
            }

            // Failed transitions are persisted as well, so the outcome stays on record and is
            // returned to the caller.
            em.persist(transition);
            return transition;
        } catch (PersistenceException e) {
            // The same random id appears in the fired ErrorEvent and in the exception message, so
            // the two can be matched up.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create trigger SMSec scan now transition for device with id " + deviceId;
            errorEvents.fire(
                    new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent
                            .ErrorCategory
                            .JPA,
                                   errid));
            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
    }
}
