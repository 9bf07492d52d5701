/*
 * Checked exception with a message and an optional cause, both passed straight to Exception.
 */
package com.dalvavio.mobilecontrol.server.albp;

public class ALBPConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ALBPConnectionException(String message) {
		super(message);
	}

	public ALBPConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
