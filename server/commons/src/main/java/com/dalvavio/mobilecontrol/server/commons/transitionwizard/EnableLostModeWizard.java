/*
 * Builds a transition that puts an iOS device into lost mode with a message, phone number and
 * footnote, validates it and persists it within a new transaction. enableLostModeForDevice checks
 * ownership and creates the transition as STATE_NEW. It then runs the platform, managed-state,
 * minimum-version and enrollment-mode checks in order, and the first failure sets
 * STATE_COMPLETELY_FAILED with its code. The transition is persisted and passed to
 * TransitionStateHandler whether or not it failed. MINIMUM_IOS_VERSION is also read by
 * DisableLostModeWizard.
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
public class EnableLostModeWizard {

	private static final Logger LOGGER = Logger.getLogger(EnableLostModeWizard.class);

	// Compared as a version string through OsUtils.compareVersion; changing it also changes the
	// bound for disabling lost mode.
	public static final String MINIMUM_IOS_VERSION = "9.3";

	@PersistenceContext
	private EntityManager em;

	@Inject
	private Event<ErrorEvent> errorEvents;	

	@Inject
	private TransitionStateHandler transitionStateHandler;
	
	// The lost-mode texts go to TransitionUtils as given; this method does not check them for null
	// or blank values.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition enableLostModeForDevice(final Long deviceId, Date scheduledDate, Long customerId, String createdBy, String message, String phoneNumber, String footnote, TransitionCreator transitionCreator) throws PersistenceOperationException {
		try {
			Device device = em.find(Device.class, deviceId);
			// Ownership is checked against the customer of the device's group; the
			// SecurityException is not caught, so the new transaction is rolled back.
			if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
				throw new SecurityException("could not create enable lost mode transition for " +
						device+" with session customer id "+customerId);
			}
			Transition transition = TransitionUtils.createEnableLostModeTransition(device,
					message, phoneNumber,footnote, scheduledDate, createdBy, transitionCreator);
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);

			// Checks stop at the first failure, so a non-iOS device is never version-compared
			// against the iOS minimum.
			if(!device.getOs().isIosPlatform()){
				LOGGER.info("cancelling enable lost mode because "+device+" is not an iOS device");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			}
			else if(device.getManagedState() != ManagedState.managed){
				LOGGER.info("cancelling enable lost mode because "+device+" is not managed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}
			else if (OsUtils.compareVersion(device.getOs().getVersion(), MINIMUM_IOS_VERSION) < 0) {
				LOGGER.info("cancelling enable lost mode because "+device+" OS version "+ MINIMUM_IOS_VERSION+" is required");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			}
			else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy))
			{
				LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
			}
			// Persisted after the checks, so the stored state reflects the outcome.
			em.persist(transition);
			transitionStateHandler.handleTransitionState(transition);
			return transition;
		}
		catch (PersistenceException e) {
			// The random id links the ErrorEvent to the PersistenceOperationException message;
			// this path writes no log line.
			String errid = UUID.randomUUID().toString();
			String msg = "could not create enable lost mode transition for device with id " + deviceId;
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
					msg, ErrorEvent.ErrorCategory.JPA, errid));
			throw new PersistenceOperationException("[id=" + errid + "] "
					+ msg, e);
		}
	}
}
