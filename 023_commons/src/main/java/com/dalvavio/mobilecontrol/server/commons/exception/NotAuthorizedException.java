package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Exception thrown on authorization failure
 *
 */
public class NotAuthorizedException extends Exception {

    /**
     * The only constructor takes a message; no cause is passed in.
     */
    public NotAuthorizedException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1761377425556835355L;

}
