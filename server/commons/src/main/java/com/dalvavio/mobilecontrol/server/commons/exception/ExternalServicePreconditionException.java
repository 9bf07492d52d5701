/*
 * Signals that a call to an external service must not be made, and carries how the failure is to
 * be reported: whether the response is signed, the HTTP status, the log level and a tracking UUID.
 * Each constructor sets only the values it takes as arguments, and the rest keep the field
 * defaults, so a status-only constructor still logs at ERROR and a level-only constructor still
 * answers 500. Status, level and tracking ID can be changed later through setters that return this
 * for chaining, while signResponse can only be set at construction.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import java.util.UUID;

import org.jboss.logging.Logger;

/**
 * Gets thrown if there is any precondition don't match and the call to the external service should not happen.
 *
 */
public class ExternalServicePreconditionException extends Exception {

    private static final long serialVersionUID = -1937124292957663824L;

    /**
     * Defaults are a signed response, status 500, level ERROR and a new random UUID; these
     * initializers run before each constructor body, which then overwrites only the values it was
     * given.
     */
    private boolean signResponse = true;
    private int httpStatus = 500;
    private Logger.Level level = Logger.Level.ERROR;
    private UUID trackingId = UUID.randomUUID();

    /**
     * Per Throwable, writableStackTrace false skips capturing the stack trace, and
     * enableSuppression false turns addSuppressed into a no-op.
     */
    public ExternalServicePreconditionException(String message,
                                                Throwable cause,
                                                boolean enableSuppression,
                                                boolean writableStackTrace,
                                                boolean signResponse,
                                                Logger.Level level) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.signResponse = signResponse;
        this.level = level;
    }

    public ExternalServicePreconditionException() {
    }

    public ExternalServicePreconditionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ExternalServicePreconditionException(String message, Throwable cause, Logger.Level level) {
        super(message, cause);
        this.level = level;
    }

    public ExternalServicePreconditionException(String message) {
        super(message);
    }

    /**
     * Example: ("x", cause, false, Logger.Level.WARN) gives an unsigned response at WARN, while
     * httpStatus stays 500 because no status is passed.
     */
    public ExternalServicePreconditionException(String message, Throwable cause, boolean signResponse, Logger.Level level) {
        super(message, cause);
        this.signResponse = signResponse;
        this.level = level;
    }

    public ExternalServicePreconditionException(String message, boolean signResponse, Logger.Level level) {
        super(message);
        this.signResponse = signResponse;
        this.level = level;
    }

    public ExternalServicePreconditionException(String message, Throwable cause, boolean signResponse, int httpStatus) {
        super(message, cause);
        this.signResponse = signResponse;
        this.httpStatus = httpStatus;
    }

    /**
     * Example: ("x", false, 404) gives status 404 and an unsigned response, while the level stays
     * ERROR.
     */
    public ExternalServicePreconditionException(String message, boolean signResponse, int httpStatus) {
        super(message);
        this.signResponse = signResponse;
        this.httpStatus = httpStatus;
    }

    public ExternalServicePreconditionException(String message, boolean signResponse, int httpStatus, Logger.Level level) {
        super(message);
        this.signResponse = signResponse;
        this.httpStatus = httpStatus;
        this.level = level;
    }

    public ExternalServicePreconditionException(String message, Throwable cause, boolean signResponse, int httpStatus, Logger.Level level) {
        super(message, cause);
        this.signResponse = signResponse;
        this.httpStatus = httpStatus;
        this.level = level;
    }

    public ExternalServicePreconditionException(Throwable cause) {
        super(cause);
    }

    /**
     * Message and cause stay null here, so getMessage() returns null.
     */
    public ExternalServicePreconditionException(boolean signResponse, int httpStatus) {
        this.signResponse = signResponse;
        this.httpStatus = httpStatus;
    }

    public boolean isSignResponse() {
        return signResponse;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public Logger.Level getLevel() {
        return level;
    }

    public ExternalServicePreconditionException setTrackingId(UUID trackingId) {
        this.trackingId = trackingId;
        return this;
    }

    public UUID getTrackingId() {
        return trackingId;
    }

    /**
     * Returns this, so it chains after construction, e.g. new
     * ExternalServicePreconditionException("x").setHttpStatus(409).setLevel(Logger.Level.WARN).
     */
    public ExternalServicePreconditionException setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    public ExternalServicePreconditionException setLevel(Logger.Level level) {
        this.level = level;
        return this;
    }
}
