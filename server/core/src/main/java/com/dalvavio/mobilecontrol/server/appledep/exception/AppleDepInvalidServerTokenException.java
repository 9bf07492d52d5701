/*
 * Checked exception for an invalid server token, with an optional message but no cause.
 */
package com.dalvavio.mobilecontrol.server.appledep.exception;

public class AppleDepInvalidServerTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepInvalidServerTokenException() {
	}

	public AppleDepInvalidServerTokenException(String message) {
		super(message);
	}
}
