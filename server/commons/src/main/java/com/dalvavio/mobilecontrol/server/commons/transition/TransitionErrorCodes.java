/*
 * Holds the integer error codes that go with transitions. NO_ERROR is zero and each error is a
 * distinct negative int. The codes run from -1 down to -118 with gaps: -2, -3, -6 to -9, -11, -12,
 * -14 to -17, -19 to -25, -29 to -33, -36 to -41 and -47 are not assigned here. From -48 down to
 * -118 the numbers are contiguous. All members are compile-time int constants, so callers can use
 * them as switch labels or compare them with ==.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * Declared abstract and holding only static members, so it works as a namespace rather than as a
 * base type. Abstract stops direct instantiation but still allows subclasses.
 */
public abstract class TransitionErrorCodes {

    /**
     * Zero is the only non-negative value, so a check such as code < 0 tells every error listed
     * here apart from NO_ERROR.
     */
    public final static int NO_ERROR = 0;

    /**
     * Each constant is a static final int with a literal value, so the compiler copies the value
     * into every class that uses it. Changing a number here therefore only reaches code that is
     * recompiled.
     */
    public final static int ERROR_DEVICEBUSY = -1;
    public final static int ERROR_NOTIFIED_TIMEOUT = -4;
    public final static int ERROR_EXPORTED_TIMEOUT = -5;
    public final static int ERROR_PROCESS_TRANSITION = -10;
    public final static int PROCESSOR_WRONG_OBJECTTYPE = -13;
    public final static int ERROR_ILLEGAL_EXPORTMETHOD_FOR_MANAGED_OBJECT = -18;
    public final static int ERROR_RESULT_NOT_FOUND = -26;
    public final static int ERROR_INTERNAL_ERROR = -27;
    public final static int ERROR_COMMAND_UNKNOWN = -28;
    /**
     * LDAP_UNAVAILABLE and LDAP_CONFIGURATION_INVALID take adjacent values, -34 and -35, and are
     * the only LDAP codes here.
     */
    public final static int ERROR_LDAP_UNAVAILABLE = -34;
    public final static int ERROR_LDAP_CONFIGURATION_INVALID = -35;
    public final static int ERROR_EXPORT_PLACEHOLDER_VALUE_MISSING = -42;
    /**
     * From -43 on, the numbers come one after another, apart from -47. Codes for one platform are
     * not kept in one block: iOS codes appear here and again at -56 to -63.
     */
    public final static int ERROR_IOS_DEVICE_APNS_NOT_AVAILABLE = -43;
    public final static int ERROR_IOS_APNS_NOTIFICATION_FAILED = -44;
    public final static int ERROR_IOS_MDM_ERROR = -45;
    public final static int ERROR_DEVICE_CLAIMS_TO_BE_BUSY = -46;
    public final static int ERROR_TASK_BUNDLE_PREDECESSOR_DELETED = -48;
    public final static int ERROR_CONFIG_VALUE_MISSING = -49;
    public final static int ERROR_GCM_NOTIFICATION_FAILED = -50;
    public final static int ERROR_GCM_MISSING_REGISTRATION_ID = -51;
    public final static int ERROR_EMAIL_NOTIFICATION_FAILED = -52;
    public final static int ERROR_WINPHONE_MPNS_NOTIFICATION_FAILED = -53;
    public final static int ERROR_DEVICE_ALREADY_ENROLLED = -54;
    public final static int ERROR_DEVICE_NOT_MANAGED = -55;
    public final static int ERROR_IOS_NO_APNS_CERT = -56;
    public final static int ERROR_IOS_APNS_CERT_EXPIRED = -57;
    public final static int ERROR_IOS_APNS_CERT_REVOKED = -58;
    public final static int ERROR_IOS_APNS_CONNECTION_FAILED = -59;
    public final static int ERROR_IOS_DEVICE_APP_APNS_TOKEN_NOT_AVAILABLE = -60;
    public final static int ERROR_IOS_DEVICE_UDID_NOT_AVAILABLE = -61;
    public final static int ERROR_IOS_DEVICE_APP_APNS_DATA_NOT_AVAILABLE = -62;
    public final static int ERROR_IOS_APP_APNS_CONNECTION_FAILED = -63;
    public final static int ERROR_DEVICE_OS_WRONG = -64;
    public final static int ERROR_GCM_CONNECTION_FAILED = -65;
    public final static int ERROR_USER_INTERACTION_TIMEOUT = -66;
    public final static int ERROR_APP_ALREADY_INSTALLED_UNMANAGED = -67;
    public final static int ERROR_OUT_OF_MEMORY = -68;
    public final static int ERROR_PERMISSION_DENIED = -69;
    public final static int ERROR_CANCELLED_BY_USER = -70;
    public final static int ERROR_NO_PASSCODE_SET = -71;
    public final static int ERROR_WINPHONE_MPNS_MISSING_REGISTRATION_URL = -72;
    public final static int ERROR_TIMEOUT_CLIENT_COMMAND = -73;
    /**
     * The five WNS codes take -74 to -78, one after another in declaration order.
     */
    public final static int ERROR_WNS_UNKNOWN = -74;
    public final static int ERROR_WNS_INVALID_CREDENTIALS = -75;
    public final static int ERROR_WNS_NOTIFICATION_CHANNELTHROTTLED = -76;
    public final static int ERROR_WNS_NOTIFICATION_DROPPED = -77;
    public final static int ERROR_WNS_DEVICE_NOT_REGISTERED = -78;
    public final static int ERROR_INTERNAL_ERROR_TIMEOUT = -79;
    public final static int ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED = -80;
    /**
     * -81 to -94 are generic outcomes such as not found, in use or locked that name no platform.
     */
    public final static int ERROR_NOT_FOUND = -81;
    public final static int ERROR_GENERAL = -82;
    public final static int ERROR_CANCEL = -83;
    public final static int ERROR_NOT_SUPPORTED = -84;
    public final static int ERROR_WRONG_ARGUMENT = -85;
    public final static int ERROR_ALREADY_EXIST = -86;
    public final static int ERROR_IN_USE = -87;
    public final static int ERROR_COMPLETION = -88;
    public final static int ERROR_NOT_READY = -89;
    public final static int ERROR_UNKNOWN = -90;
    public final static int ERROR_CORRUPT = -91;
    public final static int ERROR_ACCESS_DENIED = -92;
    public final static int ERROR_LOCKED = -93;
    public final static int ERROR_WRITE = -94;
    public final static int ERROR_COMMAND_FAILED_MULTIPLE_TIMES = -95;
    public final static int ERROR_FEATURE_NOT_ACTIVATED = -96;
    public final static int ERROR_DEVICE_BYPASS_CODE_NOT_FOUND = -97;
    public final static int ERROR_DEVICE_NOT_SUPERVISED = -98;
    /**
     * The four ALBP codes take -99 to -102 in declaration order.
     */
    public final static int ERROR_ALBP_BAD_REQUEST = -99;
    public final static int ERROR_ALBP_NOT_FOUND_OR_BYPASS_CODE_INVALID = -100;
    public final static int ERROR_ALBP_SERVER_ERROR = -101;
    public final static int ERROR_ALBP_CONNECTION_FAILED = -102;
    public final static int ERROR_RELATED_APP_UNENROLLED = -103;
    public final static int ERROR_RELATED_APP_ALREADY_ACTIVATED = -104;
    public final static int ERROR_DEVICE_OS_NOT_MATCHING_WITH_ENROLLMENT_TRANSITION = -105;
    /**
     * The AFW-related codes span -106 to -113 and interleave DEVICE_AFW_ and AFW_ prefixes.
     */
    public final static int ERROR_DEVICE_AFW_ENROLLED_AFW_USER_UNKNOWN = -106;
    public final static int ERROR_AFW_NO_DEVICE_FOUND_FOR_ID = -107;
    public final static int ERROR_AFW_NO_INSTALL_FOUND_FOR_ID = -108;
    public final static int ERROR_AFW_APP_PERMISSION_NOT_ACCCEPTED = -109;
    public final static int ERROR_AFW_GENERAL = -110;
    public final static int ERROR_DEVICE_AFW_ENROLLED_DEVICE_PROFILE_INSTALLATION_NOT_PERMITTED = -111;
    public final static int ERROR_DEVICE_AFW_ENROLLED_REGULAR_APP_INSTALLATION_NOT_PERMITTED = -112;
    public final static int ERROR_DEVICE_AFW_NOT_ENROLLED_AFW_APP_INSTALLATION_NOT_PERMITTED = -113;
    public final static int ERROR_DEVICE_USER_REQUIRED = -114;
    public final static int ERROR_ACTION_NOT_SUPPORTED_BY_CURRENT_DEVICE_ENROLLMENT_MODE = -115;
    /**
     * The last three constants write the modifiers as static final instead of final static. This
     * does not change their meaning. -118 is the lowest value declared here.
     */
    public static final int ERROR_LOCALIZATION_FAILED = -116;
    public static final int ERROR_LOCALIZATION_PERMISSION_DENIED = -117;
    public static final int ERROR_CLIENT_DOES_NOT_SUPPORT_DESIRED_ENROLLMENT_MODE = -118;
}
