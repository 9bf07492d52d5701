package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;

/**
 * Interface to make the Mobilecontrol server able to send messages.
 */
public interface Messaging {

    /**
     * Call this method to enqueue a trigger message. The enqueued trigger message
     * initiates a device trigger with the provided data.
     *
     * @param triggerMessage The TriggerMessage to be enqueued
     * @throws MessagingException If there is a problem while enqueuing the TriggerMessage
     */
    void sendTriggerMessage(TriggerMessage triggerMessage) throws MessagingException;

    /**
     * @param complianceCheckMessage The ComplianceCheckMessage to be enqueued
     * @throws MessagingException if there is a problem while enqueuing the ComplianceCheckMessage
     */
    void sendComplianceCheckMessage(ComplianceCheckMessage complianceCheckMessage) throws MessagingException;

    /**
     * @param transitionMessage TransitionMessage to be enqueued
     * @throws MessagingException if there is a problem while enqueuing the TransitionMessage
     */
    void sendTransitionMessage(TransitionMessage transitionMessage) throws MessagingException;

    /**
     * @param updateEndpointMessage The UpdateEndpointMessage to be enqueued
     * @throws MessagingException If there is a problem while enqueuing the UpdateEndpointMessage
     */
    void sendUpdateEndpointMessage(UpdateEndpointMessage updateEndpointMessage) throws MessagingException;

    /**
     * @param exportMessage The ExportMessage to be enqueued
     * @throws MessagingException If there is a problem while enqueuing the ExportMessage
     */
    void sendExportMessage(ExportMessage exportMessage) throws MessagingException;

    /**
     * @param importMessage The ImportMessage to be enqueued
     * @throws MessagingException If there is a problem while enqueuing the ImportMessage
     */
    void sendImportMessage(ImportMessage importMessage) throws MessagingException;

}
