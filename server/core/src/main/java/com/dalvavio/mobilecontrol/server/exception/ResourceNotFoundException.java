/*
 * Checked exception that callers must catch or declare. The constructors forward the message and
 * cause to Exception and add nothing else.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class ResourceNotFoundException extends Exception {
    private static final long serialVersionUID = -3409951166102452378L;

    public ResourceNotFoundException() {
        super();
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(Throwable cause) {
        super(cause);
    }

}
