package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.ejb.ApplicationException;

/**
 * Thrown (unchecked) from a message consumer to have the message delivered again, e.g. when a push service is not reachable.
 */
@ApplicationException(rollback = true)
public class MessageRedeliveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageRedeliveryException() {
    }

    public MessageRedeliveryException(String message) {
        super(message);
    }

    public MessageRedeliveryException(Throwable cause) {
        super(cause);
    }

    public MessageRedeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
