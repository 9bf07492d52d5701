package com.dalvavio.mobilecontrol.server.legacymigration;

import javax.persistence.OptimisticLockException;

public class OptimisticLockExceptionUtilties {
    public static final Integer MAX_OPTIMISTIC_LOCK_RETRIES = 1;

    /**
     * checks if the given throwable or the causes are an instance of {@link OptimisticLockException}
     */
    public static boolean isOptimisticLockException(Throwable t) {
        if (t == null) {
            return false;
        }

        if (t instanceof OptimisticLockException) {
            return true;
        }

        return isOptimisticLockException(t.getCause());
    }
}
