package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if data could not be decrypted.
 */
public class DecryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecryptionException() {
    }

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(Throwable cause) {
        super(cause);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
