/*
 * Unchecked exception that REAPAdapter raises when the REAP endpoint answers 400 or 403. It is
 * passed on unwrapped, so callers can tell a rejected request from other failures.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter;

public class REAPUnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = -3183511443438545728L;

    public REAPUnauthorizedException() {
        super();
    }

    public REAPUnauthorizedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public REAPUnauthorizedException(final String message) {
        super(message);
    }

    public REAPUnauthorizedException(final Throwable cause) {
        super(cause);
    }
}
