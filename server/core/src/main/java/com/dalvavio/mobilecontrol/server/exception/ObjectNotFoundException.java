package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * A looked up entity does not exist. Unchecked; it reaches the caller unwrapped, and the
 * transaction is rolled back.
 */
@ApplicationException(rollback = true)
public class ObjectNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 2871350620457743262L;

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(Throwable cause) {
        super(cause);
    }

}
