package com.dalvavio.mobilecontrol.server.clientapi;

import javax.ejb.ApplicationException;

/**
 * This exception can be used to mark other exceptions (with nested own exception as cause) not to rollback a transaction.
 * In JTA, an exception marked by the application exception annotation {@link ApplicationException} and attribute rollback set to false,
 * is not causing a rollback.<br>
 * <br>
 * So, it seems suitable to cascade the declaration of an object, not to rollback via a nested exception.
 */
@ApplicationException(rollback = false)
public class CascadedNotRollbackedException extends Exception
{
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 8025508397448179649L;

    /**
     * Create a CascadedNotRollbackedException with a user-message given and the Exception cause of the error,
     * from which this rollback preventing exception is created.
     *
     * @param msg a message explaining the error situation (should comply the restrictions of {@link Exception#Exception(String)}
     * @param cause the exception to be nested as the cause of the error
     */
    public CascadedNotRollbackedException(String msg, Throwable cause)
    {
        // Keeps the original error as the cause. Because the annotation sits on this class and not
        // on the cause, the container does not roll back the transaction when this is thrown.
        super(msg, cause);
    }

    /**
     * Create a new CascadedNotRollbackedException.
     *
     * @param msg the user-message to indicate the error
     */
    public CascadedNotRollbackedException(String msg)
    {
        // Without a cause, the same no-rollback rule still applies.
        super(msg);
    }
}
