package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service, if a user
 * already has a license for an app and apple doesn't want to assign the same
 * license again.
 */
public class AppleVPPLicenseNotAssignableException extends AppleVPPException {

  /**
   * Kept apart from the already-assigned case so callers can react differently to each; a catch of
   * AppleVPPException still covers it.
   */
  private static final long serialVersionUID = 7006733559439941455L;

  public AppleVPPLicenseNotAssignableException () {
    super();
  }

  public AppleVPPLicenseNotAssignableException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPLicenseNotAssignableException (String message) {
    super(message);
  }

  public AppleVPPLicenseNotAssignableException (Throwable cause) {
    super(cause);
  }
}
