package com.dalvavio.mobilecontrol.server.commons.exception;

import org.jboss.logging.Logger;

/**
 * Common strings used for ExceptionLogging
 *
 */
public class ExceptionConstants {

    /**
     * Has only static members, and the private constructor blocks instantiation.
     */
    private ExceptionConstants() {
    }

    public static final String EXCEPTION_MESSAGE_TEMPLATE = "%s: %s";
    public static final String STACKTRACE_TEMPLATE = "Stacktrace of caught error";

    /**
     * @param logger the logger of the class where the message gets logged
     * @param t      the Exception
     * @param exceptionMessage "Some standard helpful message"
     */
    public static final void handleKnownException(Logger logger, Throwable t, String exceptionMessage) {
        // Only the message is logged at error, for example "Sync failed: timeout". The stack trace
        // goes to debug and stays hidden unless debug is enabled.
        logger.error(String.format(EXCEPTION_MESSAGE_TEMPLATE, exceptionMessage, t.getMessage()));
        logger.debug(STACKTRACE_TEMPLATE, t);
    }

    /**
     * @param logger the logger of the class where the message gets logged
     * @param t      the Exception
     * @param level  the level the message is logged with
     */
    public static final void handleKnownException(Logger logger,
                                                  Throwable t,
                                                  Logger.Level level) {
        // The prefix already ends in a colon, so the line reads "Exception caught:: " followed by
        // the message.
        logger.log(level,
                   String.format(EXCEPTION_MESSAGE_TEMPLATE, "Exception caught:", t.getMessage()));
        logger.debug(STACKTRACE_TEMPLATE, t);
    }

}
