/*
 * Creates a wipe or decommission transition for a device, checks whether the device can take it,
 * persists it and hands it to TransitionStateHandler. Each public entry point starts a new
 * transaction and passes into wipeSingleDevice. That method checks that the session customer owns
 * the device and picks the transition kind from the management type and an optional wipe code. A
 * check chain then either fails the new transition with a status code or fails the device's other
 * open transitions. A non-blank wipe code is encrypted with a customer-specific key before it goes
 * into the transition.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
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

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Class-level NOT_SUPPORTED runs any method without its own attribute outside a transaction; every
 * public method here overrides it with REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceWipeWizard {

	private static final Logger LOGGER = Logger.getLogger(DeviceWipeWizard.class);

	@PersistenceContext
	private EntityManager em;
	
	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private TransitionStateHandler transitionStateHandler;
	
	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;

	// Runs asynchronously, so the caller returns at once and gets no transitions back. All IDs
	// share one new transaction because wipeSingleDevice is called directly. A
	// PersistenceException on one ID ends the loop and skips the later IDs, while an encryption
	// failure only yields an ignored null.
	@Asynchronous
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void wipeDevices(final List<Long> deviceIds, Date scheduledDate, Long customerId, String createdBy,
			TransitionCreator transitionCreator) throws PersistenceOperationException
	{
		for (Long deviceId : deviceIds) {
			wipeSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator, null);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition wipeDevice(final Long deviceId, Date scheduledDate, Long customerId, String createdBy,
			TransitionCreator transitionCreator) throws PersistenceOperationException
	{
		return wipeSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator, null);
	}
	
	// The code only matters when the device is neither container-only nor SMSEC-only; a null or
	// blank code behaves like the five-argument overload.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Transition wipeDevice(final Long deviceId, Date scheduledDate, Long customerId, String createdBy,
			TransitionCreator transitionCreator, String macOsCode) throws PersistenceOperationException
	{
		return wipeSingleDevice(deviceId, scheduledDate, customerId, createdBy, transitionCreator, macOsCode);
	}

	// Returns the persisted transition in whatever state the checks left it, or null when
	// encrypting the wipe code fails. A SecurityException for a device of another customer is not
	// caught here, so it leaves through the container and rolls the new transaction back.
	private Transition wipeSingleDevice(final Long deviceId, Date scheduledDate, Long customerId, String createdBy,
	    TransitionCreator transitionCreator, String wipeCode) throws PersistenceOperationException {
		LOGGER.debug("wipeSingleDevice()");
		try {
			Device device = em.find(Device.class, deviceId);
			if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
				throw new SecurityException("could not create wipe transition for " + device + " with session customer id"
						+ customerId);
			}
			Transition transition = null;
			// Management type wins over the wipe code: a container-only device given a code still
			// gets a decommission transition, and the code is ignored.
			if(ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType())){
				transition = TransitionUtils.createDecommissionTransition(device, scheduledDate, createdBy, transitionCreator);
			} else if (ManagementType.SMSEC_ONLY.equals((device.getManagementType()))) {
				transition = TransitionUtils.createDecommissionSecondaryAppTransition(device, scheduledDate, createdBy,
						transitionCreator, TransitionType.decommission_smsec);
			} else if(StringUtils.isNotBlank(wipeCode)) {
				transition = encryptWipeCodeAndCreateTransition(scheduledDate, createdBy, transitionCreator, wipeCode, device);
			} else {
				// Reached with no code or one made only of whitespace; the wipe transition gets a
				// null code.
				transition = TransitionUtils.createWipeTransition(device, null, scheduledDate, createdBy, transitionCreator);
			}
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
			// This platform check starts the chain below, so the rest of the chain runs only
			// when the platform is supported.
			if(!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform() && !device.getOs().isWinDesktopPlatform() && !device.getOs().isMacOsPlatform()){
				LOGGER.info("cancelling transition because "+device +" has wrong OsPlatform");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			}
			else if(device.getManagedState() != ManagedState.managed){
				LOGGER.info("cancelling device wipe because "+device+" is not managed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}
			else if (!TransitionUtils.validateTransitionForCurrentEnrollmentMode(transition, device, false, createdBy)
					&& !TransitionType.decommission.equals(transition.getTransitionType()))
			{
				// Only decommission transitions skip the enrollment-mode check; any other type
				// that fails it ends here with -115.
				LOGGER.info(MessageFormat.format("cancelling transition because {0} does not support the action due to its enrollment mode", device));
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
			}
			else {
				// All checks passed: each other transition of the device whose status is outside
				// FINAL_TRANSITON_STATES is failed by "system" with code -83.
				device.getTransitions().stream().forEach(tranTmp -> {
					if(!TransitionUtils.FINAL_TRANSITON_STATES.contains(tranTmp.getStatus())){
						tranTmp.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -83, "system");
					}
				});
			}
			// Persisted only after the state updates, so the stored transition holds the outcome;
			// failed transitions are persisted and handed on too.
			em.persist(transition);
			
			transitionStateHandler.handleTransitionState(transition);
			return transition;
		}
		catch (PersistenceException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not create wipe transition for device with id " + deviceId;
			LOGGER.error("[id=" + errid + "] " + msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH,
					msg, ErrorEvent.ErrorCategory.JPA, errid));
			throw new PersistenceOperationException(msg, e);
		}
		catch (EncryptionException e)
		{
			// Encryption failure is logged with the stack trace only at debug level. The
			// ErrorEvent has category OTHER and an empty user, and the method returns null instead
			// of throwing, so wipeDevice callers must handle null.
			String errid = UUID.randomUUID().toString();
			String msg = "could not encrypt message for for device with id " + deviceId;
			LOGGER.error(String.format("%s: %s", "[id=" + errid + "] " + msg, e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, "", null, ErrorEvent.Severity.HIGH,
					msg, ErrorEvent.ErrorCategory.OTHER, errid));
			return null;
		}
	}

	// Package-private and called directly, so the container does not intercept it and it runs in
	// the caller's transaction. The key comes from the device's own customer, not from the group's
	// customer checked by the caller.
	Transition encryptWipeCodeAndCreateTransition(Date scheduledDate, String createdBy,
			TransitionCreator transitionCreator, String wipeCode, Device device) throws EncryptionException
	{
		byte[] aesKey = null;
		try
		{
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(device.getCustomer().getCustomerId());
			String encrypted = AES.encryptAndEncode(wipeCode.getBytes(StandardCharsets.UTF_8), aesKey);
			return TransitionUtils.createWipeTransition(device, encrypted, scheduledDate, createdBy, transitionCreator);
		}
		catch(EncryptionException e)
		{
			throw e;
		}
		finally
		{
			// The key bytes are overwritten on both the success and failure paths, so the derived
			// key does not remain in this array after the call.
			if (aesKey != null)
			{
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;
			}
		}
	}
}
