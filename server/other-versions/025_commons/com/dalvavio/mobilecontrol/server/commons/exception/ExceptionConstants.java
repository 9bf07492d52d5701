/*
 * Logs caught throwables through a JBoss Logger as a one-line "prefix: message" summary, with the
 * full stack trace written only at debug level.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import org.jboss.logging.Logger;

/**
 * class to save the constants for logging
 *
 */
public class ExceptionConstants {
  
  private ExceptionConstants() {
  }

  public static final String EXCEPTION_MESSAGE_TEMPLATE = "%s: %s";
  public static final String STACKTRACE_TEMPLATE = "Stacktrace of caught error";
  
  public static final void handleKnownException(Logger log, Throwable t, String exceptionMessage) {
    String message = t.getMessage();
    Throwable cause = t.getCause();
    if (cause != null && cause instanceof PlaceholderReplacementException) {
      // The cause's own getMessage already appends "(placeholder: ...)", so the summary shows both
      // messages.
      message = message.concat(" [" + cause.getMessage() + "]");
    }
    log.error(String.format(EXCEPTION_MESSAGE_TEMPLATE, exceptionMessage, message));
    log.debug(STACKTRACE_TEMPLATE, t);
  }

  /**
   * Unlike the other overload, this logs at the caller's chosen level and ignores any cause.
   */
  public static final void handleKnownException(Logger log, Throwable t, Logger.Level severity) {
    log.log(severity, String.format(EXCEPTION_MESSAGE_TEMPLATE, "Exception caught:", t.getMessage()));
    log.debug(STACKTRACE_TEMPLATE, t);
  }
  
}
