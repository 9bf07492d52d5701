/*
 * Checked exception for certificate parse failures; every constructor forwards its arguments
 * unchanged to the matching Exception constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.x509;

/**
 * <p>
 * Indicates, that a certificate from a messages could not be parsed
 * </p>
 */
public class CertToolsParseException extends Exception {

	/**
	 * Fixed serialization id; changing it breaks deserializing instances written earlier.
	 */
	private static final long serialVersionUID = 8700750993139479778L;

	public CertToolsParseException()
	{
		super();
	}
	
	/**
	 * Passing false for both flags drops suppressed exceptions and the stack trace.
	 */
	public CertToolsParseException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public CertToolsParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertToolsParseException(String message) {
		super(message);
	}

	public CertToolsParseException(Throwable cause) {
		super(cause);
	}

}
