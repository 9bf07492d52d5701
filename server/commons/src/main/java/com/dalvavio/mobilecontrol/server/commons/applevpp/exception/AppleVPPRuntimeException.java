package com.dalvavio.mobilecontrol.server.commons.applevpp.exception;

/**
 * Carries an Apple VPP failure out of code that cannot throw checked exceptions, e.g. an
 * interceptor around a user deletion.
 */
public class AppleVPPRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppleVPPRuntimeException(Throwable cause) {
        super(cause);
    }
}
