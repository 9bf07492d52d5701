/*
 * Checked exception showing that a managed object belongs to a task bundle.
 */
package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * rollback = true makes the EJB container roll back the transaction and pass this exception to the
 * caller unwrapped.
 */
@ApplicationException(rollback = true)
public class ManagedObjectPartOfTaskBundleException extends Exception {

    private static final long serialVersionUID = 7845273276709253154L;

    public ManagedObjectPartOfTaskBundleException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public ManagedObjectPartOfTaskBundleException(final String msg) {
        super(msg);
    }

}
