/*
 * Checked exception signalling that no further device may be added. It carries only the message
 * and cause that are passed up to Exception.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class NoMoreDevicesAllowedException extends Exception {

    private static final long serialVersionUID = -7852454330004993160L;

    public NoMoreDevicesAllowedException() {
        super();
    }

    public NoMoreDevicesAllowedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NoMoreDevicesAllowedException(final String message) {
        super(message);
    }

    public NoMoreDevicesAllowedException(final Throwable cause) {
        super(cause);
    }
}
