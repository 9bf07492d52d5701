/*
 * Checked exception for a device request that could not be parsed. The cause constructors keep the
 * underlying parser error.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if a device request could not be parsed.
 */
public class RequestParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestParseException() {
    }

    public RequestParseException(String message) {
        super(message);
    }

    public RequestParseException(Throwable cause) {
        super(cause);
    }

    public RequestParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
