package com.dalvavio.mobilecontrol.easproxy.server.adapter;

/**
 * Exception is thrown if there was an error when calling the REAP servlet or an error while preparing the
 * connection.
 */
public class REAPAdapterException extends RuntimeException {
    /**
     * Unchecked. It carries every adapter failure other than unauthorized, including circuit
     * breaker rejections from ResilientREAPAdapter.
     */
    private static final long serialVersionUID = -5975881244640570697L;

    public REAPAdapterException() {
        super();
    }

    public REAPAdapterException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public REAPAdapterException(final String message) {
        super(message);
    }

    public REAPAdapterException(final Throwable cause) {
        super(cause);
    }
}
