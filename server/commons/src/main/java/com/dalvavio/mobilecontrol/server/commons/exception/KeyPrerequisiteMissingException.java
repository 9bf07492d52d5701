package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown (unchecked) if a key or keystore needed for an operation cannot be created or read.
 */
public class KeyPrerequisiteMissingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyPrerequisiteMissingException() {
    }

    public KeyPrerequisiteMissingException(String message) {
        super(message);
    }

    public KeyPrerequisiteMissingException(Throwable cause) {
        super(cause);
    }

    public KeyPrerequisiteMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
