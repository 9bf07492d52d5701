/*
 * Builds a transition that takes an iOS device out of lost mode, validates it and persists it
 * within a new transaction. disableLostModeForDevice checks that the session customer owns the
 * device and creates the transition as STATE_NEW. It then runs the platform, managed-state,
 * minimum-iOS-version and enrollment-mode checks in order, and the first failure marks the
 * transition STATE_COMPLETELY_FAILED with its code. Failed or not, the transition is persisted,
 * passed to TransitionStateHandler and returned.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.text.MessageFormat;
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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DisableLostModeWizard {

	private static final Logger LOGGER = Logger.getLogger(DisableLostModeWizard.class);

	
	@PersistenceContext
	private EntityManager em;
	
	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private TransitionStateHandler transitionStateHandler;	
	
	// Unlike the wipe flow, passing all checks leaves the device's other open transitions
	// untouched.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition disableLostModeForDevice(final Long deviceId, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) throws PersistenceOperationException {
		try {
			Device device = em.find(Device.class, deviceId);
			// An unchecked SecurityException is not caught by this method, so the container rolls
			// the new transaction back.
			if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
				throw new SecurityException("could not create disable lost mode transition for " +
						device+" with session customer id "+ customerId);
			}
			Transition transition = TransitionUtils.createDisableLostModeTransition(device, scheduledDate, createdBy, transitionCreator);
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

			// Checks stop at the first failure, so a non-iOS device is never compared against the
			// iOS version bound.
			if(!device.getOs().isIosPlatform()){
				LOGGER.info("cancelling disable lost mode because "+device+" is not an iOS device");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			}
			else if(device.getManagedState() != ManagedState.managed){
				LOGGER.info("cancelling disable lost mode because "+device+" is not managed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}
			else if (OsUtils.compareVersion(device.getOs().getVersion(), EnableLostModeWizard.MINIMUM_IOS_VERSION) < 0) {
				LOGGER.info("cancelling disable lost mode because "+device+" OS version "+ EnableLostModeWizard.MINIMUM_IOS_VERSION+" is required");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			}
			else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy))
			{
				LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
			}
			// Persisted after the checks so the stored state is the final one.
			em.persist(transition);
			transitionStateHandler.handleTransitionState(transition);
			return transition;
		}
		catch (PersistenceException e) {
			// No log line here: the random error id goes into both the ErrorEvent and the
			// exception message, which is how the two are matched.
			String errid = UUID.randomUUID().toString();
			String msg = "could not create disable lost mode transition for device with id " + deviceId;
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
			throw new PersistenceOperationException("[id=" + errid + "] "
					+ msg, e);
		}
	}
}
