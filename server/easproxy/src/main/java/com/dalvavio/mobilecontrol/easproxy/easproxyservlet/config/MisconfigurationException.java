package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config;

/**
 * Signals a missing or invalid eas proxy setting.
 */
public class MisconfigurationException extends Exception {

	private static final long serialVersionUID = -2526245427446183470L;

	public MisconfigurationException(String message) {
		super(message);
	}
}
