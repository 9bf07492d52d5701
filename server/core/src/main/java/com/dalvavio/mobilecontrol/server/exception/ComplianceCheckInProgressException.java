/*
 * Checked exception showing that a compliance check is already running, which lets callers tell
 * this case apart from a failed check.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Every constructor simply delegates to Exception, so the message and cause are the only state it
 * carries.
 */
public class ComplianceCheckInProgressException extends Exception {
    private static final long serialVersionUID = 4455634768842352660L;

    public ComplianceCheckInProgressException() {
        super();
    }

    public ComplianceCheckInProgressException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ComplianceCheckInProgressException(final String message) {
        super(message);
    }

    public ComplianceCheckInProgressException(final Throwable cause) {
        super(cause);
    }

}
