/*
 * A checked exception that carries a message and, through the second constructor, the underlying
 * cause.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

public class RequestParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestParseException(String message) {
		super(message);
	}

	public RequestParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
