/*
 * Sends worker messages for the on-premises server to JMS queues. Each send turns the message into
 * base64 JSON, runs it through the inherited encrypt-and-sign step, and puts the result on the
 * queue for that kind of message. The matching message-driven consumers reverse these steps. Any
 * failure goes to handleKnownException and is rethrown as MessagingException. Update-endpoint
 * messages are dropped and import messages are refused.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.AbstractMessageCryptography;
import com.dalvavio.mobilecontrol.server.commons.messaging.ComplianceCheckMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.ImportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.UpdateEndpointMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.jms.JMSConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.Queue;

import org.jboss.logging.Logger;

/**
 * Bean-managed concurrency means the container applies no locking, so methods may run in parallel
 * on this one instance, which keeps no mutable state beyond injected resources. NOT_SUPPORTED
 * suspends any caller transaction, so a send neither waits for the caller's commit nor is undone
 * by its rollback.
 */
@Singleton
@Interceptors({DebugMethodCallInterceptor.class})
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class MessagingImpl extends AbstractMessageCryptography implements Messaging, Serializable {
	private static final long serialVersionUID = -3552127526508971740L;

	private static final Logger LOGGER = Logger.getLogger(MessagingImpl.class);

	// Each method creates a new producer from this context, so per-send settings such as the
	// delivery delay never carry over to other sends.
	@Inject
	@JMSConnectionFactory("java:/JmsXA")
	private JMSContext context;

	@Resource(mappedName = "java:/jms/queue/TriggerQueue")
	private Queue triggerQueue;

	@Resource(mappedName = "java:/jms/queue/ComplianceCheckQueue")
	private Queue complianceCheckQueue;

	@Resource(mappedName = "java:/jms/queue/TransitionQueue")
	private Queue transitionQueue;

	@Resource(mappedName = "java:/jms/queue/ExportMigrationQueue")
	private Queue exportQueue;

	public MessagingImpl() {
		// needed for the container
	}

	@Override
	public void sendTriggerMessage(TriggerMessage triggerMessage) throws MessagingException {
		try {
			LOGGER.debug("sending trigger message to worker " + triggerMessage);

			// The delivery delay is set in milliseconds, so the seconds value is scaled, and the
			// long literal keeps the product in long arithmetic. For example, a delay of 30
			// becomes 30000 ms, and 0 delivers at once.
			context.createProducer()
					.setDeliveryDelay(triggerMessage.getDelayInSeconds() * 1000L)
					.send(triggerQueue, createEncryptedMessageWithSignature(JSONTools.toJsonStringB64(triggerMessage)));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Sending " + triggerMessage + " failed");
			// Wrapping after the known-exception handling gives callers a single checked failure
			// type, and the other send methods follow the same pattern.
			throw new MessagingException(e);
		}
	}

	@Override
	public void sendComplianceCheckMessage(ComplianceCheckMessage complianceCheckMessage) throws MessagingException {
		try {
			// Unlike trigger messages, this is sent with no delivery delay, but it goes through
			// the same encode, encrypt and sign sequence.
			context.createProducer().send(complianceCheckQueue, createEncryptedMessageWithSignature(JSONTools.toJsonStringB64(complianceCheckMessage)));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Sending " + complianceCheckMessage + " failed");
			throw new MessagingException(e);
		}
	}

	@Override
	public void sendTransitionMessage(TransitionMessage transitionMessage) throws MessagingException {
		try {
			context.createProducer().send(transitionQueue, createEncryptedMessageWithSignature(JSONTools.toJsonStringB64(transitionMessage)));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Sending " + transitionMessage + " failed");
			throw new MessagingException(e);
		}
	}

	@Override
	public void sendUpdateEndpointMessage(UpdateEndpointMessage endpointMessage) throws MessagingException {
		// this message is not relevant for on prem but needed for interface compliance
	}

	@Override
	public void sendExportMessage(ExportMessage exportMessage) throws MessagingException {
		try {
			context.createProducer().send(exportQueue, createEncryptedMessageWithSignature(JSONTools.toJsonStringB64(exportMessage)));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Sending " + exportMessage + " failed");
			throw new MessagingException(e);
		}
	}

	// The import-gateway that imports a central export is no part of the on-premises server.
	@Override
	public void sendImportMessage(ImportMessage importMessage) throws MessagingException {
		// Callers always get an exception here, so code that sends imports must catch
		// MessagingException on this server.
		throw new MessagingException("No import-gateway to send " + importMessage + " to");
	}

}
