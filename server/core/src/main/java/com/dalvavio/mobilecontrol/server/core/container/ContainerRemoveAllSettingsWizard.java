/*
 * Creates "remove all container settings" transitions for a list of devices or for a single
 * device. The asynchronous list method calls the public single-device method through the bean's
 * business proxy, so each device is created in its own REQUIRES_NEW transaction. The shared helper
 * loads the device and enforces that it belongs to the session's customer. It then builds the
 * transition with a random active cluster node and persists it as new, or as completely failed
 * when the device is not Android or is unmanaged. JPA errors become an ErrorEvent plus a
 * PersistenceOperationException that share one error id.
 */
package com.dalvavio.mobilecontrol.server.core.container;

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
@Interceptors({ DebugMethodCallInterceptor.class })
public class ContainerRemoveAllSettingsWizard implements Serializable {

    private static final long serialVersionUID = 3934083012736263333L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Event<ErrorEvent> errorEvents;

    // Provides the business proxy of this bean, which is needed for the per-device REQUIRES_NEW
    // attribute to take effect inside the loop.
    @Resource
    private SessionContext sessionContext;

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void containerRemoveAllSettingsForDevices(List<Long> deviceIds, Date scheduledDate, Long customerId,
					    String createdBy, TransitionCreator transitionCreator) {

	// The try is per device, so one PersistenceOperationException or runtime exception such as a
	// SecurityException is logged and the remaining devices are still processed.
	for (Long deviceId : deviceIds) {

	    try {

		// Calling through the proxy rather than on this gives each device a fresh transaction, so
		// a device that fails rolls back alone while earlier ones stay committed.
		sessionContext.getBusinessObject(ContainerRemoveAllSettingsWizard.class)
			.containerRemoveAllSettingsForDevice(deviceId, scheduledDate, customerId, createdBy,
			transitionCreator);

	    } catch (PersistenceOperationException e) {

		String msg = "could not create \"remove all settings\" transition for device with id " + deviceId;
		logger.error(msg, e);

	    } catch (RuntimeException e) {

		String msg = "could not create \"remove all settings\" transition for device with id " + deviceId;
		logger.error(msg, e);

	    }

	}

    }

    // Entry point for one device, reached through the proxy from the loop or called directly. It
    // opens a new transaction and lets every exception reach the caller.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Transition containerRemoveAllSettingsForDevice(Long deviceId, Date scheduledDate, Long customerId,
						String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

	return containerRemoveAllSettingsForSingleDevice(deviceId, scheduledDate, customerId, createdBy,
		transitionCreator);

    }

    private Transition containerRemoveAllSettingsForSingleDevice(Long deviceId, Date scheduledDate, Long customerId,
						    String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {

	logger.debug("containerRemoveAllSettingsForSingleDevice()");

	Transition transition = null;

	try {
	    Device device = em.find(Device.class, deviceId);
	    // An unknown id is turned into a PersistenceException, so it is reported through the same
	    // catch as JPA failures rather than failing later on a null device.
	    if (device == null) {
		throw new PersistenceException("device with id " + deviceId + " not found");
	    }

	    // safety measure: the device must belong to the session's customer
	    if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
		throw new SecurityException("could not create \"remove all container settings\" transition for " + device
			+ " with session customer id" + customerId);
	    }

	    // A random active node is chosen for each device, so a batch may spread across several
	    // nodes.
	    transition = TransitionUtils.createContainerRemoveAllSettingsTransition(device, scheduledDate,
		    clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);

	    // execute state change
	    transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

	    // These checks follow the STATE_NEW update, so a rejected transition keeps both states.
	    // The platform test wins: an unmanaged non-Android device gets -64, while an unmanaged
	    // Android device gets -55.
	    if (!device.getOs().isAndroidPlatform()) {
		logger.info("cancelling transition because " + device + " has wrong OsPlatform");

		// execute state change
		transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
	    } else if (device.getManagedState() == ManagedState.notManaged) {
		logger.info("cancelling \"remove all container settings\" because " + device + " is not managed");

		// execute state change
		transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
	    }

	    // The transition is persisted even when it has been failed, so every device that passes
	    // the customer check leaves a record.
	    em.persist(transition);

	    return transition;

	} catch (PersistenceException e) {

	    // The same UUID goes into the ErrorEvent and the exception message, e.g. "[id=<uuid>]
	    // could not create "remove all settings" transition for device with id 7". A
	    // SecurityException is not caught here and passes through unchanged.
	    String errid = UUID.randomUUID().toString();
	    String msg = "could not create \"remove all settings\" transition for device with id " + deviceId;
	    errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg,
		    ErrorEvent.ErrorCategory.JPA, errid));
	    throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);

	}

    }

}
