/*
 * Checked exception the id cache throws when its id list has expired or the remote side reports
 * unauthorized; the constructors take a message, a cause, or both.
 */
package com.dalvavio.mobilecontrol.easproxy.server.cache;

public class ActiveSyncIdCacheException extends Exception {

    private static final long serialVersionUID = 7603744168514446209L;

    public ActiveSyncIdCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActiveSyncIdCacheException(String message) {
        super(message);
    }

    public ActiveSyncIdCacheException(Throwable cause) {
        super(cause);
    }

}
