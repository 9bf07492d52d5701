/*
 * Holds the retry limit for the PKI-creation loop and a check that walks a throwable's cause chain
 * for an OptimisticLockException.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import javax.persistence.OptimisticLockException;

public class OptimisticLockExceptionUtilties {

	public static final Integer MAX_OPTIMISTIC_LOCK_RETRIES = 1;
	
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
