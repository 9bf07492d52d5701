/*
 * Receives encrypted transition messages from the transition queue and republishes each one as a
 * CDI TransitionMessage event. The body is read as a string, decrypted and signature-checked by
 * the inherited method, then decoded from base64 JSON and fired, which reverses the sending side.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.messaging.AbstractMessageCryptography;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.jboss.logging.Logger;

@MessageDriven(
		name = "TransitionQueue",
		activationConfig = {
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
				@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:jms/queue/TransitionQueue"),
				@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge")
		})
public class TransitionMessageConsumer extends AbstractMessageCryptography implements MessageListener {

	private static final Logger LOGGER = Logger.getLogger(TransitionMessageConsumer.class);

	@Inject
	private Event<TransitionMessage> transitionMessages;

	@Resource
	private MessageDrivenContext context;

	public void onMessage(Message msg) {
		try {
			// fire runs the observers synchronously, so an exception thrown by an observer ends up
			// in the catch below, just like decoding or verification failures.
			transitionMessages.fire(JSONTools.fromJsonB64(decryptAndVerifyMessage(msg.getBody(String.class)), TransitionMessage.class));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Error parsing TransitionMessage");
			// Marking the container transaction for rollback undoes the delivery instead of
			// acknowledging it, so the message is not treated as consumed.
			context.setRollbackOnly();
		}
	}

}
