package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs if apple client is not logged in.
 */
public class AppleVPPLoginRequiredException extends AppleVPPException {

  /**
   * A distinct type lets callers single out a missing login in its own catch block ahead of
   * general AppleVPPException handling.
   */
  private static final long serialVersionUID = 4260910636883630237L;

  public AppleVPPLoginRequiredException () {
    super();
  }

  public AppleVPPLoginRequiredException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPLoginRequiredException (String message) {
    super(message);
  }

  public AppleVPPLoginRequiredException (Throwable cause) {
    super(cause);
  }
}
