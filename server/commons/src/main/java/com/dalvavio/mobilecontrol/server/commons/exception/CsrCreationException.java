package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if a certificate signing request could not be created.
 */
public class CsrCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CsrCreationException() {
    }

    public CsrCreationException(String message) {
        super(message);
    }

    public CsrCreationException(Throwable cause) {
        super(cause);
    }

    public CsrCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
