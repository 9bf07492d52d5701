package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs if a user already retired.
 */
public class AppleVPPUserAlreadyRetiredException extends AppleVPPException {

  /**
   * Catch this before AppleVPPException: a more general catch placed first makes this catch block
   * unreachable, which fails to compile.
   */
  private static final long serialVersionUID = -9003703711798474686L;

  public AppleVPPUserAlreadyRetiredException () {
    super();
  }

  public AppleVPPUserAlreadyRetiredException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPUserAlreadyRetiredException (String message) {
    super(message);
  }

  public AppleVPPUserAlreadyRetiredException (Throwable cause) {
    super(cause);
  }
}
