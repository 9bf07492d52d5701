/*
 * Checked exception that the authenticators throw when credentials cannot be checked, and the base
 * of ClientNonceNotFoundException; each constructor only forwards its arguments to Exception.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both message and cause null.
	 */
	public AuthenticationException() {
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}
}
