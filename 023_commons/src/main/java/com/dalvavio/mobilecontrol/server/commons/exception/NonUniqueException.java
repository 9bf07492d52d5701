package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if an object already exists or a query that should be unique found more than one result.
 */
public class NonUniqueException extends Exception {

    private static final long serialVersionUID = 1L;

    public NonUniqueException() {
    }

    public NonUniqueException(String message) {
        super(message);
    }

    public NonUniqueException(Throwable cause) {
        super(cause);
    }

    public NonUniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
