/*
 * Creates and stores a request-AirPlay transition for one device, carrying the AirPlay destination
 * as a JSON string. The public method runs in a new transaction and delegates to a private helper.
 * The helper checks that the device belongs to the caller's customer, sets the transition to new
 * and fails it at once if the device is not iOS or not managed. The transition is persisted in
 * every case that gets past the customer check.
 */
package com.dalvavio.mobilecontrol.server.core.airplay;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.jboss.logging.Logger;

@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class AirPlayWizard implements Serializable {

	private static final long serialVersionUID = -6593283049025871903L;
	
	@PersistenceContext
	private EntityManager em;

	@Inject
	private Logger logger;
	
	@Inject
	private ClusterNodeController clusterNodeController;

	// The container opens the new transaction on this public call, and the private helper runs
	// inside it as an ordinary Java call.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition requestAirPlay(
			Long deviceId, 
			String airplayDestinationJson,
			Date scheduledDate, 
			Long customerId,
			String createdBy, 
			TransitionCreator transitionCreator)
			throws PersistenceOperationException 
	{
		
		return requestAirPlayForSingleDevice(
				deviceId, 
				airplayDestinationJson,
				scheduledDate, 
				customerId,
				createdBy, 
				transitionCreator);
	}
	
	private Transition requestAirPlayForSingleDevice(
			Long deviceId, 
			String airplayDestinationJson,
			Date scheduledDate, 
			Long customerId,
			String createdBy, 
			TransitionCreator transitionCreator) throws PersistenceOperationException {
		
		logger.debug("requestAirPlayForSingleDevice()");

		try {			
			Device device = em.find(Device.class, deviceId);
			
			// A mismatched customer raises a SecurityException, which the catch below does not
			// handle, so no transition is stored.
			if (!customerId.equals(device
					.getDeviceGroup().getCustomer()
					.getCustomerId())) {
				throw new SecurityException(
						"could not create request AirPlay transition for " + device
								+ " with session customer id" + customerId);
			}
			
			Transition transition = TransitionUtils.createRequestAirPlayTransition(device, 
					airplayDestinationJson, 
					scheduledDate, 
					clusterNodeController.getRandomActiveNodeName(),
					createdBy, 
					transitionCreator);
			
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
			
			// The checks run in order. A non-iOS device gets -64 even if it is also unmanaged, and
			// -55 applies only to an iOS device whose managed state is anything but managed.
			if (!device.getOs().isIosPlatform()) {
				logger.info("cancelling transition because " + device + " has wrong OsPlatform");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			} else if (device.getManagedState() != ManagedState.managed) {
				logger.info("cancelling device request AirPlay because " + device + " is not managed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}

			em.persist(transition);
			return transition;
		} catch (PersistenceException e) {
			throw new PersistenceOperationException(
					"could not create request AirPlay transition for device with id "
							+ deviceId, e);
		}
	}
}
