package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service.
 */
public class AppleVPPGeneralException extends AppleVPPException {

  /**
   * For VPP errors with no more specific type; code catching AppleVPPException receives it too.
   */
  private static final long serialVersionUID = -8057880525770244406L;

  public AppleVPPGeneralException () {
    super();
  }

  public AppleVPPGeneralException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPGeneralException (String message) {
    super(message);
  }

  public AppleVPPGeneralException (Throwable cause) {
    super(cause);
  }

}
