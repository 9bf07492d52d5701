package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown (unchecked) if an object of an unsupported class is passed.
 */
public class UnsupportedClassException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedClassException() {
    }

    public UnsupportedClassException(String message) {
        super(message);
    }

    public UnsupportedClassException(Throwable cause) {
        super(cause);
    }

    public UnsupportedClassException(String message, Throwable cause) {
        super(message, cause);
    }
}
