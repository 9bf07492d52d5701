/*
 * Converts between Boolean, Integer and String flag values and plain true or false. The readers
 * accept 1, "1" or "true" in any case as true. The writers turn null into the false form, so null
 * never survives a round trip.
 */
package com.dalvavio.mobilecontrol.server.tools;

public class BooleanParser {

    private static final int INT_VALUE_0 = 0;
    private static final int INT_VALUE_1 = 1;

    public static final String STRING_VALUE_0 = "0";
    public static final String STRING_VALUE_1 = "1";

    public static final String STRING_VALUE_TRUE = "true";
    public static final String STRING_VALUE_FALSE = "false";

    /**
     * Only 1 counts as true; null, 0 and any other number such as 2 or -1 give false.
     */
    public static boolean isValueTrue(Integer value) {
        if (value == null) {
            return false;
        }

        if (value == INT_VALUE_1) {
            return true;
        }

        return false;
    }

    /**
     * Same test, but a null value returns defaultValue instead of false.
     */
    public static boolean isValueTrue(Integer value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        if (value == INT_VALUE_1) {
            return true;
        }

        return false;
    }

    /**
     * Exactly "1", or "true" in any letter case such as "TRUE", is true; " true" with spaces or
     * "yes" is false.
     */
    public static boolean isValueTrue(String value) {
        if (value == null) {
            return false;
        }

        if (STRING_VALUE_1.equals(value) || STRING_VALUE_TRUE.equalsIgnoreCase(value)) {
            return true;
        }

        return false;
    }

    /**
     * A non-null value outside those forms gives false, not defaultValue.
     */
    public static boolean isValueTrueOrDefault(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        if (STRING_VALUE_1.equals(value) || STRING_VALUE_TRUE.equalsIgnoreCase(value)) {
            return true;
        }

        return false;
    }

    public static int parseInt(Boolean value) {
        if (value != null && value) {
            return INT_VALUE_1;
        }

        return INT_VALUE_0;
    }

    public static String parseStringNumber(Boolean value) {
        if (value != null && value) {
            return STRING_VALUE_1;
        }

        return STRING_VALUE_0;
    }

    public static String parseStringText(Boolean value) {
        if (value != null && value) {
            return STRING_VALUE_TRUE;
        }

        return STRING_VALUE_FALSE;
    }


}
