package com.dalvavio.mobilecontrol.server.gcm;

/**
 * Thrown to indicate that GCMessage could not be sent.
 */
public class GCMConnectionException extends Exception {

    /**
     * Exception is Serializable; keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2994282900708079049L;

    /**
     * Creates an exception without details.
     */
    public GCMConnectionException() {
        super();
    }

    /**
     * Creates an exception with the specified details.
     * @param message The message
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
     * @param enableSuppression whether or not suppression is enabled or disabled
     * @param writableStackTrace whether or not the stack trace should be writable
     */
    public GCMConnectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // With enableSuppression false, suppressed exceptions are dropped. With writableStackTrace
        // false, no stack trace is recorded.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Creates an exception with the specified details.
     * @param message The message
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
     */
    public GCMConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an exception with the specified details.
     * @param message The message
     */
    public GCMConnectionException(String message) {
        super(message);
    }

    /**
     * Creates an exception with the specified details.
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
     */
    public GCMConnectionException(Throwable cause) {
        super(cause);
    }

}
