/*
 * Checked exception thrown when an IPA package cannot be parsed; every constructor only hands its
 * message and cause on to Exception.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Exception to inform that an IPA could not be parsed correctly.
 */
public class IPAParseException extends Exception {
    private static final long serialVersionUID = 5431486638805994050L;

    public IPAParseException() {
        super();

    }

    public IPAParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public IPAParseException(final String message) {
        super(message);

    }

    public IPAParseException(final Throwable cause) {
        super(cause);

    }

    /**
     * Always returns false, so code that checks this flag never marks an IPA parse failure for
     * sending by mail.
     */
    protected boolean shallBeSentViaMail() {
        return false;
    }

}
