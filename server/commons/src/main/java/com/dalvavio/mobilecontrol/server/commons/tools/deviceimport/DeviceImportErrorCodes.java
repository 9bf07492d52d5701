package com.dalvavio.mobilecontrol.server.commons.tools.deviceimport;

/**
 * Result codes stored on each parsed device import entry. OK is 0 and every failure code is
 * negative, so any value below 0 marks a rejected line. The parser first gives each line
 * UNKNOWN_ERROR and switches it to OK only after all columns are copied. The codes must stay
 * distinct, because each one names the reason a line was rejected.
 */
public class DeviceImportErrorCodes {
    /** ok - everything ok */
    public static final short OK = 0;
    /** device import - unknown error */
    public static final short UNKNOWN_ERROR = -1;
    /** device import - invalid line (invalid token count) */
    public static final short TOKEN_COUNT_INVALID = -2;
    /** device import - missing mandatory value (name, platform) */
    public static final short MANDATORY_VALUE_MISSING = -3;
    /** device import - platform not found (iOS/android) */
    public static final short PLATFORM_NOT_FOUND = -4;
    /** device import - device group not found */
    public static final short DEVICEGROUP_NOT_FOUND = -5;
    /** device import - invalid phone number */
    public static final short PHONENUMBER_INVALID = -6;
    /** device import - invalid email */
    public static final short EMAIL_INVALID = -7;
    /** device import - license too small */
    public static final short LICENSE_TOO_SMALL = -8;
    /** device import - ownership invalid, can't be parsed */
    public static final short OWNERSHIP_INVALID = -9;
    /** device import - LDAP entry not found with the specified emailaddress */
    public static final short LDAP_ENTRY_NOT_FOUND = -10;
    /** device import - internal user not found */
    public static final short INTERNAL_USER_NOT_FOUND = -11;
    /** device import - device name too long */
    public static final short NAME_TOO_LONG = -12;
    /** device import - description too long */
    public static final short DESCRIPTION_TOO_LONG = -13;
    /** device import - device group name too long */
    public static final short GROUP_TOO_LONG = -14;
    /** device import - phone number too long */
    public static final short PHONENUMBER_TOO_LONG = -15;
    /** device import - email too long */
    public static final short EMAIL_TOO_LONG = -16;
    /** device import - cloud user not found */
    public static final short CLOUD_USER_NOT_FOUND = -17;
    /** device import - platform not available (disabled) */
    public static final short PLATFORM_NOT_AVAILABLE = -18;
}
