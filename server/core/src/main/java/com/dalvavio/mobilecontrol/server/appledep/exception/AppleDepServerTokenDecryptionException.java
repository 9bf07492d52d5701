/*
 * Checked exception for failed server token decryption; the cause is optional, the message always
 * given.
 */
package com.dalvavio.mobilecontrol.server.appledep.exception;

public class AppleDepServerTokenDecryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepServerTokenDecryptionException(String message) {
		super(message);
	}

	public AppleDepServerTokenDecryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
