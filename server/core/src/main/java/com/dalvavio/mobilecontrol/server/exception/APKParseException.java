/*
 * Checked exception thrown when an APK package cannot be parsed; every constructor only hands its
 * message and cause on to Exception.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Exception to inform that an APK could not be parsed correctly.
 */
public class APKParseException extends Exception {
    private static final long serialVersionUID = 5431486638805994050L;

    public APKParseException() {
        super();

    }

    public APKParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public APKParseException(final String message) {
        super(message);

    }

    public APKParseException(final Throwable cause) {
        super(cause);

    }

    /**
     * Always returns false, so code that checks this flag never marks a parse failure for sending
     * by mail.
     */
    protected boolean shallBeSentViaMail() {
        return false;
    }

}
