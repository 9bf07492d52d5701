package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if an entity was modified by another transaction in the meantime.
 */
public class ConcurrentModificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConcurrentModificationException() {
    }

    public ConcurrentModificationException(String message) {
        super(message);
    }

    public ConcurrentModificationException(Throwable cause) {
        super(cause);
    }

    public ConcurrentModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
