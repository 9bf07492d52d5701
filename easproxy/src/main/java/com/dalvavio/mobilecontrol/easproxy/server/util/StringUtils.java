/*
 * Null-safe emptiness checks on strings.
 */
package com.dalvavio.mobilecontrol.easproxy.server.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(final String value) {
        // trim removes leading and trailing characters up to space, so null, "" and "  " all count
        // as blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(final String value) {
        return !isBlank(value);
    }
}
