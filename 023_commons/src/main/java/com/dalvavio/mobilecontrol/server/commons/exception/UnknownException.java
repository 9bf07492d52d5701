package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown for unexpected errors that fit no other exception.
 */
public class UnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownException() {
    }

    public UnknownException(String message) {
        super(message);
    }

    public UnknownException(Throwable cause) {
        super(cause);
    }

    public UnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
