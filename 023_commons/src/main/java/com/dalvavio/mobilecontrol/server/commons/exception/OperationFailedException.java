package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if an operation could not be completed.
 */
public class OperationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationFailedException() {
    }

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
