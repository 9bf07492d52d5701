package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs if apple token is invalid.
 */
public class AppleVPPTokenInvalidException extends AppleVPPException {

  /**
   * Separate from login and availability failures, so token problems can be caught on their own.
   */
  private static final long serialVersionUID = -2015931074748994107L;

  public AppleVPPTokenInvalidException () {
    super();
  }

  public AppleVPPTokenInvalidException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPTokenInvalidException (String message) {
    super(message);
  }

  public AppleVPPTokenInvalidException (Throwable cause) {
    super(cause);
  }

}
