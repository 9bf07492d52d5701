package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Keys for properties stored in a <code>Device</code> object.
 *
 */
public abstract class DevicePropertyKeys {

    /**
     * All values here are compile-time constants, so Java copies them into every class that uses
     * them. After changing one, recompile those classes as well. Stored properties keep the old
     * string, so changing a value leaves existing data under a key nothing reads. Boolean
     * properties are stored as the strings "1" and "0", not as true or false.
     */
    public static final String GENERAL_VALUE_TRUE = "1";
    public static final String GENERAL_VALUE_FALSE = "0";

    /**
     * The two root states are distinct strings. Compare the whole value, since "maybe rooted" also
     * contains and ends with "rooted".
     */
    public static final String ROOTED_VALUE_YES = "rooted";
    public static final String ROOTED_VALUE_MAYBE = "maybe rooted";

    // DEVICE HW PROPERTIES
    public static final String SERIAL_NUMBER = "serial number"; // Generic serial number (only for display!)
    /**
     * These keys differ from SERIAL_NUMBER only in separator or case. Keys are plain strings
     * matched exactly, so these are three separate properties.
     */
    public static final String SERIAL_NUMBER_ANDROID = "serial_number"; // Android SerialNumber (not IMEI but Baseband?)
    public static final String SERIAL_NUMBER_IOS = "SerialNumber"; // iOS SerialNumber (not IMEI but Baseband?)

    public static final String EXPORTMETHOD = "RCS_MCC";

    // Legacy OMA DM Client Properties
    public static final String OMADM_BOOTSTRAPPED = "OmaDmBootstrapped"; // Boolean: 1 (bootstrapping done) or 0 (not done)
    public static final String OMADM_CLIENT_USERNAME = "OmaDmClientUsername"; // String: name of client credential
    public static final String OMADM_CLIENT_PASSWORD = "OmaDmClientPassword"; // String: client credential
    public static final String OMADM_CLIENT_NONCE = "OmaDmClientNonce"; // String: nonce client sent to server
    public static final String OMADM_SERVER_ID = "OmaDmServerId"; // String: server name
    public static final String OMADM_SERVER_PASSWORD = "OmaDmServerPassword"; // String: server credential
    public static final String OMADM_SERVER_NONCE = "OmaDmServerNonce"; // String: nonce server sent to client

    /**
     * This key is separate from LAST_APP_SYNC_TRIGGER ("Last MDM App Sync Trigger"). The two
     * strings differ only in their first word, so keep them apart when editing either.
     */
    public static final String NEXT_MDM_APP_SYNC_TRIGGER = "Next MDM App Sync Trigger"; // Timestamp to trigger sync
    // MDM
    // App
    // to
    // client

    public static final String ACTIVESYNC_ID_CLIENT_SIDE = "env_activesyncID"; // Stores in Device-Settings - client-side ID (String) of the
    // currently registered ActiveSync account
    public static final String ACTIVESYNC_ID = "ActiveSync ID"; // E-Mail account registered for Exchange interface edge
    /**
     * "env_activesyncID_knox" begins with "env_activesyncID", so a prefix match on
     * ACTIVESYNC_ID_CLIENT_SIDE would also hit this key.
     */
    public static final String ACTIVESYNC_ID_KNOX_CLIENT_SIDE = "env_activesyncID_knox"; // Stores in Device-Settings - client-side ID (String) of
    // the
    // currently registered KNOX ActiveSync account
    public static final String ACTIVESYNC_ID_KNOX = "ActiveSync ID KNOX"; // The KNOX Mailbox account registered for Exchange interface edge
    /**
     * ACTIVESYNC_ID_KNOX, ACTIVESYNC_ID_SSE and ACTIVESYNC_ID_SHORTENED all start with the text of
     * ACTIVESYNC_ID. Match these keys exactly, not by prefix.
     */
    public static final String ACTIVESYNC_ID_SSE = "ActiveSync ID SSE"; // The ActiveSync ID to be used for the knox container (of SSE)
    public static final String ACTIVESYNC_ID_SHORTENED = "ActiveSync ID shortened"; // The ActiveSync ID that is used in communication to clients (EMail or Phone Number)

    public static final String SMSEC_MANAGED = "SMSec managed"; // This device is managed by Dalvavio Mobile Security

    // IOS MDM Push
    public static final String PRIMARY_APP_IDENTIFIER = "primaryAppIdentifier";

    /**
     * These base names are joined to the app prefixes below. For example,
     * SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC gives "sse_app.last_sync". Changing a
     * base name here renames the key under every prefix at once.
     */
    public static final String APP_INFORMATION_LAST_SYNC = "last_sync";
    public static final String APP_INFORMATION_VERSION = "version";
    public static final String APP_INFORMATION_ENROLLED = "enrolled";
    /**
     * The constant name says NEEDED but its text is "activationTriggered". The SMC key built from
     * it is named SMC_APP_INFORMATION_ACTIVATION_TRIGGERED and reads
     * "smc_app.activationTriggered".
     */
    public static final String APP_INFORMATION_ACTIVATION_NEEDED = "activationTriggered";
    public static final String APP_INFORMATION_ACTIVATED = "activated";
    public static final String APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = "lastActivationAttempt";
    public static final String APP_INFORMATION_TRIGGER_NEEDED = "triggerNeeded";
    /**
     * With the SSE and SSW prefixes this becomes "sse_app.dalvavioContainer_decommissionTriggered"
     * and "ssw_app.dalvavioContainer_decommissionTriggered". The unprefixed key is a property of its
     * own.
     */
    public static final String DALVAVIO_CONTAINER_COMMAND_DECOMMISSION = "dalvavioContainer_decommissionTriggered";

    /**
     * The two value constants below repeat this key's text and add "_LOCKED" or "_UNLOCKED".
     * Compare stored values against them exactly.
     */
    public static final String CONTAINER_LOCK_STATE = "dalvavioContainer_lockState";
    public static final String CONTAINER_LOCK_STATE_LOCKED = "dalvavioContainer_lockState_LOCKED";
    public static final String CONTAINER_LOCK_STATE_UNLOCKED = "dalvavioContainer_lockState_UNLOCKED";

    /**
     * This is also the suffix of the SMSEC, SSE and SSW secret keys, e.g.
     * "smsec_app.clientApi_authUserSecret". The unprefixed key is a separate property from those
     * three.
     */
    public static final String CLIENT_API_AUTH_USER_SECRET = "clientApi_authUserSecret"; // SMC generated access token
    public static final String CLIENT_API_AUTH_USER_SECRET_TIMESTAMP = "clientApi_authUserSecretTimestamp";

    // Dynamic properties related to SMC application (beacon for enrollment and and other client-side infos)
    public static final String SMC_APP_INFORMATION_PREFIX = "smc_app.";
    /**
     * Every prefix ends in "." so the prefix and the base name stay visibly apart. All keys of one
     * app start with its prefix, e.g. "ssw_app.", so they can be selected by it.
     */
    public static final String SMSEC_APP_INFORMATION_PREFIX = "smsec_app.";
    public static final String SSE_APP_INFORMATION_PREFIX = "sse_app.";
    public static final String SSW_APP_INFORMATION_PREFIX = "ssw_app.";

    /**
     * Resolves to "smc_app.version".
     */
    public static final String SMC_APP_INFORMATION_VERSION = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION; //
    // Version,e.g.
    // "2.5.0"
    public static final String SMC_APP_INFORMATION_ENROLLED = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED; // "the
    // container
    // is
    // up
    // and
    // running"
    public static final String SMC_APP_INFORMATION_ACTIVATION_TRIGGERED = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_NEEDED;
    public static final String SMC_APP_INFORMATION_ACTIVATED = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED; // "the
    // SMC
    // App
    // activation
    // was
    // successfully
    // triggered
    // AFTER
    // the
    // client
    // registered
    // to
    // SMC"
    public static final String SMC_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT; // last
    // timestamp
    // when
    // the
    // activation
    // was
    // triggered

    public static final String SMSEC_APP_INFORMATION_ENROLLED = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED; //
    // "the
    // container
    // is
    // up
    // and
    // running"
    public static final String SMSEC_APP_INFORMATION_ACTIVATED = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED;
    public static final String SMSEC_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT;
    /**
     * This suffix is a literal, not one of the shared base names above, so only the SMSEC prefix
     * has this key.
     */
    public static final String SMSEC_APP_INFORMATION_LAST_VDL_UDPATE = SMSEC_APP_INFORMATION_PREFIX + "lastVdlUpdate"; // Timestamp
    public static final String SMSEC_APP_INFORMATION_LAST_SYNC = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC; // Last sync
    // time
    public static final String SMSEC_APP_INFORMATION_VERSION = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION; //
    // Version,e.g.
    // "2.7.6"
    public static final String SMSEC_CLIENT_API_AUTH_USER_SECRET = SMSEC_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET; // SMC
    // generated access token
    public static final String SMSEC_CLIENT_API_AUTH_USER_SECRET_TIMESTAMP = SMSEC_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET_TIMESTAMP;

    /**
     * The SSE set has no VERSION key. The SSE and SSW sets carry DECOMMISSION and TRIGGER_NEEDED
     * keys, which the SMSEC set does not.
     */
    public static final String SSE_APP_INFORMATION_ENROLLED = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED; // "the
    // container
    // is
    // up
    // and
    // running"
    public static final String SSE_APP_INFORMATION_ACTIVATED = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED; // "the
    // SMC
    // App
    // activation
    // was
    // successfully
    // triggered
    // AFTER
    // the
    // client
    // registered
    // to
    // SMC"
    public static final String SSE_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT; // last
    // timestamp
    // when
    // the
    // activation
    // was
    // triggered
    public static final String SSE_APP_INFORMATION_LAST_SYNC = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC; // Last sync time
    public static final String SSE_APP_COMMAND_DECOMMISSION = SSE_APP_INFORMATION_PREFIX + DALVAVIO_CONTAINER_COMMAND_DECOMMISSION; //
    // Timestamp
    // for
    // which
    // the
    // decommission
    // has
    // been
    // triggered
    public static final String SSE_APP_INFORMATION_TRIGGER_NEEDED = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_TRIGGER_NEEDED;
    public static final String SSE_CLIENT_API_AUTH_USER_SECRET = SSE_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET; // SMC
    // generated access token
    public static final String SSE_CLIENT_API_AUTH_USER_SECRET_TIMESTAMP = SSE_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET_TIMESTAMP;

    public static final String SSW_APP_INFORMATION_ENROLLED = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED; // "the
    // container
    // is
    // up
    // and
    // running"
    public static final String SSW_APP_INFORMATION_ACTIVATED = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED; // "the
    // ssw
    // app
    // activation
    // was
    // successfully
    // triggered
    // AFTER
    // the
    // client
    // registered
    // to
    // SMC"
    public static final String SSW_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT; // last
    // timestamp
    // when
    // the
    // activation
    // was
    // triggered
    public static final String SSW_APP_INFORMATION_LAST_SYNC = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC; // Last sync time
    public static final String SSW_APP_COMMAND_DECOMMISSION = SSW_APP_INFORMATION_PREFIX + DALVAVIO_CONTAINER_COMMAND_DECOMMISSION; //
    // Timestamp
    // for
    // which
    // the
    // decommission
    // has
    // been
    // triggered
    public static final String SSW_APP_INFORMATION_TRIGGER_NEEDED = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_TRIGGER_NEEDED;
    public static final String SSW_CLIENT_API_AUTH_USER_SECRET = SSW_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET; // SMC
    // generated access token
    public static final String SSW_CLIENT_API_AUTH_USER_SECRET_TIMESTAMP = SSW_APP_INFORMATION_PREFIX + CLIENT_API_AUTH_USER_SECRET_TIMESTAMP;

    // GCM
    public static final String GCM_KEY_REGISTRATION_ID = "GCM Registration ID"; // String (the GCM Token)
    /**
     * GCM registration state lives under its own key, separate from
     * BAIDU_PUSH_REGISTRATION_STATUS. GCM_STATUS_REGISTERED is the upper-case text for the
     * registered state.
     */
    public static final String GCM_KEY_REGISTRATION_STATUS = "GCM Registration Status"; // PushRegistrationStatus
    public static final String GCM_KEY_REREGISTRATION_NEEDED = "GCM Re-registration needed"; // boolean
    public static final String GCM_STATUS_REGISTERED = "REGISTERED";

    // Baidu Push
    public static final String BAIDU_PUSH_CHANNEL_ID = "Baidu Push Channel ID";
    public static final String BAIDU_USER_ID = "Baidu User ID";
    public static final String BAIDU_PUSH_REGISTRATION_STATUS = "Baidu Push Registration Status";

    // Possible values of export method
    public static final String VALUE_EXPORTMETHOD_EMAIL = "EMAIL_HREF";
    public static final String VALUE_EXPORTMETHOD_MANUAL = "MANUAL_HREF";

    public static final String LAST_COMPLIANCE_CHECK = "LastComplianceCheck";

    // DEVICE SW PROPERTIES
    public static final String DATA_ROAMING_ENABLED = "Data roaming enabled";
    /**
     * This is a second spelling of the roaming key and a separate property from
     * DATA_ROAMING_ENABLED. A value written under one is not seen under the other.
     */
    public static final String DATA_ROAMING_ENABLED_2 = "DataRoamingEnabled";
    public static final String ROOTED = "Root status";
    /**
     * The v2 keys are lower-case, underscore spellings of the older keys. Each old/v2 pair names
     * two separate properties, as with the roaming keys above.
     */
    public static final String ROOTEDv2 = "root_status";
    public static final String ANDROID_ADB_ENABLED = "Android Debug Bridge enabled";
    public static final String ANDROID_ADB_ENABLEDv2 = "adb_enabled";
    public static final String NONMARKETALLOWED = "Install non-market apps";
    public static final String NONMARKETALLOWEDv2 = "side_loading_allowed";
    public static final String DEVICE_ENCRYPTION_STATUS = "Device encryption status"; // android
    public static final String PASSCODEPRESENT = "PasscodePresent"; // iOS
    public static final String ANDROID_ENCRYPTION_STATUS = "Device admin encryption status"; // Device admin status
    public static final String ANDROID_ENCRYPTION_STATUS_ACTIVE = "Active"; // Device admin appears to be running on
    // android. (other state this would occur: "Encryption
    // required")
    public static final String ANDROID_ENCRYPTION_STATUS_DEFAULT = "Default Key";

    public static final String ANDROID_UNMANAGED_REASON = "unmanaged_reason"; // History Store key for informing the
    // user why the device should
    // become managed
    public static final String ANDROID_USAGE_ACCESS_ACTIVE = "usageAccessActive"; // Value if smc has usage access
    public static final String ANDROID_USAGE_ACCESS_RELEVANT = "usageAccessRelevant"; // Value if smc needs usage access
    public static final String ANDROID_IGNORE_BATTERY_OPTIMIZATION_ACTIVE = "ignoreBatteryOptimizationActive"; // Value
    // if
    // smc
    // has
    // ignore
    // battery
    // optimization
    // access
    public static final String ANDROID_IGNORE_BATTERY_OPTIMIZATION_RELEVANT = "ignoreBatteryOptimizationRelevant"; // Value
    // if
    // smc
    // needs
    // ignore
    // battery
    // optimization
    // access

    // Android HW Info
    public static final String BUILD_DEVICE = "build_device";
    public static final String BUILD_MODEL = "build_model";
    public static final String BUILD_MANUFACTURER = "build_manufacturer";
    public static final String BUILD_VERSION_RELEASE = "build_version_release";

    public static final String HARDWAREENCRYPTIONCAPS = "HardwareEncryptionCaps";

    /**
     * BLOCK_AND_FILE is its own literal, not a join of the other two values. Match whole values,
     * since it contains both of the others' leading words.
     */
    public static final String VALUE_ENCRYPTION_BLOCK = "Block-level encryption";
    public static final String VALUE_ENCRYPTION_FILE = "File-level encryption";
    public static final String VALUE_ENCRYPTION_BLOCK_AND_FILE = "Block-level and file-level encryption";

    public static final String KEY_LOCATE_ALLOWED = "locateAllowed"; // Boolean value if locate is allowed (last known
    // location available)
    public static final String KEY_LOCATION = "location"; // last known location - String in the format "(latitude),
    // (longitude)"
    public static final String KEY_LOCATION_AGE = "locationAge"; // time from the location to the locate info inside the
    // device property table in seconds
    public static final String KEY_LOCATION_SYNC_DATE = "locationSyncDate"; // time in ms when the device sent the
    // location data to the server

    public static final String PHONE_NUMBER = "phone_number";

    // commands and other temporary values, nonpersistent
    public static final String SME_RESET = "SME reset";
    public static final String SME_MCM_USERNAME = "SME MCM user name";
    public static final String SME_MCM_PASSWORD = "SME MCM password";

    public static final String MAC_ADDRESS = "MAC address"; // Health Statement status keys use individual keys
    // depending on actual OS/devicetype
    public static final String WIFI_MAC_ADDRESS = "Wi-Fi MAC address"; // Health Statement status keys use individual
    // keys depending on actual OS/devicetype
    public static final String LAN_MAC_ADDRESS = "LAN MAC address"; // Health Statement status keys use individual keys
    // depending on actual OS/devicetype

    public static final String MAC_ADRESS_PROPERTY_VALUE_PREFIX = "mac:";

    /**
     * IPv4 and IPv6 use separate keys, so a device can hold one address of each kind at the same
     * time.
     */
    public static final String IPV4_ADDRESS = "IPv4 address"; // last known received ip address - String in the
    // format "(ip)"
    public static final String IPV6_ADDRESS = "IPv6 address"; // last known received ip address - String in the
    // format "(ip)"

    public static final String SCEP_SMC_APP_CHALLENGE = "SCEP SMC App challenge"; // scep - one time password
    public static final String SCEP_IOS_MDM_CHALLENGE = "SCEP iOS MDM challenge"; // scep - one time password

    public static final String CLIENT_SMC_APP_CERTIFICATE = "Client SMC App certificate"; // the certificate for client
    public static final String CLIENT_IOS_MDM_CERTIFICATE = "Client iOS MDM certificate"; // this device's scep
    // certificate
    public static final String CLIENT_WP_MDM_CERTIFICATE = "Client WP MDM certificate"; // this device's scep
    // certificate

    public static final String IOS_MDM_UNLOCK_TOKEN = "iOS MDM unlock token"; // unlockToken asked by device
    public static final String IOS_MDM_PUSH_SERVER_TOKEN = "Apple push server token"; // token to validate push

    /**
     * This key is separate from IOS_MDM_PUSH_SERVER_TOKEN, so the app's push token and the MDM
     * push token are stored apart.
     */
    public static final String IOS_APP_APNS_TOKEN = "APNS Device Token"; // token to validate push
    public static final String IOS_MDM_MAGIC_VALUE = "iOS MDM Magic Value"; // value sent to push to device

    public static final String IOS_MDM_PROFILE_IDENTIFIER = "iOS MDM profile identifier";
    public static final String IOS_MDM_ACTIVATION_LOCK_BYPASS_CODE = "ActivationLockBypassCode";

    public static final String IOS_MDM_PRODUCT_NAME = "ProductName";

    public static final String IOS_MDM_IS_ACTIVATION_LOCK_ALLOWED_FOR_SUPERVISED_DEVICE = "IsActivationLockAllowedForSupervisedDevice";
    public static final String IOS_MDM_IS_ACTIVATION_LOCK_ENABLED = "IsActivationLockEnabled";
    public static final String IOS_MDM_MIGRATE_SSW = "IosMdmMigrateSsw";

    public static final String IOS_MDM_DEVICE_NAME_SYNCED = "iOS MDM device name synced";

    public static final String STORAGE_CARD_STATUS = "Storage card status"; // see next three keys
    /**
     * These are the values for STORAGE_CARD_STATUS. They are lower case and compared as exact
     * text.
     */
    public static final String VALUE_STORAGE_CARD_STATUS_UNAVAILABLE = "unavailable";
    public static final String VALUE_STORAGE_CARD_STATUS_ENABLED = "enabled";
    public static final String VALUE_STORAGE_CARD_STATUS_DISABLED = "disabled";

    // Windows Phone
    public static final String WINPHONE_DEVICE_LANGUAGE = "Device language";
    public static final String WINPHONE_DEVICE_MODEL_NUMBER = "Model number";
    public static final String WINPHONE_OEM = "OEM";
    /**
     * This has the same text as MAC_ADDRESS, so both constants address one property. A write
     * through either constant overwrites the other's value.
     */
    public static final String WINPHONE_MAC_ADDRESS = "MAC address";
    public static final String WINPHONE_MOBILE_OPERATOR_NAME = "Mobile operator name";
    public static final String WINPHONE_USER_SPECIFIED_DEVICENAME = "User specified device name";
    public static final String WINPHONE_AET_VALID_TO = "WP AET Expiry";
    public static final String WINPHONE_VERSION = "WinPhoneVersion";
    public static final String WINPHONE_PUSH_PFN = "Push PFN";
    public static final String WINPHONE_PUSH_PFN_UPDATE_DATE = "Push PFN update date";
    public static final String WINPHONE_PUSH_CHANNEL_URI = "Push channel URI";
    public static final String WINPHONE_PUSH_STATUS = "Push status";
    public static final String WINPHONE_PASSCODE_RESET_TO = "Passcode reset to";
    public static final String WINPHONE_PASSCODE_RESET_DATE = "Passcode reset at";
    public static final String WINPHONE_APP_PUSH_CHANNEL_URI = "App Push channel URI";
    public static final String WINPHONE_INSTALL_PASSCODE_SEQUENCE_COMMAND_ID = "Install passcode sequence command id";
    public static final String WINPHONE_REMOVE_PASSCODE_SEQUENCE_COMMAND_ID = "Remove passcode sequence command id";

    public static final String WINPHONE_UNIQUE_DEVICE_ID = "Unique device id";

    // Windows Desktop
    public static final String WINDESKTOP_VERSION = "WinDesktopVersion";

    // Windows IoT
    public static final String WINIOT_VERSION = "WinIotVersion";

    public static final String PROPERTY_MPNS_DEVICE_URI = "MPNS Device URI";

    public static final String UDID = "UDID";

    public static final String LAST_SYNC_TRIGGER = "Last Sync Trigger"; // last time when the last sync has been
    // triggered (so that EXCHange push does not flood the
    // device
    // server side only, not exposed to client

    public static final String LAST_APP_SYNC_TRIGGER = "Last MDM App Sync Trigger"; // last time when the last sync has
    // been triggered
    // So that the client can ignore multiple sync
    // requests
    // The sync trigger intent is currently sent via
    // 1) Normal push
    // 2) iOS MDM push
    // Not implemented yet:
    // 3) Network Operator push (First sync packet send from Dalvavio)
    // 4) NFC push
    // 5) Windows Phone push
    public static final String REPORTED_PHONENUMBER = "Reported phonenumber"; // the current phone number reported by
    // the client
    public static final String REPORTED_ACTIVE_SYNC_ID = "ActiveSync ID reported"; // Since for Windows Phone devices
    // the ID used for mbxsynch can not be read, we add this custom
    // property to the device-property by interface partner Dalvavio
    // (currently
    // backend status) and sync it to the Windows Phone devices.
    public static final String IS_SUPERVISED = "IsSupervised"; // whether this device is an iOS device under
    // supervision

    public static final String SIGNIFICANT_LOCATION_CHANGES_AVAILABLE = "significantLocationChangesAvailable"; // ios
    // only,
    // the
    // SLC
    // are
    // available
    // (will
    // be
    // reported
    // by
    // the
    // client).

    public static final String LEGACY_IOS_MDM_ENROLLED = "legacyIosMdmEnrolled";
    public static final String LEGACY_WP_MDM_ENROLLED = "legacyWinPhoneMdmEnrolled";

    // IMEI / MEID
    public static final String IMEI = "IMEI";
    public static final String MEID = "MEID";
    /**
     * This is a third key, separate from IMEI and MEID. The "/" is part of the key text.
     */
    public static final String IMEI_MEID = "IMEI/MEID";

    public static final String IOS_OS_CRITICAL_UPDATE_AVAILABLE = "criticalUpdateAvailable";
    public static final String IOS_OS_UPDATE_AVAILABLE = "updateAvailable";
    public static final String IOS_OS_UPDATE_LIST_REFRESH_FAILED = "osUpdateListRefreshFailed";
    public static final String IOS_AVAILABLE_OS_UPDATE_LIST = "availableOsUpdateList";

    //KNOX Properties
    public static final String KNOX_AVAILABLE = "knox_available";
    public static final String KNOX_VERSION = "knox_version";
    public static final String KNOX_LICENSE_STATE = "knox_license_state";
    public static final String KNOX_CONTAINER_STATE = "knox_container_state";
    public static final String KNOX_PREMIUM_LICENSE_KEY_CHECKSUM = "knox_premium_license_key_checksum";

    /**
     * These are the values for KNOX_CONTAINER_STATE. All three start with "CONTAINER_" and are
     * upper case.
     */
    public static final String KNOX_CONTAINER_STATE_ACTIVE = "CONTAINER_ACTIVE";
    public static final String KNOX_CONTAINER_STATE_INACTIVE = "CONTAINER_INACTIVE";
    public static final String KNOX_CONTAINER_STATE_LOCKED = "CONTAINER_LOCKED";

    // Safe properties
    public static final String SAFE_SUPPORTED = "safe_supported";
    public static final String SAFE_AVAILABLE = "safe_available";
    public static final String SAFE_VERSION = "safe_version";

    // LG Gate properties
    public static final String LG_GATE_VERSION = "lg_mdm_version";

    // Sony API properties
    public static final String SONY_API_VERSION = "sony_mdm_version";

    public final static String IOS_AUTO_ENROLLED_DEVICE = "iOS auto enrolled device"; // boolean flag which on iOS
    // means: provide batch of client certs for all admins
    public final static String IOS_AUTO_ENROLLED_DEVICE_NEEDS_SMC_APP = "iOS auto enrolled device needs smc app"; // boolean
    // flag
    // iOS
    // DEP
    // only: if present and SMC Enterprise App is reassigned, mark "hard MDM check" flag

    public final static String APP_DOWNLOAD_SECURITY_TOKEN = "appDownloadSecurtiyToken"; // parameter processed during
    // tunnelling data to
    // Dalvavio app download
    // URL for WLAN/Cellular
    // connection to apple
    // servers.

    // MDM Heartbeat related
    public static final String MODEL_MAPPER_MODEL = "ModelMapperModel";
    public static final String MODEL_MAPPER_MANUFACTURER = "ModelMapperManufacturer";

    public static final String DEP_ENROLLMENT = "AppleDepEnrollment";
    public static final String DEP_ENROLLMENT_INSTALL_SMC_CLIENT = "AppleDepEnrollmentInstallSmcClient";
    public static final String DEP_ENROLLMENT_INSTALL_TASK_BUNDLE_ID = "AppleDepEnrollmentInstallTaskBundleId";

    public static final String OS_EDITION = "OS Edition";

    public static final String DEFENDER_ENABLED = "Defender enabled";
    public static final String DEFENDER_SIGNATURE_OUT_OF_DATE = "Defender signature out of date";
    public static final String DEFENDER_COMPUTER_STATE = "Defender computer state";
    public static final String DEFENDER_NIS_ENABLED = "Defender network protection running";
    public static final String DEFENDER_RTP_ENABLED = "Defender real-time protection running";

    /**
     * These are the values for DEFENDER_COMPUTER_STATE. Every value except CLEAN starts with
     * "Pending ".
     */
    public static final String VALUE_DEFENDER_COMPUTER_STATE_CLEAN = "Clean";
    public static final String VALUE_DEFENDER_COMPUTER_STATE_PENDING_FULL_SCAN = "Pending full scan";
    public static final String VALUE_DEFENDER_COMPUTER_STATE_PENDING_REBOOT = "Pending reboot";
    public static final String VALUE_DEFENDER_COMPUTER_STATE_PENDING_MANUAL_STEPS = "Pending manual steps";
    public static final String VALUE_DEFENDER_COMPUTER_STATE_PENDING_OFFLINE_SCAN = "Pending offline scan";
    public static final String VALUE_DEFENDER_COMPUTER_STATE_PENDING_CRITICAL_FAILURE = "Pending critical failure";

    /**
     * Cloud keys share the "cloud." prefix. CLOUD_ENROLLMENT_DATE is "enrollmentDate" without it,
     * so it is not among keys starting with "cloud.".
     */
    public static final String CLOUD_ENDPOINT_ID = "cloud.endpoint.id";
    public static final String CLOUD_DEVICE_ID = "cloud.device.id";
    public static final String CLOUD_ENDPOINT_REGISTEREDAT = "cloud.endpoint.registeredAt";
    public static final String CLOUD_BETA_FLAG = "cloud.beta.flag";
    public static final String CLOUD_ENROLLMENT_DATE = "enrollmentDate";

    public static final String ANDROID_FOR_WORK_ANDROID_ID = "afw_android_id";               // Android For Work: we store a hashed representation of the local android id
    public static final String ANDROID_FOR_WORK_PLAY_SERVICES_ENABLED = "afw_playservices_enabled";   // Android For Work: we store a flag whether Play services are available

    public static final String ANDROID_IOT_PREFIX = "iot_";               // Prefix for android iot properties
    /**
     * Resolves to "iot_ethernet_mac". Changing ANDROID_IOT_PREFIX renames this key too.
     */
    public static final String ANDROID_IOT_LAN_MAC = ANDROID_IOT_PREFIX + "ethernet_mac";  // Ethernet mac address of iot devices

    //Keys used to store values to the device specified by the mdm server
    public static final String IOS_SMC_DEVICE_MODEL_IDENTIFIER = "Model";
    public static final String IOS_SMC_OS_VERSION = "OSVersion";

    public static final String ANDROID_ID = "Android_Id";
}
