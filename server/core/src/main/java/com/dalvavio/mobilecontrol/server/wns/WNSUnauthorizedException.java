/*
 * Checked exception that carries only a message text, so callers must catch or declare it.
 */
package com.dalvavio.mobilecontrol.server.wns;

public class WNSUnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public WNSUnauthorizedException(String message) {
		super(message);
	}
}
