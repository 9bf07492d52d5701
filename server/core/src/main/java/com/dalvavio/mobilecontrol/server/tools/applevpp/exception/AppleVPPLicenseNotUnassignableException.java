package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service, if a user
 * doesn't have a license for an app and apple doesn't want to unassign a
 * license.
 */
public class AppleVPPLicenseNotUnassignableException extends AppleVPPException {

  /**
   * Counterpart of the not-assignable case for unassigning; a separate type so callers can handle
   * the two directions differently.
   */
  private static final long serialVersionUID = 7006733559439941455L;

  public AppleVPPLicenseNotUnassignableException () {
    super();
  }

  public AppleVPPLicenseNotUnassignableException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPLicenseNotUnassignableException (String message) {
    super(message);
  }

  public AppleVPPLicenseNotUnassignableException (Throwable cause) {
    super(cause);
  }
}
