/*
 * Checked exception carrying a message, a cause or both. Each constructor passes them unchanged to
 * Exception.
 */
package com.dalvavio.mobilecontrol.server.wns;

public class WNSConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public WNSConnectionException(String message) {
		super(message);
	}

	public WNSConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public WNSConnectionException(Throwable cause) {
		super(cause);
	}
}
