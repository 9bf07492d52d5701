package com.dalvavio.mobilecontrol.server.clientapi.scep;

import javax.ejb.ApplicationException;

/**
 * This exception is thrown whenever an error occurs while executing a scep operations. The rollback on application exception flag is
 * enabled for this exception.
 *
 */
@ApplicationException(rollback = true)
public class ScepOperationException extends Exception {

	/**
	 * SVUID
	 */
	private static final long serialVersionUID = -7163966474481000820L;

	/**
	 * Public constructor
	 */
	public ScepOperationException() {
		// Thrown from an EJB, this checked exception still rolls back the current transaction.
		super();
	}

	/**
	 * Public constructor
	 *
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public ScepOperationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		// Passing false for the last two flags disables suppressed exceptions and stack trace
		// capture.
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Public constructor
	 *
	 * @param message
	 * @param cause
	 */
	public ScepOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Public constructor
	 *
	 * @param message
	 */
	public ScepOperationException(String message) {
		super(message);
	}

	/**
	 * Public constructor
	 *
	 * @param cause
	 */
	public ScepOperationException(Throwable cause) {
		super(cause);
	}
}
