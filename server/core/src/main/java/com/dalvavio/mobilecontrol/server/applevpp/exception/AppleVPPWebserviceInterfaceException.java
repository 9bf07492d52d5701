/*
 * Checked exception that carries only a message and an optional cause, with no VPP error code or
 * retry time.
 */
package com.dalvavio.mobilecontrol.server.applevpp.exception;

public class AppleVPPWebserviceInterfaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleVPPWebserviceInterfaceException() {
	}

	public AppleVPPWebserviceInterfaceException(String message) {
		super(message);
	}

	public AppleVPPWebserviceInterfaceException(String message, Throwable cause) {
		super(message, cause);
	}
}
