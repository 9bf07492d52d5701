package com.dalvavio.mobilecontrol.server.appledep.exception;

/**
 * The DEP service refused a device query cursor (missing, invalid or expired); carries the service's answer.
 */
public class AppleDepWebserviceDeviceQueryCursorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepWebserviceDeviceQueryCursorException(String message) {
		this(message, null);
	}

	public AppleDepWebserviceDeviceQueryCursorException(String message, String responseBody) {
		super(responseBody == null ? message : message + ": " + responseBody);
	}
}
