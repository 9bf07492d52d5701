/*
 * Checked exception showing that an app reputation is still assigned to a compliance criteria set.
 */
package com.dalvavio.mobilecontrol.server.exception;

import javax.ejb.ApplicationException;

/**
 * rollback = true makes an EJB container roll back the current transaction when a bean method
 * throws this, while the caller still receives it unwrapped.
 */
@ApplicationException(rollback = true)
public class AppReputationIsAssignedToComplianceCriteriaSetException extends Exception {

    private static final long serialVersionUID = 7032331840846250222L;

    public AppReputationIsAssignedToComplianceCriteriaSetException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public AppReputationIsAssignedToComplianceCriteriaSetException(final String msg) {
        super(msg);
    }

}
