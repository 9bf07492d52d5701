/*
 * Constants for device commands: the name of each command, the parameter keys and one parameter
 * value used with them, a numeric id for each command, and numeric result codes. Names are String
 * and ids are long, which matches the commandName and commandId attributes of ResultHandlerMethod.
 * The class only holds values, and its private constructor prevents instances.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

public class StatusCommandConstants {

	private StatusCommandConstants() {
	}
    // commands
    public static final String COMMAND_LOCK_DEVICE_NAME = "LockDevice";
    /**
     * The unlock name is androidSetPassword, which does not follow the wording of its constant, so
     * search by the constant rather than by the text.
     */
    public static final String COMMAND_UNLOCK_DEVICE_NAME = "androidSetPassword";
    public static final String COMMAND_LOCATE_DEVICE_NAME = "Locate";
    public static final String COMMAND_DECOMMISSION_DEVICE_NAME = "Decommission";
    public static final String COMMAND_WIPE_DEVICE_NAME = "HardReset";
    public static final String COMMAND_INSTALL_PROFILE_NAME = "applyConfigProfile";
    public static final String COMMAND_UNINSTALL_PROFILE_NAME = "removeConfigProfile";
    public static final String COMMAND_SEND_MSG_NAME = "ShowMsgBox";
    public static final String COMMAND_SYNC_DEVICE_NAME = "Synchronize";
    /**
     * File comes before URL here, but the ids below run the other way: URL is 1010 and file is
     * 1011.
     */
    public static final String COMMAND_INSTALL_APP_FROM_FILE_NAME = "installPackage";
    public static final String COMMAND_INSTALL_APP_FROM_URL_NAME = "OpenUrl";
    public static final String COMMAND_UNINSTALL_APP_NAME = "removePackage";
    public static final String COMMAND_RESET_APP_PROTECTION_PASSWORD_NAME = "resetAppProtectionPassword";
    public static final String COMMAND_CONTAINER_LOCK_NAME = "containerLock";
    public static final String COMMAND_CONTAINER_UNLOCK_NAME = "containerUnlock";
    public static final String COMMAND_CONTAINER_RESET_PASSWORD_NAME = "containerResetPassword";
    public static final String COMMAND_CONTAINER_REMOVE_ALL_SETTINGS_NAME = "containerRemoveAllSettings";
    public static final String COMMAND_GCM_UNREGISTER_NAME = "gcmUnregister";

    
    // Command parameters
    // Lock
    public static final String COMMAND_PARAM_KEY_LOCK_PHONE_NUMBER = "phone_number";
    public static final String COMMAND_PARAM_KEY_LOCK_MESSAGE = "lock_message";
    
    // uninstalling profile
    public static final String COMMAND_PARAM_KEY_UNINSTALL_PROFILE_UUID = "uuid";

    // sending a message to user
    public static final String COMMAND_PARAM_KEY_SEND_MSG_TITLE = "title";
    /**
     * The title value is the same string as COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_TITLE; the two
     * constants differ only in the command they go with.
     */
    public static final String COMMAND_PARAM_KEY_SEND_MSG_MESSAGE = "text";

    // uninstalling an app
    public static final String COMMAND_PARAM_KEY_UNINSTALL_APP_ID = "sisFile";
    /**
     * Same string as COMMAND_PARAM_KEY_INSTALL_APP_IS_CONTAINER_APP below, so either constant
     * names the same key.
     */
    public static final String COMMAND_PARAM_KEY_UNINSTALL_APP_IS_CONTAINER_APP = "isContainerApp";

    //unlocking device
    public static final String COMMAND_PARAM_KEY_UNLOCK_PASSCODE = "password";
    public static final String COMMAND_PARAM_KEY_UNLOCK_REQUIRES_ENTRY = "requiresEntry";

    // install app from file
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_IS_CONTAINER_APP = "isContainerApp";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_FILE_ID = "appIdentifier";

    // install app from url
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_URL = "url";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_TITLE = "title";
    public static final String COMMAND_PARAM_KEY_INSTALL_APP_FROM_URL_TYPE = "type";
    /**
     * This is a value for the type key, not a key; install is the only such value defined here.
     */
    public static final String COMMAND_PARAM_VALUE_INSTALL_APP_FROM_URL_TYPE_INSTALL = "install";
    
    // command ids
    public static final long COMMAND_LOCK = 1000;
    public static final long COMMAND_UNLOCK = 1001;
    public static final long COMMAND_LOCATE = 1003;
    public static final long COMMAND_DECOMMISSION = 1004;
    public static final long COMMAND_WIPE = 1005;
    public static final long COMMAND_INSTALL_PROFILE = 1006;
    public static final long COMMAND_UNINSTALL_PROFILE = 1007;
    public static final long COMMAND_SEND_MSG = 1008;
    public static final long COMMAND_SYNC = 1009;
    public static final long COMMAND_INSTALL_APP_FROM_URL = 1010;
    public static final long COMMAND_INSTALL_APP_FROM_FILE = 1011;
    public static final long COMMAND_UNINSTALL_APP = 1012;
    public static final long COMMAND_RESET_APP_PROTECTION_PASSWORD = 1013;
    public static final long COMMAND_CONTAINER_LOCK = 1014;
    public static final long COMMAND_CONTAINER_UNLOCK = 1015;
    public static final long COMMAND_CONTAINER_RESET_PASSWORD = 1016;
    public static final long COMMAND_CONTAINER_REMOVE_ALL_SETTINGS = 1017;
    public static final long COMMAND_GCM_UNREGISTER = 1018;
    
    // command result codes
    public static final long COMMAND_RESULT_CODE_NO_ERROR = 0;
    public static final long COMMAND_RESULT_CODE_NOT_FOUND = -1;
    public static final long COMMAND_RESULT_CODE_ERROR_GENERAL = -2;
    public static final long COMMAND_RESULT_CODE_ERROR_CANCEL = -3; //The command execution was cancelled
    public static final long COMMAND_RESULT_CODE_ERROR_OUT_OF_MEMORY = -4;
    public static final long COMMAND_RESULT_CODE_ERROR_NOT_SUPPORTED = -5;
    public static final long COMMAND_RESULT_CODE_ERROR_WRONG_ARGUMENT = -6;
    public static final long COMMAND_RESULT_CODE_ERROR_ALREADY_EXIST = -11;
    public static final long COMMAND_RESULT_CODE_ERROR_IN_USE = -14;
    public static final long COMMAND_RESULT_CODE_ERROR_COMPLETION = -17;
    public static final long COMMAND_RESULT_CODE_ERROR_NOT_READY = -18;
    public static final long COMMAND_RESULT_CODE_ERROR_UNKNOWN = -19;
    public static final long COMMAND_RESULT_CODE_ERROR_CORRUPT = -20;
    public static final long COMMAND_RESULT_CODE_ERROR_ACCESS_DENIED = -21;
    public static final long COMMAND_RESULT_CODE_ERROR_LOCKED = -22;
    public static final long COMMAND_RESULT_CODE_ERROR_WRITE = -23;
    public static final long COMMAND_RESULT_CODE_ERROR_UNKNOWN_COMMAND = -28;
    public static final long COMMAND_RESULT_CODE_ERROR_TIMED_OUT = -33;
    public static final long COMMAND_RESULT_CODE_ERROR_COMMAND_FAILED_MULTIPLE_TIMES = -39;
    public static final long COMMAND_RESULT_CODE_ERROR_PERMISSION_DENIED = -46;
    public static final long COMMAND_RESULT_CODE_ERROR_CONTAINER_COULD_NOT_BE_FOUND_OR_CREATED = -47;
    public static final long COMMAND_RESULT_CODE_ERROR_PENDING = -100;
    
    /**
     * -500 and -30471 lie far outside the -1 to -100 run above.
     */
    public static final long COMMAND_RESULT_CODE_ERROR_INTERNAL = -500;
    public static final long COMMAND_RESULT_CODE_ERROR_CANCELLED_BY_USER = -30471; // User has cancelled the execution
}
