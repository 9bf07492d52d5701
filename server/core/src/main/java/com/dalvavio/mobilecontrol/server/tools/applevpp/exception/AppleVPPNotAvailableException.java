package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs if the Apple VPP service is not
 * available.
 */
public class AppleVPPNotAvailableException extends AppleVPPException {

  /**
   * Lets callers tell an unavailable service apart from a refused request; constructors only pass
   * through.
   */
  private static final long serialVersionUID = -6851262416177681387L;

  public AppleVPPNotAvailableException () {
    super();
  }

  public AppleVPPNotAvailableException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPNotAvailableException (String message) {
    super(message);
  }

  public AppleVPPNotAvailableException (Throwable cause) {
    super(cause);
  }
}
