package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if the Microsoft Graph API throttles the requests (HTTP 429); carries the point in time after which a
 * new request may be sent.
 */
public class MicrosoftGraphApiThrottlingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long retryAfterDateMillis;

    public MicrosoftGraphApiThrottlingException(long retryAfterSeconds) {
        super("Microsoft Graph API throttling, retry after " + retryAfterSeconds + " seconds");
        this.retryAfterDateMillis = System.currentTimeMillis() + retryAfterSeconds * 1000L;
    }

    public long getRetryAfterDateMillis() {
        return retryAfterDateMillis;
    }
}
