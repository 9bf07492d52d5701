/*
 * Checked exception for a failed compliance check. It holds only the message and cause that are
 * passed up to Exception.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Because it is not annotated, it does not trigger an EJB transaction rollback by itself when it
 * leaves a bean method.
 */
public class ComplianceCheckException extends Exception {
    private static final long serialVersionUID = -2785436758283375991L;

    public ComplianceCheckException() {
        super();
    }

    public ComplianceCheckException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ComplianceCheckException(final String message) {
        super(message);
    }

    public ComplianceCheckException(final Throwable cause) {
        super(cause);
    }

}
