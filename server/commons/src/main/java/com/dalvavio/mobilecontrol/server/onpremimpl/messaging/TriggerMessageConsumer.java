/*
 * Takes trigger messages off the trigger queue, where they may arrive only after the delay the
 * sender set. Each body is decrypted, its signature is checked and its base64 JSON is decoded, and
 * the result goes to CDI observers as a TriggerMessage event.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.messaging.AbstractMessageCryptography;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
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
		name = "TriggerQueue",
		activationConfig = {
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
				@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:jms/queue/TriggerQueue"),
				@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge")
		})
public class TriggerMessageConsumer extends AbstractMessageCryptography implements MessageListener {

	private static final Logger LOGGER = Logger.getLogger(TriggerMessageConsumer.class);

	@Inject
	private Event<TriggerMessage> triggerMessages;

	@Resource
	private MessageDrivenContext context;

	public void onMessage(Message msg) {
		try {
			// A body that cannot be read as a String, a failed signature check, or an observer
			// that throws all end in the catch block.
			triggerMessages.fire(JSONTools.fromJsonB64(decryptAndVerifyMessage(msg.getBody(String.class)), TriggerMessage.class));
		} catch (Exception e) {
			ExceptionConstants.handleKnownException(LOGGER, e, "Error sending TriggerMessage");
			// Rolling back instead of swallowing the error keeps the message from counting as
			// consumed.
			context.setRollbackOnly();
		}
	}

}
