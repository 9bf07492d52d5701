/*
 * Creates and persists wipe transitions for devices, either one at a time or as an asynchronous
 * batch, after checking that each device belongs to the caller's customer. Both public entry
 * points delegate to wipeSingleDevice. It loads the device, builds the transition through
 * TransitionUtils on a randomly chosen active cluster node, and records it as new or, for an
 * unmanaged device, as completely failed. Persistence errors are logged, published as an
 * ErrorEvent and rethrown as PersistenceOperationException.
 */
package com.dalvavio.mobilecontrol.server.core.devicewipe;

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
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

@TransactionAttribute(javax.ejb.TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class DeviceWipeWizard implements Serializable {

	private static final long serialVersionUID = -2260349513624907264L;

	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private ClusterNodeController clusterNodeController;
	
	@Inject
	private Event<ErrorEvent> errorEvents;

	/**
	 * Runs in its own new transaction on a container thread. The loop calls the private method
	 * directly, so all devices share that one transaction and the first exception stops the
	 * remaining devices.
	 */
	@Asynchronous
	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void wipeDevices(final List<Long> deviceIds, final Date scheduledDate, final Long customerId, 
			final String createdBy, final TransitionCreator transitionCreator) throws PersistenceOperationException {
		for (Long deviceId : deviceIds) {
			wipeSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public Transition wipeDevice(final Long deviceId, final Date scheduledDate, final Long customerId, 
			final String createdBy, final TransitionCreator transitionCreator) throws PersistenceOperationException {
		Transition res;
		res = wipeSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator);
		return res;
	}

	/**
	 * Throws SecurityException when the device's group belongs to a different customer than
	 * customerId, and the PersistenceException catch below does not intercept it.
	 */
	private Transition wipeSingleDevice(final Long deviceId, final Date scheduledDate, final Long customerId, 
			final String createdBy, final TransitionCreator transitionCreator) throws PersistenceOperationException {
		logger.debug("wipeSingleDevice()");
		Transition t;
		try {
			Device d = em.find(Device.class, deviceId);
			if (!customerId.equals(d.getDeviceGroup().getCustomer().getCustomerId())) {
				throw new SecurityException("could not create wipe transition for " + d + " with session customer id" + customerId);
			}
			t = TransitionUtils.createWipeTransition(d, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);
			// The transition starts as STATE_NEW with code 0 under createdBy. An unmanaged device
			// then overwrites this with STATE_COMPLETELY_FAILED, code -55, by system, but the
			// transition is still persisted, so the cancelled wipe stays on record.
			t.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
			if (d.getManagedState() != ManagedState.managed) {
				logger.info("cancelling device wipe because " + d+ " is not managed");
				t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}
			em.persist(t);
		} catch (PersistenceException e) {
			// The same random id goes into both the log line and the fired ErrorEvent, so the two
			// can be matched.
			String errid = UUID.randomUUID().toString();
			String msg = "could not create wipe transition for device with id " + deviceId;
			logger.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, 
					msg, ErrorEvent.ErrorCategory.JPA, errid));
			throw new PersistenceOperationException(msg, e);
		}
		return t;
	}

}
