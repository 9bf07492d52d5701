package com.dalvavio.mobilecontrol.server.commons.tools;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the services: wiping key material and checking identifiers.
 */
public final class CommonUtilities {

    private static final Pattern GUID_PATTERN =
        Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private CommonUtilities() {
    }

    /**
     * Overwrites the given arrays with zeros; null arrays are skipped.
     */
    public static void clearByteArrays(final byte[]... arrays) {
        if (arrays != null) {
            for (byte[] array : arrays) {
                if (array != null) {
                    Arrays.fill(array, (byte) 0);
                }
            }
        }
    }

    /**
     * Overwrites the given arrays with NUL characters; null arrays are skipped.
     */
    public static void clearCharArrays(final char[]... arrays) {
        if (arrays != null) {
            for (char[] array : arrays) {
                if (array != null) {
                    Arrays.fill(array, '\0');
                }
            }
        }
    }

    /**
     * @return true if the value is a GUID in its canonical form (8-4-4-4-12 hex digits)
     */
    public static boolean isValidGuid(final String value) {
        return value != null && GUID_PATTERN.matcher(value).matches();
    }
}
