/*
 * Checked exception showing that an app reputation is still assigned to a profile.
 */
package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * rollback = true makes the EJB container roll back the transaction on this exception and pass it
 * to the caller as is.
 */
@ApplicationException(rollback = true)
public class AppReputationIsAssignedToProfileException extends Exception {
    private static final long serialVersionUID = 9017144727992633669L;

    public AppReputationIsAssignedToProfileException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public AppReputationIsAssignedToProfileException(final String msg) {
        super(msg);
    }

}
