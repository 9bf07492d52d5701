/*
 * Checked exception that carries a message, and optionally the underlying cause, when a connection
 * attempt fails.
 */
package com.dalvavio.mobilecontrol.server.http;

public class HttpConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpConnectionException(String message) {
		super(message);
	}

	public HttpConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
