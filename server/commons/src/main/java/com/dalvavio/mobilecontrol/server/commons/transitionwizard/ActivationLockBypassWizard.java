/*
 * Creates one activation lock bypass transition for a device after checking that the device
 * belongs to the session's customer. The transition starts as new and is then checked against
 * platform, supervision, bypass code, serial, product name and customer settings, and the first
 * failed check marks it completely failed with its own code. Either way the transition is
 * persisted and handed to the state handler. JPA errors become an error event plus a wrapped
 * exception.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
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
 * Methods run without a transaction by default, and only the annotated entry point below opens
 * one.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class ActivationLockBypassWizard implements Serializable {

	private static final long serialVersionUID = 6780868434656710181L;
	
	// All lookups and the persist below go through this container-injected manager inside the new
	// transaction.
	@PersistenceContext
	private EntityManager em;

	@Inject
	private Logger logger;
	
	// Receives each created transition once it is persisted, whether it is still new or already
	// cancelled.
	@Inject
	private TransitionStateHandler transitionStateHandler;

	// Observers receive a HIGH severity JPA error here for each caught PersistenceException.
	@Inject
	private Event<ErrorEvent> errorEvents;

	// REQUIRES_NEW commits the transition in its own transaction, independent of the caller's.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition activationLockBypassForDevice(
			Long deviceId, 
			Date scheduledDate, 
			Long customerId,
			String createdBy, 
			TransitionCreator transitionCreator)
			throws PersistenceOperationException {

		try {			
			// em.find returns null for an unknown id, so the next check would throw
			// NullPointerException. Neither that nor SecurityException is a PersistenceException,
			// so both propagate uncaught here.
			Device device = em.find(Device.class, deviceId);
			
			// A null customerId throws NullPointerException on this call, and a device of customer
			// 7 requested with session customer 8 is rejected here.
			if (!customerId.equals(device
					.getDeviceGroup().getCustomer()
					.getCustomerId())) {
				throw new SecurityException(
						"could not create activation lock bypass transition for " + device
								+ " with session customer id" + customerId);
			}
			
			// The caller's scheduledDate, createdBy and transitionCreator pass straight through,
			// while the checks that follow look only at the device and its customer.
			Transition transition = TransitionUtils.createActivationLockBypassTransition(device, 
					scheduledDate, 
					createdBy, 
					transitionCreator);
			
			// The creator's state 0 is recorded first. The checks below may then overwrite it with
			// a -3 cancellation.
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
			
			// Checks run in order and only the first failing one sets the code. Missing serial and
			// missing product name share -82.
			if (!device.getOs().isIosPlatform())
			{
				logger.info("cancelling device activation lock bypass because " + device + " is not a iOS device");
				// The cancellation is recorded under the user "system" rather than createdBy, so
				// the state history shows the rejection came from these checks.
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			} else if (!DeviceUtils.isIosDeviceSupervised(device)) {
				logger.info("cancelling device activation lock bypass because " + device + " is not supervised");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -98, "system");					
			} else if (!DeviceUtils.isActivationLockBypassCodeAvailabale(device)) {
				logger.info("cancelling device activation lock bypass because " + device + " has not delivered a bypass code yet");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -97, "system");					
			} else if (!DeviceUtils.isSerialAvailabale(device)) {
				logger.info("cancelling device activation lock bypass because " + device + " has not delivered a serial number yet");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -82, "system");					
			} else if (!DeviceUtils.isProductNameAvailabale(device)) {
				logger.info("cancelling device activation lock bypass because " + device + " has not delivered a product name yet");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -82, "system");					
			} else if (!CustomerUtils.isActivationLockBypassActivated(device.getDeviceGroup().getCustomer())) {
				logger.info("cancelling device activation lock bypass for " + device + ", because activation lock bypass is not enabled for customer");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -96, "system");
			} else if (!CustomerUtils.isApnsCertificateInstalled(device.getDeviceGroup().getCustomer())) {
				logger.info("cancelling device activation lock bypass for " + device + ", because customer has no APNS certificate installed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -43, "system");
			}
			
			// The transition is persisted even when cancelled, so the rejection is kept on record.
			em.persist(transition);
			// Runs after persist, so the handler gets a transition that is already managed in this
			// transaction.
			transitionStateHandler.handleTransitionState(transition);
			// Accepted and cancelled transitions are both returned, so callers must read its state
			// to tell them apart.
			return transition;
		} catch (PersistenceException e) {
			// The same errid goes into both the error event and the exception message, which lets
			// the two be matched.
			String errid = UUID.randomUUID().toString();
			// The message names the device id rather than the device, since the device may not
			// have been loaded when the failure occurred.
			String msg = "could not create activation lock bypass transition for device with id " + deviceId;
			errorEvents.fire(new ErrorEvent(e, 
					new Date(), 
					null, 
					createdBy, 
					null, 
					ErrorEvent.Severity.HIGH,
					msg, 
					ErrorEvent.ErrorCategory.JPA, 
					errid));
			throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
		}
	}

}
