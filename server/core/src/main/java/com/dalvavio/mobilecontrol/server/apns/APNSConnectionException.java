/*
 * Checked exception that APNSConnectionManager throws from getSocket and its proxy tunnel helper.
 */
package com.dalvavio.mobilecontrol.server.apns;

public class APNSConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public APNSConnectionException(String message) {
		super(message);
	}

	public APNSConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
