package com.dalvavio.mobilecontrol.server.exception;

/**
 * Exception signalling a failed HTTP license activation.
 */
public class HttpLicenseActivatorException extends Exception {
    /**
     * this exception's serial version UID
     */
    private static final long serialVersionUID = -7496673855962471195L;

    /**
     * Creates an instance of this class without any specifying message or cause.
     */
    public HttpLicenseActivatorException() {
    }

    /**
     * Creates an instance of this class with the given message that describes what the problem was that leads
     * to this exception.
     *
     * @param message the message that contains the error
     */
    public HttpLicenseActivatorException(final String message) {
        super(message);
    }

    /**
     * Creates an instance of this class with the given message and cause that describe what the problem was that leads
     * to this exception and from where it was thrown exactly.
     *
     * @param message the message containing the error
     * @param cause   the cause of this exception
     */
    public HttpLicenseActivatorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an instance of this class with the given cause that describes from where the exception was thrown exactly.
     * No message is needed here.
     *
     * @param cause the cause of this exception
     */
    public HttpLicenseActivatorException(final Throwable cause) {
        // With only a cause, Throwable sets the message to cause.toString(), or to null when the
        // cause is null.
        super(cause);
    }

    /**
     * Signals that this exception's details should be sent via mail.
     *
     * @return always <code>true</code>
     */
    protected boolean shallBeSentViaMail() {
        // Exception declares no method of this name, so this overrides nothing. It matters only
        // where code calls it on this type, and it returns true where the parse exceptions return
        // false.
        return true;
    }
}
