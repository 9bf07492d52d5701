/*
 * Checked exception for configuration errors, with constructors for a message, a cause, or both.
 */
package com.dalvavio.mobilecontrol.easproxy.server.config;

/**
 * Signals a missing or invalid configuration setting.
 */
public class MisconfigurationException extends Exception {

    private static final long serialVersionUID = -1979340316462925218L;

    public MisconfigurationException(final String message) {
        super(message);
    }

    public MisconfigurationException(final Throwable cause) {
        super(cause);
    }

    public MisconfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
