package com.dalvavio.mobilecontrol.server.session.service.appledep;

/**
 * Raised when an Apple DEP profile operation cannot get the data it needs, such as the
 * customer's server token.
 */
public class AppleDepProfileServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppleDepProfileServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
