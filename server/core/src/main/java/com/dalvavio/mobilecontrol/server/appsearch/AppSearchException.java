/*
 * Checked exception that IosAppSearch throws when a store search or lookup fails; each constructor
 * only passes its arguments on to Exception.
 */
package com.dalvavio.mobilecontrol.server.appsearch;

public class AppSearchException extends Exception
{
	private static final long serialVersionUID = -3598756596031735492L;

	public AppSearchException() {
    }

	public AppSearchException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
	    super(message, cause, enableSuppression, writableStackTrace);
    }

	public AppSearchException(String message, Throwable cause) {
	    super(message, cause);
    }

	public AppSearchException(String message) {
	    super(message);
    }

	public AppSearchException(Throwable cause) {
	    super(cause);
    }
    
}
