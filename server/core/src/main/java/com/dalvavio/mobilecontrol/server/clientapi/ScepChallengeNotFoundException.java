/*
 * Checked exception signalling that a SCEP CA challenge could not be obtained;
 * ScepCaChallengeTools throws it and ProfileTools wraps it in FillPlaceholdersException.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

public class ScepChallengeNotFoundException extends Exception {

	private static final long serialVersionUID = 4977671739021792271L;

	public ScepChallengeNotFoundException() {
		super();
	}

	public ScepChallengeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScepChallengeNotFoundException(String message) {
		super(message);
	}

	public ScepChallengeNotFoundException(Throwable cause) {
		super(cause);
	}
}
