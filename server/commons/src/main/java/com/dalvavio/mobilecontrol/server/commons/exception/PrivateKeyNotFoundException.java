/*
 * Checked exception for a private key that is not available, with the four usual constructors.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if a private key is not available.
 */
public class PrivateKeyNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves both the message and the cause null.
     */
    public PrivateKeyNotFoundException() {
    }

    public PrivateKeyNotFoundException(String message) {
        super(message);
    }

    public PrivateKeyNotFoundException(Throwable cause) {
        super(cause);
    }

    public PrivateKeyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
