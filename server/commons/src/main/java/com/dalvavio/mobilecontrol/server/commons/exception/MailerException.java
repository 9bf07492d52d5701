/*
 * Checked exception for mail sending that carries a MailerExceptionType, so callers can react to
 * the kind of failure instead of parsing the message.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

public class MailerException extends Exception {

  private static final long serialVersionUID = -2612448651487051727L;
  /**
   * Stays null when the no-argument constructor is used.
   */
  private MailerExceptionType exceptionType;

  /**
   * Each constructor except the no-argument one takes one of these values. UNKNOWN serves when no
   * other value fits.
   */
  public enum MailerExceptionType {
    COULD_NOT_CONNECT,
    UNSUPPORTED_ENCODING,
    CONTENT_IS_EMPTY,
    CONTENT_TOO_LARGE,
    MISSING_CONTENT_ID,
    UNKNOWN
  }

  public MailerException() {
  }

  public MailerException(String message, MailerExceptionType exceptionType) {
    super(message);
    this.exceptionType = exceptionType;
  }

  public MailerException(Throwable cause, MailerExceptionType exceptionType) {
    super(cause);
    this.exceptionType = exceptionType;
  }

  public MailerException(String message, Throwable cause, MailerExceptionType exceptionType) {
    super(message, cause);
    this.exceptionType = exceptionType;
  }

  /**
   * Passes the suppression and stack-trace flags straight to Exception. With writableStackTrace
   * false, no stack trace is recorded.
   */
  public MailerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace,
      MailerExceptionType exceptionType) {
    super(message, cause, enableSuppression, writableStackTrace);
    this.exceptionType = exceptionType;
  }

  public MailerExceptionType getExceptionType() {
    return exceptionType;
  }
}
