/*
 * Unchecked exception that signals a component could not be initialized.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown (unchecked) if a component could not be initialized.
 */
public class InitializationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InitializationFailedException() {
    }

    public InitializationFailedException(String message) {
        super(message);
    }

    public InitializationFailedException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the cause so its stack trace shows up under this exception.
     */
    public InitializationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
