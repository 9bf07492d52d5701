/*
 * Receives compliance-check messages from a JMS queue as a message-driven bean and rebroadcasts
 * each one as a CDI event. The text body is first decrypted and verified through the inherited
 * cryptography base, then decoded from Base64 JSON into a ComplianceCheckMessage. Any failure is
 * logged and the container transaction is marked for rollback instead of being rethrown.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.messaging.AbstractMessageCryptography;
import com.dalvavio.mobilecontrol.server.commons.messaging.ComplianceCheckMessage;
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

/**
 * The Class ComplianceCheckMessageConsumer.
 */
@MessageDriven(name = "ComplianceCheckQueue", activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:jms/queue/ComplianceCheckQueue"),
        @ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge") })
public class ComplianceCheckMessageConsumer extends AbstractMessageCryptography implements
        MessageListener {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(ComplianceCheckMessageConsumer.class);

    /** The compliance check messages. */
    @Inject
    private Event<ComplianceCheckMessage> complianceCheckMessages;

    /** The context. */
    @Resource
    private MessageDrivenContext context;

    /**
     * On message.
     * 
     * @param message
     *            the message
     */
    @Override
    public void onMessage(Message message) {
        ComplianceCheckMessage ruleMessage = null;
        try {
            // getBody(String.class) expects a text body and throws otherwise; verification runs
            // before any parsing, so a payload that fails it is never deserialized.
            String clearText = super.decryptAndVerifyMessage(message.getBody(String.class));
            ruleMessage = JSONTools.fromJsonB64(clearText, ComplianceCheckMessage.class);
            // Synchronous fire runs the observers in this call, so an exception from an observer
            // also lands in the catch below.
            complianceCheckMessages.fire(ruleMessage);
        } catch (Exception e) {
            ExceptionConstants.handleKnownException(LOGGER, e,
                    "Error consuming ComplianceCheckMessage");
            // The exception is swallowed here, so marking rollback is the only failure signal the
            // container receives for this message.
            context.setRollbackOnly();
        }
    }
}
