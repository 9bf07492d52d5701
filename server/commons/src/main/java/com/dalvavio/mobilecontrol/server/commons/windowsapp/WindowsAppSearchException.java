package com.dalvavio.mobilecontrol.server.commons.windowsapp;

/**
 * Thrown when the windows app store could not be searched.
 */
public class WindowsAppSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public WindowsAppSearchException(String message) {
        super(message);
    }

    public WindowsAppSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
