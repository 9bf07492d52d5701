/*
 * Holds the string names of the "afw_do" parameter section, plus the integer codes that the system
 * update policy parameter can take. Code that implements or references the interface reads these
 * constants directly, with no methods or state involved.
 */
package com.dalvavio.mobilecontrol.android.profile.keys;

/**
 * Interface fields are implicitly public static final, so these strings and ints are compile-time
 * constants that are inlined into the classes using them; changing a value here only takes effect
 * in those classes once they are recompiled.
 */
public interface AFWDOParameterKeys {

    /**
     * The section type is the only snake_case string; every parameter key below is a camelCase
     * string.
     */
    String SECTION_TYPE_AFW_DO = "afw_do";

    /**
     * Keys starting with set or ensure name settings to apply, while the disallow keys name
     * restrictions.
     */
    String AFW_SET_AUTO_TIME_REQUIRED = "setAutoTimeRequired";
    String AFW_SET_PERMITTED_ACCESSIBILITY_SERVICES = "setPermittedAccessibilityServices";
    String AFW_ENSURE_VERIFY_APPS = "ensureVerifyApps";

    String AFW_DISALLOW_SMS = "disallowSms";

    String AFW_DISALLOW_OUTGOING_CALLS = "disallowOutgoingCalls";
    String AFW_DISALLOW_INSTALL_UNKNOWN_SOURCES = "disallowInstallUnknownSources";
    String AFW_DISALLOW_MODIFY_ACCOUNTS = "disallowModifyAccounts";
    String AFW_DISALLOW_UNINSTALL_APPS = "disallowUninstallApps";
    String AFW_DISALLOW_APPS_CONTROL = "disallowAppsControl";
    /**
     * The string value drops the word mount, so a lookup by "disallowMountPhysicalMedia" would not
     * match this key.
     */
    String AFW_DISALLOW_MOUNT_PHYSICAL_MEDIA = "disallowPhysicalMedia";
    String AFW_DISALLOW_SHARE_LOCATION = "disallowShareLocation";
    String AFW_DISALLOW_USB_FILE_TRANSFER = "disallowUsbFileTransfer";
    String AFW_DISALLOW_UNMUTE_MICROPHONE = "disallowUnmuteMicrophone";
    String AFW_DISALLOW_FUN = "disallowFun";
    String AFW_DISALLOW_SAFE_BOOT = "disallowSafeBoot";
    String AFW_DISALLOW_DATA_ROAMING = "disallowDataRoaming";
    String AFW_DISALLOW_CONFIG_VPN = "disallowConfigVpn";
    String AFW_DISALLOW_CONFIG_TETHERING = "disallowConfigTethering";
    String AFW_DISALLOW_CONFIG_CREDENTIALS = "disallowConfigCredentials";
    String AFW_DISALLOW_DEBUGGING = "disallowDebugging";
    String AFW_DISALLOW_CONFIG_BLUETOOTH = "disallowConfigBluetooth";
    String AFW_DISALLOW_USB_MASS_STORAGE = "disallowUsbMassStorage";
    String AFW_DISALLOW_CONFIG_CELL_BROADCASTS = "disallowConfigCellBroadcasts";
    String AFW_DISALLOW_CONFIG_MOBILE_NETWORKS = "disallowConfigMobileNetworks";
    String AFW_DISALLOW_CONFIG_WIFI = "disallowConfigWifi";
    String AFW_DISALLOW_SET_USER_ICON = "disallowSetUserIcon";
    String AFW_DISALLOW_SET_WALLPAPER = "disallowSetWallpaper";
    String AFW_DISALLOW_FACTORY_RESET = "disallowFactoryReset";
    String AFW_DISALLOW_OUTGOING_BEAM = "disallowOutgoingBeam";
    String AFW_DISALLOW_NETWORK_RESET = "disallowNetworkReset";
    String AFW_DISALLOW_CAMERA = "disallowCamera";
    String AFW_SUPPORT_MESSAGE_SHORT = "supportMessageShort";
    String AFW_SUPPORT_MESSAGE_LONG = "supportMessageLong";
    String AFW_DISALLOW_SCREEN_CAPTURE = "disallowScreenCapture";
    String AFW_SET_STORAGE_ENCRYPTION = "setStorageEncryption";

    String AFW_SYSTEM_UPDATE_POLICY = "systemUpdatePolicy";
    // Values of AFW_SYSTEM_UPDATE_POLICY
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_NONE = 0;
    /**
     * These codes are ints, unlike the string keys around them, and the four values 0 to 3 are
     * distinct.
     */
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_AUTOMATIC = 1;
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_WINDOWED = 2;
    int AFW_SYSTEM_UPDATE_POLICY_TYPE_POSTPONE = 3;

    // Start and end of the update window for AFW_SYSTEM_UPDATE_POLICY_TYPE_WINDOWED
    String AFW_SYSTEM_UPDATE_POLICY_START = "systemUpdatePolicyStart";
    String AFW_SYSTEM_UPDATE_POLICY_END = "systemUpdatePolicyEnd";

    String AFW_DISALLOW_FINGERPRINT_LOCKSCREEN = "disallowFingerprintLockscreen";
    String AFW_DISALLOW_TRUST_AGENTS_LOCKSCREEN = "disallowTrustAgentsLockscreen";

    String AFW_DISALLOW_UNREDACTED_NOTIFICATIONS = "disallowUnredactedNotifications";

    String AFW_MUTE_DEVICE = "muteDevice";

    /**
     * Deprecated keys stay defined, and any reference to them draws a compiler deprecation
     * warning.
     */
    @Deprecated
    String AFW_DISALLOW_ADD_USER = "disallowAddUser";
    @Deprecated
    String AFW_DISALLOW_REMOVE_USER = "disallowRemoveUser";
    @Deprecated
    String AFW_DISALLOW_CROSS_PROFILE_CP = "disallowCrossProfileCP";

    String AFW_ENABLE_SYSTEM_APPS = "enableSystemApps";

    /**
     * This key names an allowance, whereas the disallow keys name restrictions.
     */
    String AFW_ALLOW_MANAGING_GOOGLE_ACCOUNTS = "allowManagingGoogleAccounts";
}
