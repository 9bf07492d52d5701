package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs if a user was not found in
 * licenses (retired users).
 */
public class AppleVPPUserNotFoundException extends AppleVPPException {

  /**
   * Holds no error number field, only message and cause; the exception type marks which failure
   * occurred.
   */
  private static final long serialVersionUID = 2658273474743958832L;

  public AppleVPPUserNotFoundException () {
    super();
  }

  public AppleVPPUserNotFoundException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPUserNotFoundException (String message) {
    super(message);
  }

  public AppleVPPUserNotFoundException (Throwable cause) {
    super(cause);
  }
}
