/*
 * Creates lock transitions, each carrying a lock message and phone number, either for one device
 * synchronously or for a list in the background. lockSingleDevice does the work for both. It
 * checks the device's customer, builds the transition on a random active cluster node and sets it
 * to new. It then fails the transition at once for unsupported platforms or unmanaged devices, and
 * persists it. Persistence errors raise a high-severity error event and come back as
 * PersistenceOperationException tagged with a random id.
 */
package com.dalvavio.mobilecontrol.server.core.devicelock;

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

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceLockWizard implements Serializable {

    private static final long serialVersionUID = -1554152077777012194L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    // Used only to obtain this bean's own business proxy inside lockDevices.
    @Resource
    private SessionContext sessionContext;

    // Runs in the background. Each device is locked through lockDevice in its own new
    // transaction, so one failure does not undo the others.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void lockDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy, String lockMessage, String phonenumber,
            TransitionCreator transitionCreator) {
        // Only PersistenceOperationException is caught. Runtime exceptions, such as the
        // SecurityException raised for a customer mismatch, end the loop, and later devices are
        // not processed.
        for (Long deviceId : deviceIds) {
            try {
                // Calling through getBusinessObject rather than this routes the call through the
                // container, which is what applies lockDevice's REQUIRES_NEW. A plain this-call
                // would run the device inside the loop's own transaction.
                sessionContext.getBusinessObject(DeviceLockWizard.class).lockDevice(deviceId, scheduledDate, customerId, createdBy, lockMessage, phonenumber, transitionCreator);
            } catch (PersistenceOperationException e) {
                String msg = "could not create lock transition for device with id " + deviceId;
                logger.error(msg, e);
            }
        }
    }

    // Public so that lockDevices can reach it through the container. The new transaction commits
    // the persisted transition when the call completes normally.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition lockDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, String lockMessage, String phonenumber,
            TransitionCreator transitionCreator) throws PersistenceOperationException {
        return lockSingleDevice(deviceId, scheduledDate, customerId, createdBy, lockMessage, phonenumber, transitionCreator);
    }

    private Transition lockSingleDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy, String lockMessage, String phonenumber,
            TransitionCreator transitionCreator) throws PersistenceOperationException {
        logger.debug("lockSingleDevice()");
        Transition transition = null;

        try {
            Device device = em.find(Device.class, deviceId);

            // customerId must not be null, because equals is called on it. A mismatch throws
            // SecurityException, which the catch below does not handle, so no error event is fired
            // for it.
            if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
                throw new SecurityException("could not create lock transition for " + device + " with session customer id" + customerId);
            }

            transition = TransitionUtils.createLockTransition(device, lockMessage, phonenumber, scheduledDate, clusterNodeController.getRandomActiveNodeName(),
                    createdBy, transitionCreator);

            // Set to new before the checks so that a rejected device still gets a persisted
            // transition showing its failure code.
            transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
            // Platform is tested before managed state, so a device failing both gets -64. Only the
            // notManaged value yields -55; any other managed state lets the lock go ahead.
            if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()) {
                logger.info("cancelling transition because " + device + " has wrong OsPlatform");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64,
                        "system");
            } else if (device.getManagedState() == ManagedState.notManaged) {
                logger.info("cancelling device lock because " + device + " is not managed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55,
                        "system");
            }
            em.persist(transition);

        } catch (PersistenceException e) {
            // The random id goes into both the event and the exception text, so a logged message
            // can be matched to its event.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create lock transition for device with id " + deviceId;
            errorEvents.fire(
                    new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));

            throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
        }
        return transition;
    }
}
