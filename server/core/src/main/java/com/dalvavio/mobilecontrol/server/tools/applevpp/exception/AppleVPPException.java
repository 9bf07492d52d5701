package com.dalvavio.mobilecontrol.server.tools.applevpp.exception;

/**
 * Exception used to specify Errors that occurs for Apple VPP service.
 */
public class AppleVPPException extends Exception {

  /**
   * Checked base type for the VPP errors; one catch of it covers every more specific subtype in
   * this package.
   */
  private static final long serialVersionUID = -8057880525770244406L;

  public AppleVPPException () {
    super();
  }

  public AppleVPPException (String message, Throwable cause) {
    super(message, cause);
  }

  public AppleVPPException (String message) {
    super(message);
  }

  public AppleVPPException (Throwable cause) {
    super(cause);
  }

}
