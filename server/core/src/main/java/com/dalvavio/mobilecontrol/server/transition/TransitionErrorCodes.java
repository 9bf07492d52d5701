package com.dalvavio.mobilecontrol.server.transition;

/**
 * Error codes for transitions
 */
public abstract class TransitionErrorCodes {

    /**
     * Each value is written to the transition errorcode column and read back by number, so a value
     * must never change or be reused once in use. -105 is the next value not taken. Because these
     * are static final int constants, the number is copied into every class that uses it, and
     * changing one means recompiling all of them.
     */
    public static final int ERROR_RELATED_APP_UNENROLLED = -103;
    public static final int ERROR_RELATED_APP_ALREADY_ACTIVATED = -104;


    /**
     * The codes from -99 to -102 sit above the related-app codes -103 and -104, so the order of
     * declarations here does not follow the numbers. Check the whole class for a value before
     * adding one.
     */
    public static final int ERROR_ALBP_BAD_REQUEST = -99;
    public static final int ERROR_ALBP_NOT_FOUND_OR_BYPASS_CODE_INVALID = -100;
    public static final int ERROR_ALBP_SERVER_ERROR = -101;
    public static final int ERROR_ALBP_CONNECTION_FAILED = -102;


    /**
     * Zero is the only non-negative code; every failure is negative. updateTransitionState
     * compares codes by value, so setting the same status with the same code again adds no history
     * entry.
     */
    public final static int NO_ERROR = 0;
    /**
     * This is a separate code from ERROR_DEVICE_CLAIMS_TO_BE_BUSY at -46, and a check for one does
     * not match the other.
     */
    public final static int ERROR_DEVICEBUSY = -1;

    /**
     * timeout for notified status
     */
    public final static int ERROR_NOTIFIED_TIMEOUT = -4;

    /**
     * timeout for exported status
     */
    public final static int ERROR_EXPORTED_TIMEOUT = -5;

    /**
     * generic error when processing the transition or creating abstract
     * control entities
     */
    public final static int ERROR_PROCESS_TRANSITION = -10;

    /**
     * the object type is not allowed - the transition was created from a
     * process that was not supposed to create it
     */
    public final static int PROCESSOR_WRONG_OBJECTTYPE = -13;

    /**
     * the export method for the managed object is illegal - the transition was
     * created from a process that was not supposed to create it
     */
    public final static int ERROR_ILLEGAL_EXPORTMETHOD_FOR_MANAGED_OBJECT = -18;

    /**
     * result could not be found - highly unprobably consequence of low level
     * infrastructure problems
     */
    public final static int ERROR_RESULT_NOT_FOUND = -26;

    /**
     * internal error
     */
    public final static int ERROR_INTERNAL_ERROR = -27;

    /**
     * the command is not known to the client or server
     */
    public final static int ERROR_COMMAND_UNKNOWN = -28;

    /**
     * -34 and -35 stand alone; no code from -29 to -33 or from -36 to -41 is defined in this
     * class.
     */
    public final static int ERROR_LDAP_UNAVAILABLE = -34;

    public final static int ERROR_LDAP_CONFIGURATION_INVALID = -35;

    /**
     * a place holder within a configuration has was not replaced
     */
    public final static int ERROR_EXPORT_PLACEHOLDER_VALUE_MISSING = -42;

    /**
     * the device was offline at the time of the APNS push notification
     */
    public final static int ERROR_IOS_DEVICE_APNS_NOT_AVAILABLE = -43;

    /**
     * the notification could not be send due to a message format - highly
     * unprobably consequence of low level infrastructure problems
     */
    public final static int ERROR_IOS_APNS_NOTIFICATION_FAILED = -44;

    /**
     * there was an MDM error - see at the transition properties for further
     * information
     */
    public final static int ERROR_IOS_MDM_ERROR = -45;

    /**
     * the device is signalling that it's busy - normally it is idle unless
     * something is wrong with it
     */
    public final static int ERROR_DEVICE_CLAIMS_TO_BE_BUSY = -46;

    /**
     * the task bundle predecessor was deleted
     */
    public final static int ERROR_TASK_BUNDLE_PREDECESSOR_DELETED = -48;

    /**
     * a required configuration setting has no value
     */
    public final static int ERROR_CONFIG_VALUE_MISSING = -49;

    /**
     * an error has occurred during google cloud messaging
     */
    public final static int ERROR_GCM_NOTIFICATION_FAILED = -50;
    /**
     * -51 and -52 are separate codes from the GCM failure and connection codes at -50 and -65, so
     * a check for one of those does not match them.
     */
    public final static int ERROR_GCM_MISSING_REGISTRATION_ID = -51;
    public final static int ERROR_EMAIL_NOTIFICATION_FAILED = -52;

    /**
     * unsuccessful connection to microsoft push notification service
     */
    public final static int ERROR_WINPHONE_MPNS_NOTIFICATION_FAILED = -53;

    /**
     * device is already enrolled
     */
    public final static int ERROR_DEVICE_ALREADY_ENROLLED = -54;

    /**
     * device is not managed
     */
    public final static int ERROR_DEVICE_NOT_MANAGED = -55;

    /**
     * iOS device no APNS cert per host available or configured
     */
    public final static int ERROR_IOS_NO_APNS_CERT = -56;

    /**
     * iOS device APNS certificate expired
     */
    public final static int ERROR_IOS_APNS_CERT_EXPIRED = -57;

    /**
     * iOS device APNS certificate revoked
     */
    public final static int ERROR_IOS_APNS_CERT_REVOKED = -58;

    /**
     * iOS device APNS connection failed
     */
    public final static int ERROR_IOS_APNS_CONNECTION_FAILED = -59;

    /**
     * iOS device application APNS token not available
     */
    public final static int ERROR_IOS_DEVICE_APP_APNS_TOKEN_NOT_AVAILABLE = -60;

    /**
     * iOS device UDID not available
     */
    public final static int ERROR_IOS_DEVICE_UDID_NOT_AVAILABLE = -61;

    /**
     * iOS device application APNS data not available
     */
    public final static int ERROR_IOS_DEVICE_APP_APNS_DATA_NOT_AVAILABLE = -62;

    /**
     * iOS device application APNS connection failed
     */
    public final static int ERROR_IOS_APP_APNS_CONNECTION_FAILED = -63;

    /**
     * Device OS is wrong / incompatible with transition settings
     */
    public final static int ERROR_DEVICE_OS_WRONG = -64;

    /**
     * Google GCM connection failed
     */
    public final static int ERROR_GCM_CONNECTION_FAILED = -65;

    /**
     * transition has passed timeout for user interaction
     */
    public final static int ERROR_USER_INTERACTION_TIMEOUT = -66;

    /**
     * the application was already found installed outside the management control
     */
    public final static int ERROR_APP_ALREADY_INSTALLED_UNMANAGED = -67;

    /**
     * the process throw an out of memory error
     */
    public final static int ERROR_OUT_OF_MEMORY = -68;

    /**
     * permission denied
     */
    public final static int ERROR_PERMISSION_DENIED = -69;

    /**
     * user cancelled transition
     */
    public final static int ERROR_CANCELLED_BY_USER = -70;

    /**
     * no passcode was set on device while passcode policy is active
     */
    public static final int ERROR_NO_PASSCODE_SET = -71;

    /**
     * windows phone MPNS no registration url found for connection
     */
    public final static int ERROR_WINPHONE_MPNS_MISSING_REGISTRATION_URL = -72;

    /**
     * client-command timed out
     */
    public static final int ERROR_TIMEOUT_CLIENT_COMMAND = -73;

    /**
     * WNS unknown error occured
     */
    public static final int ERROR_WNS_UNKNOWN = -74;

    /**
     * WNS invalid credentials
     */
    public static final int ERROR_WNS_INVALID_CREDENTIALS = -75;

    /**
     * WNS notification channel throttled, exceeded number of notifications per day
     */
    public static final int ERROR_WNS_NOTIFICATION_CHANNELTHROTTLED = -76;

    /**
     * WNS notification dropped. Number of notifications sent with the same tag exceeded the queue limit
     */
    public static final int ERROR_WNS_NOTIFICATION_DROPPED = -77;

    /**
     * WNS device not registered, uri obsolete
     */
    public static final int ERROR_WNS_DEVICE_NOT_REGISTERED = -78;

    /**
     * internal error, executor node timeout
     */
    public static final int ERROR_INTERNAL_ERROR_TIMEOUT = -79;

    /**
     * container could not be found or created
     */
    public static final int ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED = -80;

    /**
     * some resource was not found
     */
    public static final int ERROR_NOT_FOUND = -81;

    /**
     * general error
     */
    public static final int ERROR_GENERAL = -82;

    /**
     * transitioned cancelled
     */
    public static final int ERROR_CANCEL = -83;

    /**
     * not supported
     */
    public static final int ERROR_NOT_SUPPORTED = -84;

    /**
     * wrong argument for transition
     */
    public static final int ERROR_WRONG_ARGUMENT = -85;

    /**
     * already exists, conflicting names
     */
    public static final int ERROR_ALREADY_EXIST = -86;

    /**
     * item currently in use
     */
    public static final int ERROR_IN_USE = -87;

    /**
     * transition was partially complete
     */
    public static final int ERROR_COMPLETION = -88;

    /**
     * item was not ready
     */
    public static final int ERROR_NOT_READY = -89;

    /**
     * error unknown
     */
    public static final int ERROR_UNKNOWN = -90;

    /**
     * item was corrupt
     */
    public static final int ERROR_CORRUPT = -91;

    /**
     * access denied
     */
    public static final int ERROR_ACCESS_DENIED = -92;

    /**
     * entry is locked
     */
    public static final int ERROR_LOCKED = -93;

    /**
     * write error
     */
    public static final int ERROR_WRITE = -94;

    /**
     * command failed multiple times
     */
    public static final int ERROR_COMMAND_FAILED_MULTIPLE_TIMES = -95;

    /**
     * feature not activated
     */
    public static final int ERROR_FEATURE_NOT_ACTIVATED = -96;

    /**
     * These two fill the gap between -96 and -99, so every value from -43 to -104 is used except
     * -47.
     */
    public static final int ERROR_DEVICE_BYPASS_CODE_NOT_FOUND = -97;
    public static final int ERROR_DEVICE_NOT_SUPERVISED = -98;

}
