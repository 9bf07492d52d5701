package com.dalvavio.mobilecontrol.easproxy.server;

/**
 * Signals that an instance could not be started.
 */
public class EASProxyInstanceException extends Exception {

    private static final long serialVersionUID = 2460941473052815711L;

    public EASProxyInstanceException(final String message) {
        super(message);
    }

    public EASProxyInstanceException(final Throwable cause) {
        super(cause);
    }
}
