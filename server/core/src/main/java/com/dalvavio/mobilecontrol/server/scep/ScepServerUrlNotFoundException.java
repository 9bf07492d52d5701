package com.dalvavio.mobilecontrol.server.scep;

/**
 * Thrown when a SCEP request path names no known device (no UUID in it, several UUIDs, or no
 * device matching it).
 */
public class ScepServerUrlNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScepServerUrlNotFoundException(String message) {
		super(message);
	}
}
