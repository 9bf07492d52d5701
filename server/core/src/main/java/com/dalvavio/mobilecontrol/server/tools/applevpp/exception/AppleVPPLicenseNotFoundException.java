/*
 * Checked exception in the AppleVPPException family for a VPP license that could not be found; its
 * four constructors pass message and cause straight to the parent.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service.
 */
public class AppleVPPLicenseNotFoundException extends AppleVPPException {

  private static final long serialVersionUID = -4213476185942053421L;

  public AppleVPPLicenseNotFoundException () {
    super();
  }

  public AppleVPPLicenseNotFoundException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPLicenseNotFoundException (String message) {
    super(message);
  }

  public AppleVPPLicenseNotFoundException (Throwable cause) {
    super(cause);
  }

}
