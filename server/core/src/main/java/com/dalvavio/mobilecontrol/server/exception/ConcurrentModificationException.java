package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * An entity was modified by another transaction meanwhile. Unchecked; it reaches the caller
 * unwrapped, and the transaction is rolled back.
 */
@ApplicationException(rollback = true)
public class ConcurrentModificationException extends RuntimeException {
    private static final long serialVersionUID = 4213659024853740417L;

    public ConcurrentModificationException() {
        super();
    }

    public ConcurrentModificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConcurrentModificationException(String message) {
        super(message);
    }

    public ConcurrentModificationException(Throwable cause) {
        super(cause);
    }

}
