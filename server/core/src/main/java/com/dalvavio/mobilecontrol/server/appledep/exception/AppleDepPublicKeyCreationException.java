/*
 * Checked exception for failed public key creation, built always with message and cause.
 */
package com.dalvavio.mobilecontrol.server.appledep.exception;

public class AppleDepPublicKeyCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepPublicKeyCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
