/*
 * Holds the string keys used for restriction settings: two section-type names, then one parameter
 * name per restriction. The restriction keys are grouped loosely by device feature, with a
 * Knox-only key and the app-list keys at the end. Fields declared in an interface are implicitly
 * public, static and final, so the modifiers written here add nothing. Any class can implement the
 * interface to use the names unqualified, or refer to them as RestrictionParameterKeys.NAME.
 */
package com.dalvavio.mobilecontrol.android.profile.keys;

/**
 * Provides the configuration-parameter.xml keys and <param name="" values=""/> keys
 * for fields in the <resriction></resriction> xml section.
 */
public interface RestrictionParameterKeys {
    /**
     * The two section types differ only by the "Knox" suffix, and nothing in this interface ties a
     * parameter key to either section.
     */
    public static final String SECTION_TYPE_RESTRICTIONS = "restrictions";
    public static final String SECTION_TYPE_RESTRICTIONS_KNOX = "restrictionsKnox";

    // restriction fields values
    public static final String PARAM_RESTRICTION_ALLOW_CAMERA = "allowCamera";
    /**
     * Each constant's string value, not its Java name, is the key text. Renaming a constant leaves
     * the key unchanged, while editing the string changes the key itself.
     */
    public static final String PARAM_RESTRICTION_ALLOW_CLIPBOARD = "allowClipboard";
    public static final String PARAM_RESTRICTION_ALLOW_SCREEN_CAPTURE = "allowScreenCapture";
    public static final String PARAM_RESTRICTION_ALLOW_ANDROID_BROWSER = "allowAndroidBrowser";
    public static final String PARAM_RESTRICTION_ALLOW_ANDROID_MARKET = "allowAndroidMarket";
    public static final String PARAM_RESTRICTION_ALLOW_CRASH_REPORT = "allowCrashReport";
    public static final String PARAM_RESTRICTION_ALLOW_FACTORY_RESET = "allowFactoryReset";
    /**
     * The constant name and its value differ here: "SETTINGSCHANGE" against the plural
     * "allowSettingsChanges". The USB storage key below also differs, with USB_STORAGE against
     * "allowUsbMassStorage". Search by value when tracing a key.
     */
    public static final String PARAM_RESTRICTION_ALLOW_SETTINGSCHANGE = "allowSettingsChanges";
    public static final String PARAM_RESTRICTION_ALLOW_NON_MARKET_APPS = "allowNonMarketApps";
    public static final String PARAM_RESTRICTION_ALLOW_BACKUP = "allowBackup";
    public static final String PARAM_RESTRICTION_ALLOW_BLUETOOTH = "allowBluetooth";
    public static final String PARAM_RESTRICTION_ALLOW_BLUETOOTH_TETHERING = "allowBluetoothTethering";
    public static final String PARAM_RESTRICTION_ALLOW_NFC = "allowNfc";
    /**
     * Capitalisation is not uniform across keys. This one uses "Sd", while the SD card move and
     * write keys further down use "SD", and the OTA key is all capitals. Java string comparison is
     * case-sensitive, so the exact spelling matters.
     */
    public static final String PARAM_RESTRICTION_ALLOW_SDCARD = "allowSdCard";
    public static final String PARAM_RESTRICTION_ALLOW_USB_DEBUGGING = "allowUsbDebugging";
    public static final String PARAM_RESTRICTION_ALLOW_USB_STORAGE = "allowUsbMassStorage";
    public static final String PARAM_RESTRICTION_ALLOW_USB_TETHERING = "allowUsbTethering";
    public static final String PARAM_RESTRICTION_ALLOW_WIFI_TETHERING = "allowWifiTethering";
    public static final String PARAM_RESTRICTION_ALLOW_KEYGUARD_SECURE_CAMERA = "allowKeyGuardSecureCamera";
    public static final String PARAM_RESTRICTION_ALLOW_KEYGUARD_WIDGETS = "allowKeyGuardWidgets";
    public static final String PARAM_RESTRICTION_ALLOW_ROAMING_DATA = "allowRoamingData";
    public static final String PARAM_RESTRICTION_ALLOW_ROAMING_SYNC = "allowRoamingSync";
    public static final String PARAM_RESTRICTION_ALLOW_ROAMING_VOICE_CALLS = "allowRoamingVoiceCalls";
    /**
     * This is the only key in this group whose value starts with "set" rather than "allow".
     */
    public static final String PARAM_RESTRICTION_SET_STORAGE_ENCRYPTION = "setStorageEncryption";

    public static final String PARAM_RESTRICTION_ALLOW_VIDEO_RECORDING = "allowVideoRecording";

    public static final String PARAM_RESTRICTION_ALLOW_ACTIVATION_LOCK = "allowActivationLock";
    public static final String PARAM_RESTRICTION_ALLOW_AIRPLANE_MODE = "allowAirplaneMode";
    public static final String PARAM_RESTRICTION_ALLOW_ANDROID_BEAM = "allowAndroidBeam";
    public static final String PARAM_RESTRICTION_ALLOW_AUDIO_RECORDING = "allowAudioRecording";
    public static final String PARAM_RESTRICTION_ALLOW_DEVELOPER_MODE = "allowDeveloperMode";
    public static final String PARAM_RESTRICTION_ALLOW_FAST_ENCRYPTION = "allowFastEncryption";
    public static final String PARAM_RESTRICTION_ALLOW_FIRMWARE_RECOVERY = "allowFirmwareRecovery";
    public static final String PARAM_RESTRICTION_ALLOW_GOOGLE_ACCOUNTS_AUTOSYNC = "allowGoogleAccountsAutoSync";
    public static final String PARAM_RESTRICTION_ALLOW_OTA_UPGRADE = "allowOTAUpgrade";
    public static final String PARAM_RESTRICTION_ALLOW_POWER_OFF = "allowPowerOff";
    public static final String PARAM_RESTRICTION_ALLOW_SBEAM = "allowSBeam";
    public static final String PARAM_RESTRICTION_ALLOW_SDCARD_MOVE = "allowSDCardMove";
    public static final String PARAM_RESTRICTION_ALLOW_SDCARD_WRITE = "allowSDCardWrite";
    public static final String PARAM_RESTRICTION_ALLOW_SVOICE = "allowSVoice";
    public static final String PARAM_RESTRICTION_ALLOW_SHARE_LIST = "allowShareList ";
    public static final String PARAM_RESTRICTION_ALLOW_STATUS_BAR_EXPANSION = "allowStatusBarExpansion";
    public static final String PARAM_RESTRICTION_ALLOW_USER_MOBILE_DATA_LIMIT = "allowUserMobileDataLimit";
    public static final String PARAM_RESTRICTION_ALLOW_VPN = "allowVpn";
    public static final String PARAM_RESTRICTION_ALLOW_WALLPAPER_CHANGE = "allowWallpaperChange";
    public static final String PARAM_RESTRICTION_ALLOW_WIFI = "allowWifi";
    public static final String PARAM_RESTRICTION_ALLOW_WIFI_DIRECT = "allowWifiDirect";
    public static final String PARAM_RESTRICTION_ALLOW_CELLULAR_DATA = "allowCellularData";

    // allow hardware buttons
    public static final String PARAM_RESTRICTION_ALLOW_HOME_KEY = "allowHomeKey";
    /**
     * The heading above covers the home key. The keys from here on are for the microphone, mock
     * location, tethering and USB media playback.
     */
    public static final String PARAM_RESTRICTION_ALLOW_MICROPHONE = "allowMicrophone";
    public static final String PARAM_RESTRICTION_ALLOW_MOCKLOCATION = "allowMockLocation";
    /**
     * This general tethering key is separate from the USB, Wi-Fi and Bluetooth tethering keys
     * above.
     */
    public static final String PARAM_RESTRICTION_ALLOW_TETHERING = "allowTethering";
    public static final String PARAM_RESTRICTION_ALLOW_USB_MEDIA_PLAYER = "allowUsbMediaPlayer";

    // Samsung Knox restrictions
    public static final String PARAM_RESTRICTION_KNOX_ENFORCE_KEYPAD = "enforceKeypad";

    // Special allow types
    public static final String PARAM_RESTRICTION_ALLOW_ADD_EMAIL = "allowAccountAddition";

    // Special restrictions
    public static final String PARAM_RESTRICTION_BLACKLIST = "addAppBlackList";
    /**
     * The blacklist and whitelist keys begin with "add" rather than "allow", unlike the other
     * restriction keys.
     */
    public static final String PARAM_RESTRICTION_WHITELIST = "addAppWhiteList";

}
