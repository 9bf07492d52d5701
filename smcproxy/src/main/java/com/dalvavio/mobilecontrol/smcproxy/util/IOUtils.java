/*
 * Closes streams while swallowing IOException, optionally logging it at debug level.
 */
package com.dalvavio.mobilecontrol.smcproxy.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.logging.Log;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        // With no logger, close failures are discarded silently.
        closeQuietly(closeable, null);
    }

    public static void closeQuietly(Closeable closeable, Log logger) {

        try {

            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            if (logger != null) {
                logger.debug("An exception occured while closing streams", ioe);
            }
        }
    }
}
