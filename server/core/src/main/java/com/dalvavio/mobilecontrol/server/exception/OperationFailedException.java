/*
 * Checked exception that callers must catch or declare. Each constructor forwards its message and
 * cause to Exception unchanged.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class OperationFailedException extends Exception {
    private static final long serialVersionUID = 7702314688045122941L;

    public OperationFailedException() {
        super();
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }

}
