package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;

/**
 * Interface for messaging of operational messages
 */
public interface Messaging {

  /**
   * Sends a trigger message
   *
   * @param message the message to send
   * @throws MessagingException in case of an error during send
   */
  void sendTriggerMessage(final TriggerMessage message) throws MessagingException;

  /**
   * Sends a compliance check message
   *
   * @param message the message to send
   * @throws MessagingException in case of an error during send
   */
  void sendComplianceCheckMessage(final ComplianceCheckMessage message) throws MessagingException;

  /**
   * Sends a transition message
   *
   * @param message the message to send
   * @throws MessagingException in case of an error during send
   */
  void sendTransitionMessage(final TransitionMessage message) throws MessagingException;

  /**
   * Sends an update endpoint message
   *
   * @param message the message to send
   * @throws MessagingException in case of an error during send
   */
  void sendUpdateEndpointMessage(final UpdateEndpointMessage message) throws MessagingException;

}
