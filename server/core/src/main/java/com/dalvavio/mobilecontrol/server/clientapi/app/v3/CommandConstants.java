/*
 * Defines the vocabulary of device commands: the text name each command carries, the parameter
 * keys and values that go with it, the numeric identifier for each command, the fixed reference
 * identifiers, and the result codes. A caller such as CommandPreProcessor pairs a numeric
 * identifier with its name: the number goes into the command UUID and the name into the command
 * field. Names are not unique here; two pairs of name constants hold identical strings, so only
 * the numeric identifiers tell commands apart.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

/**
 * Contains constants for Commands send down to device.
 */

public class CommandConstants {

    /**
     * The private constructor stops instances being made, so the class serves only as a holder of
     * static constants.
     */
    private CommandConstants() {
    }

    public static final String COMMAND_LOCK_DEVICE_NAME = "LockDevice";
    /**
     * The unlock command goes out under the string androidSetPassword rather than an unlock
     * wording; its parameters are the password and requiresEntry keys declared further down.
     */
    public static final String COMMAND_UNLOCK_DEVICE_NAME = "androidSetPassword";

    public static final String COMMAND_LOCATE_DEVICE_NAME = "Locate";
    public static final String COMMAND_DECOMMISSION_DEVICE_NAME = "Decommission";
    public static final String COMMAND_WIPE_DEVICE_NAME = "HardReset";
    public static final String COMMAND_INSTALL_PROFILE_NAME = "applyConfigProfile";
    public static final String COMMAND_UNINSTALL_PROFILE_NAME = "removeConfigProfile";
    public static final String COMMAND_SEND_MSG_NAME = "ShowMsgBox";
    public static final String COMMAND_SYNC_DEVICE_NAME = "Synchronize";

    public static final String COMMAND_INSTALL_APP_FROM_FILE_NAME = "installPackage";
    /**
     * Installing from a URL uses the OpenUrl command name; the type parameter below, set to
     * install or activate, selects what the device does with the URL.
     */
    public static final String COMMAND_INSTALL_APP_FROM_URL_NAME = "OpenUrl";
    public static final String COMMAND_UNINSTALL_APP_NAME = "removePackage";
    public static final String COMMAND_RESET_APP_PROTECTION_PASSWORD_NAME = "resetAppProtectionPassword";

    /**
     * These names are the same strings as the Dalvavio container commands below. Only the numeric
     * constants (1014-1016 vs 1022-1024) tell the two apart.
     */
    public static final String COMMAND_CONTAINER_LOCK_NAME = "containerLock";
    public static final String COMMAND_CONTAINER_UNLOCK_NAME = "containerUnlock";
    public static final String COMMAND_CONTAINER_RESET_PASSWORD_NAME = "containerResetPassword";
    public static final String COMMAND_CONTAINER_REMOVE_ALL_SETTINGS_NAME = "containerRemoveAllSettings";

    public static final String COMMAND_GCM_UNREGISTER_NAME = "gcmUnregister";

    public static final String COMMAND_ACTIVATE_DALVAVIO_APP_NAME = "activateDalvavioApp";
    public static final String COMMAND_APPLY_APP_CONFIG_NAME = "applyAppConfig";

    public static final String COMMAND_TRIGGER_SMSEC_SCAN_NOW_NAME = "scanNow";

    /**
     * Each of these three strings equals its counterpart in the plain container group above, so
     * code that matches on the name alone cannot tell the two apart.
     */
    public static final String COMMAND_DALVAVIO_CONTAINER_LOCK_NAME = "containerLock";
    public static final String COMMAND_DALVAVIO_CONTAINER_UNLOCK_NAME = "containerUnlock";
    public static final String COMMAND_DALVAVIO_CONTAINER_RESET_PASSWORD_NAME = "containerResetPassword";

    public static final String COMMAND_TRIGGER_DALVAVIO_APP_NAME = "triggerDalvavioApp";

    /**
     * Parameter keys are only meaningful inside one command's parameter list, which is why the
     * same strings (url, title, type, appIdentifier, isContainerApp) recur under different
     * commands without clashing.
     */
    public static final String COMMAND_PARAM_KEY_LOCK_PHONE_NUMBER = "phone_number";
    public static final String COMMAND_PARAM_KEY_LOCK_MESSAGE = "lock_message";

    public static final String COMMAND_PARAM_KEY_UNINSTALL_PROFILE_UUID = "uuid";

    public static final String COMMAND_PARAM_KEY_SEND_MSG_TITLE = "title";
    public static final String COMMAND_PARAM_KEY_SEND_MSG_MESSAGE = "text";

    public static final String COMMAND_PARAM_KEY_UNINSTALL_APP_ID = "sisFile";
    /**
     * Uninstall and install both use the isContainerApp key, so one flag name covers both
     * directions.
     */
    public static final String COMMAND_PARAM_KEY_UNINSTALL_APP_IS_CONTAINER_APP = "isContainerApp";

    public static final String COMMAND_PARAM_KEY_UNLOCK_PASSCODE = "password";
    public static final String COMMAND_PARAM_KEY_UNLOCK_REQUIRES_ENTRY = "requiresEntry";

    public static final String COMMAND_PARAM_KEY_INSTALL_APP_IS_CONTAINER_APP = "isContainerApp";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_FILE_ID = "appIdentifier";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_URL = "url";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_TITLE = "title";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_TYPE = "type";

    /**
     * These are the two allowed values for the type key of an install-from-URL command.
     */
    public static final String COMMAND_PARAM_VALUE_INSTALL_APP_FROM_URL_TYPE_INSTALL = "install";
    public static final String COMMAND_PARAM_VALUE_INSTALL_APP_FROM_URL_TYPE_ACTIVATE = "activate";

    public static final String COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_URL = "url";
    public static final String COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_APP_ID = "appIdentifier";
    public static final String COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_TITLE = "title";
    public static final String COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_ASK_USER = "askUserForInstall";
    public static final String COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_TYPE = "type";

    public static final String COMMAND_PARAM_KEY_TRIGGER_DALVAVIO_APP_APP_ID = "appIdentifier";

    /**
     * The reference identifiers are boxed Long values, matching the Long referenceId parameter of
     * createCommand. For example, createCommand(2000L, 1021L, name) yields the UUID
     * 00000000-0000-07d0-0000-0000000003fd, with the reference id in the upper 64 bits and the
     * command number in the lower.
     */
    public static final Long COMMAND_REFERENCE_ID_SMSEC = 2000L;

    public static final Long COMMAND_REFERENCE_ID_SSE = 2001L;

    public static final Long COMMAND_REFERENCE_ID_SSW = 2002L;

    public static final Long COMMAND_REFERENCE_ID_SMC = 2003L;

    /**
     * The numeric command identifiers run from 1000 to 1026 and become the lower half of each
     * command UUID. A command's name can repeat, but its number is distinct, so it is the number
     * that separates commands.
     */
    public static final long COMMAND_LOCK = 1000L;
    public static final long COMMAND_UNLOCK = 1001L;
    public static final long COMMAND_LOCATE = 1003L;
    public static final long COMMAND_DECOMMISSION = 1004L;
    public static final long COMMAND_WIPE = 1005L;

    public static final long COMMAND_INSTALL_PROFILE = 1006L;
    public static final long COMMAND_UNINSTALL_PROFILE = 1007L;

    public static final long COMMAND_SEND_MSG = 1008L;
    public static final long COMMAND_SYNC = 1009L;

    public static final long COMMAND_INSTALL_APP_FROM_URL = 1010L;
    public static final long COMMAND_INSTALL_APP_FROM_FILE = 1011L;
    public static final long COMMAND_UNINSTALL_APP = 1012L;

    public static final long COMMAND_RESET_APP_PROTECTION_PASSWORD = 1013L;

    /**
     * The numbers 1014 to 1016 and 1022 to 1024 below carry identical command names. The UUID
     * built from the number is what distinguishes a plain container command from a Dalvavio
     * container one.
     */
    public static final long COMMAND_CONTAINER_LOCK = 1014L;
    public static final long COMMAND_CONTAINER_UNLOCK = 1015L;
    public static final long COMMAND_CONTAINER_RESET_PASSWORD = 1016L;
    public static final long COMMAND_CONTAINER_REMOVE_ALL_SETTINGS = 1017L;

    public static final long COMMAND_GCM_UNREGISTER = 1018L;

    public static final long COMMAND_ACTIVATE_DALVAVIO_APP = 1019L;
    public static final long COMMAND_APPLY_APP_CONFIG = 1020L;

    public static final long COMMAND_TRIGGER_SMSEC_SCAN_NOW = 1021L;

    public static final long COMMAND_DALVAVIO_CONTAINER_LOCK = 1022L;
    public static final long COMMAND_DALVAVIO_CONTAINER_UNLOCK = 1023L;
    public static final long COMMAND_DALVAVIO_CONTAINER_RESET_PASSWORD = 1024L;

    /**
     * This identifier has no matching name constant in this class, so a caller must supply the
     * name string itself.
     */
    public static final long COMMAND_REMOVE_APP_CONFIG = 1025L;

    public static final long COMMAND_TRIGGER_DALVAVIO_APP = 1026L;

    /**
     * Zero is the only success value; every other result code is negative.
     */
    public static final long COMMAND_RESULT_CODE_NO_ERROR = 0L;
    public static final long COMMAND_RESULT_CODE_NOT_FOUND = -1L;
    public static final long COMMAND_RESULT_CODE_ERROR_GENERAL = -2L;
    public static final long COMMAND_RESULT_CODE_ERROR_CANCEL = -3L;
    public static final long COMMAND_RESULT_CODE_ERROR_OUT_OF_MEMORY = -4L;
    public static final long COMMAND_RESULT_CODE_ERROR_NOT_SUPPORTED = -5L;
    public static final long COMMAND_RESULT_CODE_ERROR_WRONG_ARGUMENT = -6L;
    public static final long COMMAND_RESULT_CODE_ERROR_ALREADY_EXIST = -11L;
    public static final long COMMAND_RESULT_CODE_ERROR_IN_USE = -14L;
    public static final long COMMAND_RESULT_CODE_ERROR_COMPLETION = -17L;
    public static final long COMMAND_RESULT_CODE_ERROR_NOT_READY = -18L;
    public static final long COMMAND_RESULT_CODE_ERROR_UNKNOWN = -19L;
    public static final long COMMAND_RESULT_CODE_ERROR_CORRUPT = -20L;
    public static final long COMMAND_RESULT_CODE_ERROR_ACCESS_DENIED = -21L;
    public static final long COMMAND_RESULT_CODE_ERROR_LOCKED = -22L;
    public static final long COMMAND_RESULT_CODE_ERROR_WRITE = -23L;
    public static final long COMMAND_RESULT_CODE_ERROR_UNKNOWN_COMMAND = -28L;
    public static final long COMMAND_RESULT_CODE_ERROR_TIMED_OUT = -33L;
    public static final long COMMAND_RESULT_CODE_ERROR_COMMAND_FAILED_MULTIPLE_TIMES = -39L;
    public static final long COMMAND_RESULT_CODE_ERROR_PERMISSION_DENIED = -46L;
    public static final long COMMAND_RESULT_CODE_ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED = -47L;

    // own error codes
    public static final long COMMAND_RESULT_CODE_ERROR_PENDING = -100;
    /**
     * These two codes fall outside the range of device-reported codes above, so a stored result
     * can be traced to the server rather than the device.
     */
    public static final long COMMAND_RESULT_CODE_ERROR_INTERNAL = -500;

    /**
     * This user-cancel code is far below every other code here, and it is distinct from the
     * general cancel code of -3.
     */
    public static final long COMMAND_RESULT_CODE_ERROR_CANCELLED_BY_USER = -30471;

}
