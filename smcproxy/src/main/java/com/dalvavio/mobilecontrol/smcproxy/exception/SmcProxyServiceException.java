/*
 * Unchecked exception for proxy service failures. Each constructor passes its message, cause and
 * stack-trace options straight to RuntimeException, so callers need not declare it.
 */
package com.dalvavio.mobilecontrol.smcproxy.exception;

public class SmcProxyServiceException
extends RuntimeException {
	private static final long serialVersionUID = -1161101353437679573L;

	public SmcProxyServiceException(String message) {
		super(message);
	}

	public SmcProxyServiceException(Throwable cause) {
		super(cause);
	}

	public SmcProxyServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public SmcProxyServiceException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
