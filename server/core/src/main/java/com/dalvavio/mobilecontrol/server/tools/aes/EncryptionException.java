/*
 * Checked exception with three constructors: a message alone, a message with a cause, or a cause
 * alone, in which case Throwable takes the cause's text as the message.
 */
package com.dalvavio.mobilecontrol.server.tools.aes;

public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public EncryptionException(Throwable cause) {
		super(cause);
	}
}
