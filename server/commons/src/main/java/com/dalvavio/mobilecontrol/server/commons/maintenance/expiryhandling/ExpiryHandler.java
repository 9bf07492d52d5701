package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

/**
 * Base interface for handling timer update events for
 * notifications of possible resource expiry
 */
public interface ExpiryHandler {

    /**
     * @return Array with notification intervals (in days)
     */
    long[] getDurations();

}
