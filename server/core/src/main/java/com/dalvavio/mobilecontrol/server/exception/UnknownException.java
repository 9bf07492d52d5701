/*
 * Checked exception. Each constructor simply passes the message and cause on to Exception and
 * keeps no extra state.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class UnknownException extends Exception {
    private static final long serialVersionUID = 5417785229634003296L;

    public UnknownException() {
        super();
    }

    public UnknownException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownException(String message) {
        super(message);
    }

    public UnknownException(Throwable cause) {
        super(cause);
    }

}
