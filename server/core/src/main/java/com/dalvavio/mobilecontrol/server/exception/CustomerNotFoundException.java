/*
 * Checked exception, so callers must catch or declare it. The four constructors only pass the
 * message and cause through to Exception.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class CustomerNotFoundException extends Exception {
    private static final long serialVersionUID = 8815260364110937575L;

    public CustomerNotFoundException() {
        super();
    }

    public CustomerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomerNotFoundException(String message) {
        super(message);
    }

    public CustomerNotFoundException(Throwable cause) {
        super(cause);
    }

}
