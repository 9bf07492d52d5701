package com.dalvavio.mobilecontrol.server.exception;

/**
 * this exception is thrown when a user tries to access an entity which is not assigned to its customer set
 */
public class IllegalObjectAccessException extends Exception {

    private static final long serialVersionUID = 2678758213002530070L;

    /**
     * This is checked and has no rollback annotation, so an EJB transaction stays active when it
     * is thrown.
     */
    public IllegalObjectAccessException() {
        super();

    }

    public IllegalObjectAccessException(String message, Throwable cause) {
        super(message, cause);

    }

    public IllegalObjectAccessException(String message) {
        super(message);

    }

    /**
     * If only a cause is given, the message becomes cause.toString().
     */
    public IllegalObjectAccessException(Throwable cause) {
        super(cause);

    }

}
