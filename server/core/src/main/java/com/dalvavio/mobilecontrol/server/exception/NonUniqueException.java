package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * An entity already exists, or a query meant to find one found several. Unchecked; it reaches
 * the caller unwrapped, and the transaction is rolled back.
 */
@ApplicationException(rollback = true)
public class NonUniqueException extends RuntimeException {
    private static final long serialVersionUID = -6385012719938275403L;

    public NonUniqueException() {
        super();
    }

    public NonUniqueException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonUniqueException(String message) {
        super(message);
    }

    public NonUniqueException(Throwable cause) {
        super(cause);
    }

}
