package com.dalvavio.mobilecontrol.server.clientapi;

import javax.persistence.OptimisticLockException;

public class OptimisticLockExceptionUtilties {
    /*
     * Maximum number of retries after an optimistic lock failure.
     */
    public static final Integer MAX_OPTIMISTIC_LOCK_RETRIES = 2;

    /**
     * OptimisticLock exceptions may be wrapped inside other exceptions,
     * so scan the whole cause chain for it.
     */
    public static boolean isOptimisticLockException(Throwable exception)
    {
        // A null argument, or reaching the end of the cause chain, means no optimistic lock
        // failure was found.
        if (exception == null) return false;
        if (exception instanceof OptimisticLockException) return true;

        // Check the nested cause.
        return isOptimisticLockException(exception.getCause());
    }    
}
