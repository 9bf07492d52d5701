package com.dalvavio.mobilecontrol.server.commons.appledep.exception;

/**
 * A DEP service step failed, e.g. the customer's server token could not be read out.
 */
public class AppleDepServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppleDepServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
