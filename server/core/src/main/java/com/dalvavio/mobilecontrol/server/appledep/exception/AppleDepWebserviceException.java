/*
 * Checked exception for a failed webservice call; a second constructor also keeps the underlying
 * cause.
 */
package com.dalvavio.mobilecontrol.server.appledep.exception;

public class AppleDepWebserviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepWebserviceException(String message) {
		super(message);
	}

	public AppleDepWebserviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
