package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if a message could not be sent to or read from a queue.
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessagingException() {
    }

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(Throwable cause) {
        super(cause);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
