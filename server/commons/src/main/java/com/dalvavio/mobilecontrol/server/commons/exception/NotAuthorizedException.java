/*
 * Checked exception for an authorization failure; both constructors require a message, and one
 * also takes the cause.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Exception thrown on authorization failure
 *
 */
public class NotAuthorizedException extends Exception {

    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1761377425556835355L;

}
