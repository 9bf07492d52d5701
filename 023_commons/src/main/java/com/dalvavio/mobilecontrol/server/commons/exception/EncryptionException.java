package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if data could not be encrypted.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException() {
    }

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
