/*
 * Checked exception built from a message, a cause, or both; callers must catch or declare it
 * wherever it is thrown.
 */
package com.dalvavio.mobilecontrol.server.tools.aes;

public class DecryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecryptionException(String message) {
		super(message);
	}

	public DecryptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DecryptionException(Throwable cause) {
		super(cause);
	}
}
