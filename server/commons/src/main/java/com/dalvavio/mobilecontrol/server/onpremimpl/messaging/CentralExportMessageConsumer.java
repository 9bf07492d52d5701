/*
 * Listens on the export migration JMS queue, passes each text body through the inherited
 * decryptAndVerifyMessage, decodes the result into an ExportMessage with JSONTools.fromJsonB64,
 * and fires it as a CDI event. Any failure is logged and marks the container transaction
 * rollback-only.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.messaging.AbstractMessageCryptography;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.enterprise.event.Event;
import javax.enterprise.event.ObserverException;
import javax.inject.Inject;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.jboss.logging.Logger;

@MessageDriven(
        name = "ExportMigrationQueue",
        activationConfig = {
                @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
                @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:jms/queue/ExportMigrationQueue"),
                @ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge")
        })
public class CentralExportMessageConsumer extends AbstractMessageCryptography implements MessageListener {

    private static final Logger LOGGER = org.jboss.logging.Logger.getLogger(CentralExportMessageConsumer.class);

    @Inject
    private Event<ExportMessage> exportMessages;

    @Resource
    private MessageDrivenContext context;

    @Override
    public void onMessage(Message m) {
        try {
            // If the body cannot be read as a String, the exception falls to the generic catch
            // below.
            final String msg = decryptAndVerifyMessage(m.getBody(String.class));
            final ExportMessage message = JSONTools.fromJsonB64(msg, ExportMessage.class);
            // A synchronous fire runs every observer inside this call, so observer failures reach
            // the catch blocks here.
            exportMessages.fire(message);
        } catch (ObserverException e) {
            ExceptionConstants.handleKnownException(LOGGER, e.getCause(), "Error consuming CentralExportMessage");
            context.setRollbackOnly();
        } catch (Exception e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "Error consuming CentralExportMessage");
            context.setRollbackOnly();
        }
    }

}
