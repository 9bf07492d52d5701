/*
 * Checked exception for a request that targets a platform the code does not handle; it carries
 * only a message and cause.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Being checked and not annotated, it leaves the transaction state of an EJB caller unchanged.
 */
public class NotSupportedPlatformException extends Exception {
    private static final long serialVersionUID = 3343403948501857941L;

    public NotSupportedPlatformException() {
        super();
    }

    public NotSupportedPlatformException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotSupportedPlatformException(String message) {
        super(message);
    }

    public NotSupportedPlatformException(Throwable cause) {
        super(cause);
    }

}
