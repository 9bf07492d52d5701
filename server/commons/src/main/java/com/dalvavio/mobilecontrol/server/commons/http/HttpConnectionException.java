package com.dalvavio.mobilecontrol.server.commons.http;

/**
 * An outgoing HTTP connection could not be opened or set up.
 */
public class HttpConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpConnectionException(String message) {
		super(message);
	}

	public HttpConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
