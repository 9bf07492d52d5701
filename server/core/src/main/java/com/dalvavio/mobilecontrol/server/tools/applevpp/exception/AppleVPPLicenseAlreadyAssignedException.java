package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service, when
 * license is assigned and apple doesn't want to assign two licenses to the same
 * user.
 */
public class AppleVPPLicenseAlreadyAssignedException extends AppleVPPException {

  /**
   * Distinct from AppleVPPLicenseNotAssignableException so each refusal case gets its own catch
   * block; both remain AppleVPPException.
   */
  private static final long serialVersionUID = 5078890959747645743L;

  public AppleVPPLicenseAlreadyAssignedException () {
    super();
  }

  public AppleVPPLicenseAlreadyAssignedException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPLicenseAlreadyAssignedException (String message) {
    super(message);
  }

  public AppleVPPLicenseAlreadyAssignedException (Throwable cause) {
    super(cause);
  }
}
