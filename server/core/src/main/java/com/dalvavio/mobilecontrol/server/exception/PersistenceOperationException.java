/*
 * Unchecked exception for failed persistence operations. Because it extends RuntimeException,
 * methods throw it without declaring it.
 */
package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * Marking it as an application exception stops the EJB container from wrapping it in EJBException,
 * and rollback = true still rolls the transaction back.
 */
@ApplicationException(rollback = true)
public class PersistenceOperationException extends RuntimeException {
    /**
     * Serial version UID of this exception.
     */
    private static final long serialVersionUID = -1048305076673959585L;

    public PersistenceOperationException() {
    }

    public PersistenceOperationException(String message) {
        super(message);
    }

    public PersistenceOperationException(Throwable cause) {
        super(cause);
    }

    public PersistenceOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing enableSuppression false drops added suppressed exceptions, and writableStackTrace
     * false skips capturing the stack trace.
     */
    public PersistenceOperationException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
