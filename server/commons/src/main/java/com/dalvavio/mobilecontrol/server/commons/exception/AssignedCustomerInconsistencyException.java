package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if the customers assigned to an object do not fit the customers of the objects it refers to.
 */
public class AssignedCustomerInconsistencyException extends Exception {

    private static final long serialVersionUID = 1L;

    public AssignedCustomerInconsistencyException() {
    }

    public AssignedCustomerInconsistencyException(String message) {
        super(message);
    }

    public AssignedCustomerInconsistencyException(Throwable cause) {
        super(cause);
    }

    public AssignedCustomerInconsistencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
