package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.persistence.OptimisticLockException;

import org.jboss.logging.Logger;

public class OptimisticLockExceptionUtilties {
    /**
     * Counts retries after the first attempt, so at most three calls happen in total.
     */
    public static final Integer MAX_OPTIMISTIC_LOCK_RETRIES = 2;

    /**
     * @param t
     * @return true if t is a OptimisticLockException or any cause is an OptimisticLockException
     */
    public static boolean isOptimisticLockException(Throwable t) {
        if (t == null) {
            return false;
        }
        if (t instanceof OptimisticLockException) {
            return true;
        }
        // Checks the exception itself first, then walks the cause chain until it reaches null.
        return isOptimisticLockException(t.getCause());
    }

    /**
     * Log an Exception that was caught somewhere in a stacktrace with a log level dependent on if it is an
     * OptimisticLockException or not
     * 
     * @param logger
     * @param e
     * @param errorMessage
     */
    public static void logPotentialOptimisticLockException(Logger logger, Exception e, String errorMessage) {
        logger.error(String.format("%s: %s", errorMessage, e.getMessage()));
        // The message is always logged at error. Only the stack trace is lowered to debug for
        // optimistic locks.
        if (OptimisticLockExceptionUtilties.isOptimisticLockException(e)) {
            logger.debug("Stacktrace of caught error", e);
        }
        else {
            logger.error("Stacktrace of caught error", e);
        }
    }

}
