package com.dalvavio.mobilecontrol.server.commons.useractivityverification;

/**
 * A user activity verification could not be read or answered.
 */
public class UserActivityVerificationServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserActivityVerificationServiceException(String message) {
        super(message);
    }
}
