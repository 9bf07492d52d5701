package com.dalvavio.mobilecontrol.server.applevpp.exception;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ErrorCode;

/**
 * An error the VPP service answered with, by its error code.
 */
public class AppleVPPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public AppleVPPException(ErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
