/*
 * Creates locate transitions for devices, either for one device with the transition returned or
 * for a list in the background. Both entry points go through locateSingleDevice. It loads the
 * device, checks that it belongs to the calling customer and builds the transition on a randomly
 * chosen active cluster node. It then sets the transition to new, or straight to failed for
 * unsupported platforms or unmanaged devices, before persisting it. Persistence failures are
 * reported as a high-severity error event and rethrown as PersistenceOperationException carrying a
 * random error id.
 */
package com.dalvavio.mobilecontrol.server.core.devicelocate;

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

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceLocateWizard implements Serializable {

    private static final long serialVersionUID = -1554152077777012194L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    // Runs on a container thread and returns to the caller at once. It calls the private helper
    // directly rather than through the bean, so every device is handled inside the one new
    // transaction opened for this call. A persistence failure for one device is logged and the
    // loop goes on. A SecurityException from a customer mismatch is not caught and ends the loop.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void locateDevices(List<Long> deviceIds, final Date scheduledDate, final Long customerId, final String createdBy,
            final TransitionCreator transitionCreator) {
        for (final Long deviceId : deviceIds) {
            try {
                locateSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create locate transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    // Synchronous variant that starts its own transaction, so the persisted transition is
    // committed when this call completes normally and is then handed back to the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition locateDevice(Long deviceId, final Date scheduledDate, final Long customerId, final String createdBy,
            final TransitionCreator transitionCreator) throws PersistenceOperationException {
        return locateSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
    }

    private Transition locateSingleDevice(Long deviceId, final Date scheduledDate, final Long customerId, final String createdBy,
            final TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("locateSingleDevice()");
        Transition transition = null;

        try {
            Device device = em.find(Device.class, deviceId);
            // A missing device is turned into a PersistenceException so that it takes the same
            // reporting path as database errors below.
            if (device == null) {
                throw new PersistenceException("no device found with id " + deviceId);
            }
            // customerId must not be null, because equals is called on it. SecurityException is
            // not a PersistenceException, so it skips the error event and reaches the caller
            // unchanged.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create locate transition for " + device + " with session customer id" + customerId);
            }

            transition = TransitionUtils.createLocateTransition(device, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy,
                    transitionCreator);

            // The transition is always set to new first. The checks below may move it straight on
            // to completely failed, and it is persisted either way so the outcome is recorded.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
            // Platform is checked before managed state, so a device failing both checks gets -64.
            // Any managed state other than managed counts as unmanaged and gives -55.
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64,
                        "system");
            } else if (device.getManagedState() != ManagedState.managed) {
                logger.info("cancelling device locate because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55,
                        "system");
            }
            em.persist(transition);

        } catch (PersistenceException e) {
            // The same random id goes into both the event and the exception text, so a logged
            // message can be matched to its event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create locate transition for device with id " + deviceId;
            errorEvents.fire(
                    new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));

            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }

        return transition;
    }
}
