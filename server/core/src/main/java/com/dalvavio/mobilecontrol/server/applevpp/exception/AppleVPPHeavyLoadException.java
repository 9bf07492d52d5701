package com.dalvavio.mobilecontrol.server.applevpp.exception;

/**
 * The VPP service is under heavy load and asks to retry after the given point in time.
 */
public class AppleVPPHeavyLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	private final long retryAfterDateMillis;

	public AppleVPPHeavyLoadException(long retryAfterDateMillis) {
		super("service under heavy load, retry after " + new java.util.Date(retryAfterDateMillis));
		this.retryAfterDateMillis = retryAfterDateMillis;
	}

	public long getRetryAfterDateMillis() {
		return retryAfterDateMillis;
	}
}
