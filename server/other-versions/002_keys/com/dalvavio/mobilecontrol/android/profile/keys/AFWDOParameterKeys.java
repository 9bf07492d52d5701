/*
 * Holds the device-owner section's parameter names as string constants, plus four int codes for
 * the system update policy type. As interface fields they are implicitly public, static and final,
 * so code reads them without an instance. The string values, not the constant names, are the keys
 * themselves, so changing a value changes the key while renaming a constant does not.
 */
package com.dalvavio.mobilecontrol.android.profile.keys;

/**
 * Device Owner Parameter Keys
 */
public interface AFWDOParameterKeys {

    /*
     *   NON restrictions
     */

    String SECTION_TYPE_AFW_DO = "afw_do";

    /**
     * Most keys in this block are disallow flags whose value is the camelCase form of the constant
     * name.
     */
    String AFW_DISALLOW_ADD_USER = "disallowAddUser";
    String AFW_DISALLOW_APPS_CONTROL = "disallowAppsControl";
    String AFW_DISALLOW_CONFIG_BLUETOOTH = "disallowConfigBluetooth";
    String AFW_DISALLOW_CONFIG_CELL_BROADCASTS = "disallowConfigCellBroadcasts";
    String AFW_DISALLOW_CONFIG_CREDENTIALS = "disallowConfigCredentials";
    String AFW_DISALLOW_CONFIG_MOBILE_NETWORKS = "disallowConfigMobileNetworks";
    String AFW_DISALLOW_CONFIG_TETHERING = "disallowConfigTethering";
    String AFW_DISALLOW_CONFIG_VPN = "disallowConfigVpn";
    String AFW_DISALLOW_CONFIG_WIFI = "disallowConfigWifi";
    String AFW_DISALLOW_CROSS_PROFILE_CP = "disallowCrossProfileCP";
    String AFW_DISALLOW_DATA_ROAMING = "disallowDataRoaming";
    String AFW_DISALLOW_DEBUGGING = "disallowDebugging";
    String AFW_DISALLOW_INSTALL_UNKNOWN_SOURCES = "disallowInstallUnknownSources";
    @SuppressWarnings("unused")
    String AFW_DISALLOW_FUN = "disallowFun";
    String AFW_DISALLOW_MODIFY_ACCOUNTS = "disallowModifyAccounts";
    /**
     * The key string is disallowPhysicalMedia, without the word mount, so search by this value
     * rather than by the constant name when tracing it.
     */
    String AFW_DISALLOW_MOUNT_PHYSICAL_MEDIA = "disallowPhysicalMedia";
    String AFW_DISALLOW_NETWORK_RESET = "disallowNetworkReset";
    String AFW_DISALLOW_OUTGOING_BEAM = "disallowOutgoingBeam";
    String AFW_DISALLOW_OUTGOING_CALLS = "disallowOutgoingCalls";
    String AFW_DISALLOW_REMOVE_USER = "disallowRemoveUser";
    String AFW_DISALLOW_SAFE_BOOT = "disallowSafeBoot";
    String AFW_DISALLOW_SET_USER_ICON = "disallowSetUserIcon";
    String AFW_DISALLOW_SET_WALLPAPER = "disallowSetWallpaper";
    String AFW_DISALLOW_SHARE_LOCATION = "disallowShareLocation";
    String AFW_DISALLOW_SMS = "disallowSms";
    String AFW_DISALLOW_UNINSTALL_APPS = "disallowUninstallApps";
    String AFW_DISALLOW_UNMUTE_MICROPHONE = "disallowUnmuteMicrophone";
    String AFW_DISALLOW_USB_FILE_TRANSFER = "disallowUsbFileTransfer";
    /**
     * These two keys start with ensure and set rather than disallow, so a check on the disallow
     * prefix would not match them.
     */
    String AFW_ENSURE_VERIFY_APPS = "ensureVerifyApps";
    String AFW_SET_AUTO_TIME_REQUIRED = "setAutoTimeRequired";
    @SuppressWarnings("unused")
    String AFW_DISALLOW_CAMERA = "disallowCamera";
    String AFW_DISALLOW_FACTORY_RESET = "disallowFactoryReset";
    String AFW_DISALLOW_FINGERPRINT_LOCKSCREEN = "disallowFingerprintLockscreen";
    @SuppressWarnings("unused")
    String AFW_DISALLOW_TRUST_AGENTS_LOCKSCREEN = "disallowTrustAgentsLockscreen";
    String AFW_DISALLOW_UNREDACTED_NOTIFICATIONS = "disallowUnredactedNotifications";
    @SuppressWarnings("unused")
    String AFW_SET_PERMITTED_ACCESSIBILITY_SERVICES = "setPermittedAccessibilityServices";
    /**
     * The same two strings appear under the same constant names in AFWParameterKeys, so a value
     * set under either constant is the same key.
     */
    String AFW_SUPPORT_MESSAGE_SHORT = "supportMessageShort";
    String AFW_SUPPORT_MESSAGE_LONG = "supportMessageLong";
    String AFW_DISALLOW_SCREEN_CAPTURE = "disallowScreenCapture";
    String AFW_SET_STORAGE_ENCRYPTION = "setStorageEncryption";


    /**
     * The policy key goes with the int type codes below and its own start and end keys.
     */
    String AFW_SYSTEM_UPDATE_POLICY = "systemUpdatePolicy";
    /**
     * The four codes run 0 to 3 in order as plain ints rather than an enum, so a new type needs a
     * number not yet used.
     */
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_NONE = 0;
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_AUTOMATIC = 1;
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_WINDOWED = 2;
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_POSTPONE = 3;
    /**
     * Start and end are keys of their own rather than parts of the policy value.
     */
    String AFW_SYSTEM_UPDATE_POLICY_START = "systemUpdatePolicyStart";
    String AFW_SYSTEM_UPDATE_POLICY_END = "systemUpdatePolicyEnd";

}
