/*
 * Creates container lock transitions for Android devices of the calling customer, either for one
 * device or for a list. containerLockForDevices calls containerLockForDevice for each id through
 * the bean's own business object. containerLockForDevice wraps containerLockForSingleDevice. That
 * method loads the device, rejects a missing one or one of another customer, and builds the
 * transition. It fails the transition for non-Android or notManaged devices, persists it, and
 * passes it to TransitionStateHandler.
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
@Interceptors({ DebugMethodCallInterceptor.class })
public class ContainerLockWizard implements Serializable {

    private static final long serialVersionUID = 8913029974030235078L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private Event<ErrorEvent> errorEvents;

    // Gives access to this bean's business object, which is used to call containerLockForDevice
    // through the container.
    @Resource
    private SessionContext sessionContext;

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void containerLockForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy,
				TransitionCreator transitionCreator) {

	// Each device has its own try, so a PersistenceOperationException or a runtime exception such
	// as a SecurityException is logged and the loop continues. Each device runs in its own
	// transaction.
	for (Long deviceId : deviceIds) {

	    try {

		// Calling through getBusinessObject instead of this is what lets REQUIRES_NEW take effect;
		// a direct call would run in this method's transaction. A system exception such as
		// SecurityException comes back through the container as an EJBException, still a
		// RuntimeException, so the second catch logs it and only that device's transaction is
		// rolled back.
		sessionContext.getBusinessObject(ContainerLockWizard.class).containerLockForDevice(deviceId,
			scheduledDate, customerId, createdBy, transitionCreator);

	    } catch (PersistenceOperationException e) {

		String msg = "could not create container lock transition for device with id " + deviceId;
		logger.error(msg, e);

	    } catch (RuntimeException e) {

		String msg = "could not create container lock transition for device with id " + deviceId;
		logger.error(msg, e);

	    }

	}

    }

    // Public so that the business-object call above goes through the container; it can also be
    // called for a single device, and returns the persisted transition.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition containerLockForDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy,
				    TransitionCreator transitionCreator) throws PersistenceOperationException {

	return containerLockForSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);

    }

    private Transition containerLockForSingleDevice(Long deviceId, Date scheduledDate, Long customerId, String createdBy,
				    TransitionCreator transitionCreator) throws PersistenceOperationException {

	logger.debug("containerLockForSingleDevice()");

	Transition transition = null;

	try {
	    Device device = em.find(Device.class, deviceId);
	    // A missing device is turned into a PersistenceException, so the catch below fires an
	    // ErrorEvent and rethrows it as PersistenceOperationException, the same as a database
	    // failure.
	    if (device == null) {
		throw new PersistenceException("device with id " + deviceId + " not found");
	    }

	    // safety measure: the device must belong to the session's customer
	    if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
		throw new SecurityException("could not create container lock transition for " + device
			+ " with session customer id" + customerId);
	    }

	    transition = TransitionUtils.createContainerLockTransition(device, scheduledDate,
		    createdBy, transitionCreator);

	    // execute state change
	    transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

	    // Only Android passes: iOS and any other platform get -64. After that, only notManaged
	    // gives -55.
	    if (!device.getOs().isAndroidPlatform()) {
		logger.info("cancelling transition because " + device + " has wrong OsPlatform");

		// execute state change
		transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
	    } else if (device.getManagedState() == ManagedState.notManaged) {
		logger.info("cancelling container lock because " + device + " is not managed");

		// execute state change
		transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
	    }
	    
	    // Persisted whether failed or not, then handed to the state handler.
	    em.persist(transition);
	    
	    transitionStateHandler.handleTransitionState(transition);

	    return transition;

	} catch (PersistenceException e) {

	    // The random id links the ErrorEvent to the thrown message. For device id 9 that is not
	    // found, the message reads "[id=<uuid>] could not create container lock transition for
	    // device with id 9", with the not-found exception as its cause.
	    String errid = UUID.randomUUID().toString();
	    String msg = "could not create container lock transition for device with id " + deviceId;
	    errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
		    ErrorEvent.ErrorCategory.JPA, errid));
	    throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);

	}

    }

}
