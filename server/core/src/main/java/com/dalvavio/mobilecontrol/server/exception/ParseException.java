/*
 * Checked exception. The four constructors hand the message and cause directly to Exception and
 * add no state of their own.
 */
package com.dalvavio.mobilecontrol.server.exception;

public class ParseException extends Exception {
    private static final long serialVersionUID = -1946624851773019548L;

    public ParseException() {
        super();
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }

}
