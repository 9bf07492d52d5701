/*
 * Converts text to an Integer and returns null instead of throwing when the text is not a valid
 * base-10 int.
 */
package com.dalvavio.mobilecontrol.server.tools;

import org.jboss.logging.Logger;

public class IntegerParser {

    private static final Logger logger = Logger.getLogger(IntegerParser.class);

    /**
     * Parses a String to an Integer.
     * @param value
     * @return Integer
     */
    public static Integer parseInt(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.trace(new StringBuilder().append("could not parse String to Integer \"").append(value).append("\"").toString());
            // Null input, blank or non-digit text and values beyond the int range all end here;
            // for example, 2147483648 yields null.
            return null;
        }
    }

}
