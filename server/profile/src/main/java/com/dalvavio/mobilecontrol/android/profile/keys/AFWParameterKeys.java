/*
 * Gathers string keys for the work-profile section: a profile name, cross-profile and Bluetooth
 * contact-sharing switches, and allow flags that mostly mirror disallow keys in
 * AFWDOParameterKeys.
 */
package com.dalvavio.mobilecontrol.android.profile.keys;

/**
 * Parameter Keys for restrictions, allowed policies and AFW
 */
public interface AFWParameterKeys {


    /*
     *   NON restrictions
     */
    String SECTION_TYPE_AFW = "afw";

    String AFW_PROFILE_NAME = "profileName";
    /**
     * These two repeat the exact strings of the matching constants in AFWDOParameterKeys.
     */
    @SuppressWarnings("unused")
    String AFW_SUPPORT_MESSAGE_SHORT = "supportMessageShort";
    @SuppressWarnings("unused")
    String AFW_SUPPORT_MESSAGE_LONG = "supportMessageLong";

    String AFW_SET_CROSS_PROFILE_CALLER_ID_DISABLED = "setCrossProfileCallerIdDisabled";
    String AFW_SET_CROSS_PROFILE_CONTACTS_SEARCH_DISABLED = "setCrossProfileContactsSearchDisabled";
    /**
     * Though its name begins AFG, this key follows the same set-then-Disabled pattern as the two
     * above.
     */
    String AFG_SET_BLUETOOTH_CONTACTS_SHARING_DISABLED = "setBluetoothContactSharingDisabled";

    String AFW_ALLOW_CAMERA = "allowCamera";
    String AFW_ALLOW_SCREEN_CAPTURE = "allowScreenCapture";
    /**
     * The value spells OutGoing with a capital G, and the next one ends in VPN in capitals, so
     * copy these strings exactly.
     */
    String AFW_ALLOW_OUTGOING_BEAM = "allowOutGoingBeam";
    String AFW_ALLOW_CONFIG_VPN = "allowConfigVPN";
    String AFW_ALLOW_CONFIG_CREDENTIALS = "allowConfigCredentials";
    String AFW_ALLOW_APPS_CONTROL = "allowAppsControl";
    /**
     * The value ends in Cp with a lower-case p, unlike disallowCrossProfileCP in
     * AFWDOParameterKeys.
     */
    String AFW_ALLOW_CROS_PROFILE_CP = "allowCrossProfileCp";

    String AFW_ALLOW_FINGERPRINT = "allowFingerprint";
    String AFW_ALLOW_TRUST_AGENTS = "allowTrustAgents";

    String AFW_ALLOW_INSTALL_UNKNOWN_SOURCES = "allowInstallUnknownSources";
    String AFW_ALLOW_SHARE_LOCATION = "allowShareLocation";
    String AFW_ALLOW_WEB_LINKS_TO_PARENT = "allowWebLinkToParent";
    String AFW_ALLOW_DEBUGGING_FEATURES = "allowDebuggingFeatures";

    String AFW_ALLOW_INSTALL_APPS = "allowInstallApps";

    String AFW_ALLOW_MODIFY_ACCOUNTS = "allowModifyAccounts";
    String AFW_ALLOW_UNINSTALL_APPS = "allowUninstallApps";
    String AFW_ALLOW_DISABLE_VERIFY_APPS = "allowDisableVerifyApps";

}
