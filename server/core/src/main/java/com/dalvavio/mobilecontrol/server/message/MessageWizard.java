/*
 * Creates the transitions that deliver a text message to devices, storing the text encrypted with
 * a key derived for the customer. sendMessageToDevices runs asynchronously in one new transaction;
 * when a device fails, it only logs the failure and goes on with the next device.
 * sendMessageToDevice runs in its own new transaction and passes every exception to the caller.
 * Both call createSendMessageTransition, which checks that the device belongs to the customer,
 * encrypts the text and builds the transition for a random active cluster node. It then fails the
 * transition at once if the device cannot take messages, and persists it either way.
 */
package com.dalvavio.mobilecontrol.server.message;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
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

import org.jboss.logging.Logger;

@TransactionAttribute(value=TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({ DebugMethodCallInterceptor.class })
public class MessageWizard implements Serializable {
	private static final long serialVersionUID = -2979164379572400889L;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private Logger logger;

	@Inject
	private ClusterNodeController clusterNodeController;

	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private MdmSystemConfiguration config;

	// The caller gets control back at once. Because createSendMessageTransition is private, all
	// devices are handled inside this method's single new transaction, not one transaction per
	// device. A device of another customer raises a SecurityException, which is caught and logged
	// here like any other failure, so the remaining ids are still processed.
	@Asynchronous
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void sendMessageToDevices(List<Long> deviceIds, String message, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator) {
		for (Long deviceId : deviceIds) {
			try {
				createSendMessageTransition(deviceId, message, scheduledDate, customerId, createdBy, transitionCreator);
			} catch (Exception e) {
				String msg = "could not create sending message transition for device with id " + deviceId;
				logger.error(msg, e);
			}
		}
	}

	// Unlike the list version, this method lets every exception reach the caller: the
	// SecurityException for a device of another customer, encryption errors and wrapped
	// persistence errors. On success the caller gets the persisted transition.
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public Transition sendMessageToDevice(Long deviceId, String message, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
			throws PersistenceOperationException, UnsupportedEncodingException, EncryptionException {
		return createSendMessageTransition(deviceId, message, scheduledDate, customerId, createdBy, transitionCreator);
	}

	private Transition createSendMessageTransition(Long deviceId, String message, Date scheduledDate, Long customerId, String createdBy, TransitionCreator transitionCreator)
			throws PersistenceOperationException, UnsupportedEncodingException, EncryptionException {
		logger.debug("createSendMessageTransition()");
		byte[] aesKey = null;
		try {
			// The device's customer is compared with the session's customer before any key is
			// made, so a device of another customer gets no message and no key is generated.
			Device device = em.find(Device.class, deviceId);
			if (!customerId.equals(device.getDeviceGroup().getCustomer().getCustomerId())) {
				throw new SecurityException("could not create sending message transition for " + device + " with session customer id" + customerId);
			}
			// The key is derived from the customer id. It is held only in this local array until
			// the finally block.
			aesKey = config.generateCustomerSpecificKey(customerId);
			// The message is converted to UTF-8 bytes before encryption. The encoded string
			// returned here is passed to TransitionUtils in place of the plain text.
			String encryptedMsg = AES.encryptAndEncode(message.getBytes("UTF-8"), aesKey, config.getAesInitVector());
			// The transition is assigned to the name of a randomly chosen active cluster node.
			Transition transition = TransitionUtils.createSendMessageTransition(device, encryptedMsg, scheduledDate, clusterNodeController.getRandomActiveNodeName(), createdBy, transitionCreator);
			// Every transition starts as STATE_NEW. The checks below can move it straight to
			// STATE_COMPLETELY_FAILED, and it is persisted in both cases, so a failed send is
			// still stored.
			transition.updateTransitionState(TransitionState.STATE_NEW, 0, createdBy);
			// The platform check comes first. An unmanaged device on an unsupported platform gets
			// -64, not -55, and a managed device on a supported platform keeps STATE_NEW.
			if (!device.getOs().isAndroidPlatform() && !device.getOs().isIosPlatform() && !device.getOs().isWinPhonePlatform()) {
				logger.info("cancelling transition because " + device + " has wrong OsPlatform");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			} else if (device.getManagedState() != ManagedState.managed) {
				logger.info("cancel sending message to device because " + device + " is not managed");
				transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
			}
			em.persist(transition);
			return transition;
		} catch (PersistenceException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not create sending message transition for device with id " + deviceId;
			errorEvents.fire(new ErrorEvent(e, new Date(), null, createdBy, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid));
			throw new PersistenceOperationException("[id=" + errid + "] " + msg, e);
		} finally {
			// wipe the customer key from memory
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
			}

		}
	}

}
