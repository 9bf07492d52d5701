/*
 * Checked exception for failed public key readout, built always with message and cause.
 */
package com.dalvavio.mobilecontrol.server.appledep.exception;

public class AppleDepPublicKeyReadoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepPublicKeyReadoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
