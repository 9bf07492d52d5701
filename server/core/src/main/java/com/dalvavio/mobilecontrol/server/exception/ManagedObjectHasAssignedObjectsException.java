package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * this exception is thrown when a managedobject is deleted but is assigned to other objects
 */
@ApplicationException(rollback = true)
public class ManagedObjectHasAssignedObjectsException extends Exception {

    private static final long serialVersionUID = 915112782026435983L;

    /**
     * The class annotation makes an EJB roll back the transaction when this is thrown, and the
     * caller gets it unwrapped.
     */
    public ManagedObjectHasAssignedObjectsException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public ManagedObjectHasAssignedObjectsException(final String msg) {
        super(msg);
    }

}
