/*
 * Tags an IOException raised by an external service with a UUID tracking ID; setTrackingId
 * replaces that ID and returns the same instance, so it can be chained onto a constructor inside a
 * throw.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import java.io.IOException;
import java.util.UUID;

/**
 * An IOException that was thrown as a result from an external service.
 *
 */
public class ExternalServiceIOException extends IOException {

    private static final long serialVersionUID = 8129624909718456148L;

    /**
     * Initialized per instance before any constructor body runs, so every constructor, even the
     * empty one, gets a fresh random ID.
     */
    private UUID trackingId = UUID.randomUUID();

    public ExternalServiceIOException() {
    }

    public ExternalServiceIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalServiceIOException(String message) {
        super(message);
    }

    public ExternalServiceIOException(Throwable cause) {
        super(cause);
    }

    public UUID getTrackingId() {
        return trackingId;
    }

    public ExternalServiceIOException setTrackingId(UUID trackingId) {
        this.trackingId = trackingId;
        return this;
    }
}
