package com.dalvavio.mobilecontrol.server.commons.afw;

/**
 * An Android for Work (managed Google Play) operation failed.
 */
public class AFWOperationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AFWOperationFailedException(String message) {
        super(message);
    }

    public AFWOperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
