package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if an action needs the user of a device, but the device has none.
 */
public class DeviceHasNoUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeviceHasNoUserException() {
    }

    public DeviceHasNoUserException(String message) {
        super(message);
    }

    public DeviceHasNoUserException(Throwable cause) {
        super(cause);
    }

    public DeviceHasNoUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
