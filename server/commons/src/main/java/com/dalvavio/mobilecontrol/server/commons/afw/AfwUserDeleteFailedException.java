package com.dalvavio.mobilecontrol.server.commons.afw;

/**
 * Deleting the managed Google Play users of a customer failed; unchecked so that it ends (and
 * rolls back) the customer's deregistration.
 */
public class AfwUserDeleteFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AfwUserDeleteFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
