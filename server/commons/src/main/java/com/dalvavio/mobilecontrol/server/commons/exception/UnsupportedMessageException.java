/*
 * Checked exception for a message of a kind the code cannot handle, so callers must catch or
 * declare it; its four constructors mirror those of Exception.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if a message of an unknown kind is received.
 */
public class UnsupportedMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedMessageException() {
    }

    public UnsupportedMessageException(String message) {
        super(message);
    }

    public UnsupportedMessageException(Throwable cause) {
        super(cause);
    }

    public UnsupportedMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
