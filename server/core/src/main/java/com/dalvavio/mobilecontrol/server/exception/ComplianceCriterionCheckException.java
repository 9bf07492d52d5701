/*
 * Checked exception for one compliance criterion whose check fails, kept apart from
 * ComplianceCheckException so that callers can tell the two cases apart.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * The four constructors cover each combination of message and cause and only pass them on to
 * Exception.
 */
public class ComplianceCriterionCheckException extends Exception {
    private static final long serialVersionUID = 9096365307486945963L;

    public ComplianceCriterionCheckException() {
        super();
    }

    public ComplianceCriterionCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public ComplianceCriterionCheckException(String message) {
        super(message);
    }

    public ComplianceCriterionCheckException(Throwable cause) {
        super(cause);
    }

}
