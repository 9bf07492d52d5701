/*
 * Holds string constants, most of them device property keys and some of them the text values those
 * keys take, such as "1" and "0" or container state names. Every field is a public static final
 * String set from a literal or from a join of other constants. That makes each one a compile-time
 * constant that the Java compiler copies into every class that reads it, so after a value changes
 * those classes must be recompiled to see it. Derived keys join a per-app prefix ending in a dot
 * to a shared suffix. Any comparison against these strings is on exact text, so spacing and case
 * count.
 */
package com.dalvavio.mobilecontrol.server.device;

/**
 * Declared abstract and with no constructor of its own, so it is not instantiated; the constants
 * are read statically, e.g. DevicePropertyKeys.UDID.
 */
public abstract class DevicePropertyKeys {

    /**
     * Boolean-like flags are the text "1" and "0", not "true" and "false", so comparing against
     * String.valueOf(true) never matches either value.
     */
    public final static String GENERAL_VALUE_TRUE = "1";
    public final static String GENERAL_VALUE_FALSE = "0";

    /**
     * A dotted package-style identifier rather than a property key.
     */
    public final static String SMCCLIENT_ANDROID_PACKAGENAME = "com.dalvavio.mobilecontrol.client.android";

    /**
     * Three text states rather than a flag. Every value contains the word "rooted", so "not
     * rooted".contains("rooted") is true; tell them apart with equals, not with a substring test.
     */
    public static final String ROOTED_VALUE_YES = "rooted";
    public static final String ROOTED_VALUE_NO = "not rooted";
    public static final String ROOTED_VALUE_MAYBE = "maybe rooted";

    /**
     * Three distinct serial number keys that differ only in spacing and case ("serial number",
     * "serial_number", "SerialNumber"), so an exact match on one never hits the others.
     */
    public static final String SERIAL_NUMBER = "serial number";
    public static final String SERIAL_NUMBER_ANDROID = "serial_number";
    public static final String SERIAL_NUMBER_IOS = "SerialNumber";
    public static final String EXPORTMETHOD = "RCS_MCC";

    public static final String OMADM_BOOTSTRAPPED = "OmaDmBootstrapped";

    /**
     * The client and server sets each have three keys of the same form. They differ only in
     * username versus server id; both sides have a password key and a nonce key.
     */
    public final static String OMADM_CLIENT_USERNAME = "OmaDmClientUsername";
    public final static String OMADM_CLIENT_PASSWORD = "OmaDmClientPassword";
    public final static String OMADM_CLIENT_NONCE    = "OmaDmClientNonce";

    public final static String OMADM_SERVER_ID       = "OmaDmServerId";
    public final static String OMADM_SERVER_PASSWORD = "OmaDmServerPassword";
    public final static String OMADM_SERVER_NONCE    = "OmaDmServerNonce";

    public final static String SUPPORTS_ENCRYPTED_COMMAND_SMS    = "SupportsEncryptedCommandSms";

    /**
     * Its text differs from LAST_APP_SYNC_TRIGGER only in the first word, "Next" versus "Last".
     */
    public final static String NEXT_MDM_APP_SYNC_TRIGGER = "Next MDM App Sync Trigger";

    /* ActiveSync ids, as reported by the client and as stored on the server */
    public final static String ACTIVESYNC_ID_CLIENT_SIDE = "env_activesyncID";
    /**
     * "ActiveSync ID" is a leading substring of both "ActiveSync ID KNOX" and "ActiveSync ID SSE",
     * so a startsWith test on this key also matches those two; likewise "env_activesyncID" is a
     * leading substring of "env_activesyncID_knox".
     */
    public final static String ACTIVESYNC_ID = "ActiveSync ID";

    public final static String ACTIVESYNC_ID_KNOX_CLIENT_SIDE = "env_activesyncID_knox";
    public final static String ACTIVESYNC_ID_KNOX = "ActiveSync ID KNOX";

    /**
     * Unlike ACTIVESYNC_ID and ACTIVESYNC_ID_KNOX, this key has no _CLIENT_SIDE counterpart in
     * this class.
     */
    public final static String ACTIVESYNC_ID_SSE = "ActiveSync ID SSE";

    /**
     * Traffic and network access each have an allowed key and a separate auto-permission key, so
     * the two settings sit under independent keys.
     */
    public final static String EAS_TRAFFIC_ALLOWED = "ActiveSync traffic allowed";
    public final static String EAS_TRAFFIC_AUTO_PERMISSION = "ActiveSync traffic auto permission";
    public final static String NETWORK_ACCESS_ALLOWED = "Network access allowed";
    public final static String NETWORK_ACCESS_AUTO_PERMISSION = "Network access auto permission";

    public final static String SMSEC_MANAGED = "SMSec managed";

    /**
     * Shared suffixes joined to the per-app prefixes below; for example SSW_APP_INFORMATION_PREFIX
     * plus "last_sync" gives "ssw_app.last_sync".
     */
    public final static String APP_INFORMATION_LAST_SYNC = "last_sync";
    public final static String APP_INFORMATION_VERSION = "version";
    public final static String APP_INFORMATION_ENROLLED = "enrolled";
    public final static String APP_INFORMATION_ACTIVATED = "activated";

    /**
     * Unlike the suffixes above it, this one is camel case, giving keys such as
     * "sse_app.lastActivationAttempt".
     */
    public final static String APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = "lastActivationAttempt";

    /**
     * Used on its own and also as the tail of the per-app decommission keys further down.
     */
    public final static String DALVAVIO_CONTAINER_COMMAND_DECOMMISSION = "dalvavioContainer_decommissionTriggered";

    public final static String DALVAVIO_CONTAINER_LOCK_STATE ="dalvavioContainer_lockState";
    /**
     * The lock values repeat the key name as their prefix, e.g.
     * "dalvavioContainer_lockState_LOCKED".
     */
    public final static String DALVAVIO_CONTAINER_LOCK_STATE_LOCKED = "dalvavioContainer_lockState_LOCKED";
    public final static String DALVAVIO_CONTAINER_LOCK_STATE_UNLOCKED = "dalvavioContainer_lockState_UNLOCKED";

    /**
     * Each prefix ends with the dot that separates it from the suffix; without the dot the join
     * would give keys such as "smc_appversion".
     */
    public final static String SMC_APP_INFORMATION_PREFIX = "smc_app.";

    public final static String SMSEC_APP_INFORMATION_PREFIX = "smsec_app.";
    public final static String SSE_APP_INFORMATION_PREFIX = "sse_app.";
    public final static String SSW_APP_INFORMATION_PREFIX = "ssw_app.";

    /* App information keys, prefixed per app */
    public final static String SMC_APP_INFORMATION_VERSION = SMC_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION;

    /**
     * Only the version key is built from the smc_app prefix in this class. The smsec_app, sse_app
     * and ssw_app prefixes also get enrolled, activated, last activation attempt and last sync
     * keys.
     */
    public final static String SMSEC_APP_INFORMATION_VERSION = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION;
    public final static String SMSEC_APP_INFORMATION_ENROLLED = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED;
    public final static String SMSEC_APP_INFORMATION_ACTIVATED = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED;
    public final static String SMSEC_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT;

    /**
     * This suffix is a literal here rather than a shared APP_INFORMATION constant, giving
     * "smsec_app.lastVdlUpdate"; no other prefix gets it in this class.
     */
    public final static String SMSEC_APP_INFORMATION_LAST_VDL_UDPATE = SMSEC_APP_INFORMATION_PREFIX + "lastVdlUpdate";

    public final static String SMSEC_APP_INFORMATION_LAST_SYNC = SMSEC_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC;

    /**
     * Example: SSE_APP_INFORMATION_ENROLLED is "sse_app." + "enrolled", which gives
     * "sse_app.enrolled".
     */
    public final static String SSE_APP_INFORMATION_VERSION = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION;
    public final static String SSE_APP_INFORMATION_ENROLLED = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED;
    public final static String SSE_APP_INFORMATION_ACTIVATED = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED;
    public final static String SSE_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT;
    public final static String SSE_APP_INFORMATION_LAST_SYNC = SSE_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC;

    /**
     * The SSE prefix is joined to the whole container decommission key, giving
     * "sse_app.dalvavioContainer_decommissionTriggered". That is a different key from the bare
     * DALVAVIO_CONTAINER_COMMAND_DECOMMISSION.
     */
    public final static String SSE_APP_COMMAND_DECOMMISSION = SSE_APP_INFORMATION_PREFIX + DALVAVIO_CONTAINER_COMMAND_DECOMMISSION;

    /**
     * Uses the same five suffixes as the sse_app group, so the two groups differ only in their
     * prefix.
     */
    public final static String SSW_APP_INFORMATION_VERSION = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_VERSION;
    public final static String SSW_APP_INFORMATION_ENROLLED = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ENROLLED;
    public final static String SSW_APP_INFORMATION_ACTIVATED = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATED;
    public final static String SSW_APP_INFORMATION_ACTIVATION_LAST_ATTEMPT = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_ACTIVATION_LAST_ATTEMPT;
    public final static String SSW_APP_INFORMATION_LAST_SYNC = SSW_APP_INFORMATION_PREFIX + APP_INFORMATION_LAST_SYNC;

    /**
     * Same pattern for SSW: "ssw_app.dalvavioContainer_decommissionTriggered".
     */
    public final static String SSW_APP_COMMAND_DECOMMISSION = SSW_APP_INFORMATION_PREFIX + DALVAVIO_CONTAINER_COMMAND_DECOMMISSION;

    /* Android Related Properties */

    /* GCM related properties */
    public final static String GCM_KEY_REGISTRATION_ID = "GCM Registration ID";
    public final static String GCM_KEY_REGISTRATION_STATUS = "GCM Registration Status";
    public final static String GCM_KEY_REREGISTRATION_NEEDED = "GCM Re-registration needed";

    /**
     * Upper-case status tokens; any other status text matches neither constant.
     */
    public final static String GCM_STATUS_REGISTERED = "REGISTERED";
    public final static String GCM_STATUS_INVALIDATED = "INVALIDATED";

    /* Baidu related properties */
    public final static String BAIDU_PUSH_CHANNEL_ID = "Baidu Push Channel ID";
    public final static String BAIDU_USER_ID = "Baidu User ID";
    public final static String BAIDU_PUSH_REGISTRATION_STATUS = "Baidu Push Registration Status";

    public final static String VALUE_EXPORTMETHOD_EMAIL = "EMAIL_HREF";
    public final static String VALUE_EXPORTMETHOD_MANUAL = "MANUAL_HREF";

    public static final String SKIP_COMPLIANCE_CHECK = "SkipComplianceCheck";
    public static final String LAST_COMPLIANCE_CHECK = "LastComplianceCheck";
    /**
     * A key of its own, separate from SMC_APP_INFORMATION_VERSION ("smc_app.version"); the two are
     * not aliases of each other.
     */
    public static final String MDM_APP_VERSION = "MDM App Version";
    public static final String DATA_ROAMING_ENABLED = "Data roaming enabled";

    /**
     * A second, camel-case data roaming key beside "Data roaming enabled". The same two-key
     * pattern repeats for root status, the debug bridge and non-market installs, where the v2 keys
     * use lower-case underscored text such as "root_status".
     */
    public static final String DATA_ROAMING_ENABLED_2 = "DataRoamingEnabled";
    public static final String ROOTED = "Root status";
    public static final String ROOTEDv2 = "root_status";
    public static final String ANDROID_ADB_ENABLED = "Android Debug Bridge enabled";
    public static final String ANDROID_ADB_ENABLEDv2 = "adb_enabled";
    public static final String NONMARKETALLOWED = "Install non-market apps";
    public static final String NONMARKETALLOWEDv2 = "side_loading_allowed";

    /**
     * Its text differs from ANDROID_ENCRYPTION_STATUS ("Device admin encryption status"), so the
     * two are separate keys.
     */
    public static final String DEVICE_ENCRYPTION_STATUS = "Device encryption status";
    /*
     * PasscodePresent represents the Passcode / Password status of the device
     */
    public final static String PASSCODEPRESENT = "PasscodePresent";

    /* Android specific properties */
    public static final String ANDROID_ENCRYPTION_STATUS = "Device admin encryption status";
    /**
     * Capitalised "Active": an equals test against "active" fails, while equalsIgnoreCase passes.
     */
    public static final String ANDROID_ENCRYPTION_STATUS_ACTIVE = "Active";

    public static final String ANDROID_UNMANAGED_REASON = "unmanaged_reason";

    public static final String ANDROID_USAGE_ACCESS_ACTIVE = "usageAccessActive";
    public static final String ANDROID_USAGE_ACCESS_RELEVANT = "usageAccessRelevant";

    /**
     * These keys share the lower-case "build_" lead, so startsWith("build_") selects exactly these
     * five among the constants here.
     */
    public static final String BUILD_DEVICE = "build_device";
    public static final String BUILD_MODEL = "build_model";
    public static final String BUILD_MANUFACTURER = "build_manufacturer";
    public static final String BUILD_VERSION_RELEASE = "build_version_release";
    public static final String BUILD_OS_BUILD = "build_os_build";

    /* Encryption capabilities */
    public static final String HARDWAREENCRYPTIONCAPS = "HardwareEncryptionCaps";

    /**
     * The combined value is its own literal, not a join of the other two. "Block-level and
     * file-level encryption" neither equals nor contains "Block-level encryption", nor, because of
     * the capital F, "File-level encryption".
     */
    public static final String VALUE_ENCRYPTION_BLOCK = "Block-level encryption";
    public static final String VALUE_ENCRYPTION_FILE = "File-level encryption";
    public static final String VALUE_ENCRYPTION_BLOCK_AND_FILE = "Block-level and file-level encryption";

    /* Location related keys */
    public static final String KEY_LOCATE_ALLOWED = "locateAllowed";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LOCATION_AGE = "locationAge";
    public static final String KEY_LOCATION_SYNC_DATE = "locationSyncDate";

    /**
     * Separate from REPORTED_PHONENUMBER, whose text is "Reported phonenumber".
     */
    public static final String PHONE_NUMBER = "phone_number";

    /**
     * The first key spells out "Selfprovisioning", while the other two shorten it to "SSP" and use
     * a lower-case "id" and "type".
     */
    public static final String SELFPROVISIONING_TRANSITIONID = "Selfprovisioning Transition Id";
    public static final String SELFPROVISIONING_CREATED_TRANSITIONID = "SSP created transition id";
    public static final String SELFPROVISIONING_CREATED_TRANSITIONTYPE = "SSP created transition type";

    public static final String INTERNAL_DEVICE_UUID = "Internal Device UUID";

    public static final String SME_RESET = "SME reset";
    public static final String SME_UNMANAGE = "SME unmanage";
    public static final String SME_PROFILE_NAME = "SME profileName";

    public static final String SME_MCM_USERNAME = "SME MCM user name";
    public static final String SME_MCM_PASSWORD = "SME MCM password";

    /**
     * Separate from WINPHONE_MAC_ADDRESS, whose text is just "MAC address".
     */
    public static final String WIFI_MAC_ADDRESS = "Wi-Fi MAC address";

    public static final String SCEP_SMC_APP_CHALLENGE = "SCEP SMC App challenge";
    public static final String SCEP_IOS_MDM_CHALLENGE = "SCEP iOS MDM challenge";

    /**
     * Three certificate keys, one for each client kind named in the constant, each stored under
     * its own text.
     */
    public static final String CLIENT_SMC_APP_CERTIFICATE = "Client SMC App certificate";
    public static final String CLIENT_IOS_MDM_CERTIFICATE = "Client iOS MDM certificate";
    public static final String CLIENT_WP_MDM_CERTIFICATE = "Client WP MDM certificate";


    /* iOS unlock and push tokens */
    public static final String IOS_MDM_UNLOCK_TOKEN = "iOS MDM unlock token";
    public static final String IOS_MDM_PUSH_SERVER_TOKEN = "Apple push server token";
    public static final String IOS_APP_APNS_TOKEN = "APNS Device Token";

    public static final String IOS_MDM_MAGIC_VALUE = "iOS MDM Magic Value";

    public static final String IOS_MDM_PROFILE_IDENTIFIER = "iOS MDM profile identifier";
    public static final String IOS_MDM_CHECKEDOUT = "iOS MDM checked out";

    /**
     * From here on the iOS keys use bare camel-case text such as "ProductName" or
     * "IosMdmMigrateSsw" without the "iOS MDM" lead, so startsWith("iOS MDM") misses all of them.
     */
    public static final String IOS_MDM_ACTIVATION_LOCK_BYPASS_CODE = "ActivationLockBypassCode";

    public static final String IOS_MDM_PRODUCT_NAME = "ProductName";

    public static final String IOS_MDM_IS_ACTIVATION_LOCK_ALLOWED_FOR_SUPERVISED_DEVICE = "IsActivationLockAllowedForSupervisedDevice";

    public static final String IOS_MDM_IS_ACTIVATION_LOCK_ENABLED = "IsActivationLockEnabled";

    public static final String IOS_MDM_MIGRATE_SSW = "IosMdmMigrateSsw";

    /**
     * The three VALUE_STORAGE_CARD_STATUS texts below are lower case, while this key is spaced
     * title case.
     */
    public static final String STORAGE_CARD_STATUS = "Storage card status";
    public static final String VALUE_STORAGE_CARD_STATUS_UNAVAILABLE = "unavailable";
    public static final String VALUE_STORAGE_CARD_STATUS_ENABLED = "enabled";
    public static final String VALUE_STORAGE_CARD_STATUS_DISABLED = "disabled";

    /* Windows Phone specific properties */
    /* General hardware data */
    public static final String WINPHONE_DEVICE_LANGUAGE = "Device language";
    public static final String WINPHONE_DEVICE_MODEL_NUMBER = "Model number";
    public static final String WINPHONE_OEM = "OEM";
    public static final String WINPHONE_MAC_ADDRESS = "MAC address";
    public static final String WINPHONE_MOBILE_DEVICE_ID = "Mobile device id";
    public static final String WINPHONE_CLIENT_LOCAL_TIME = "Client local time";
    public static final String WINPHONE_MOBILE_OPERATOR_NAME = "Mobile operator name";
    public static final String WINPHONE_USER_SPECIFIED_DEVICENAME = "User specified device name";
    public static final String WINPHONE_AET_VALID_TO = "WP AET Expiry";
    public static final String WINPHONE_VERSION = "WinPhoneVersion";

    /* Push channel information */
    public static final String WINPHONE_PUSH_PFN = "Push PFN";
    public static final String WINPHONE_PUSH_CHANNEL_URI = "Push channel URI";
    public static final String WINPHONE_PUSH_STATUS = "Push status";

    /* passcode reset */
    public static final String WINPHONE_PASSCODE_RESET_TO = "Passcode reset to";
    /**
     * "Passcode reset to" and "Passcode reset at" differ in only their last word.
     */
    public static final String WINPHONE_PASSCODE_RESET_DATE = "Passcode reset at";
    public static final String WINPHONE_UNIQUE_DEVICE_ID = "Unique device id";

    public static final String PROPERTY_MPNS_DEVICE_URI = "MPNS Device URI";

    /**
     * The "LDAP Field" keys share that leading text, so startsWith("LDAP Field") selects exactly
     * four of them.
     */
    public static final String LDAP_GUID = "LDAP GUID";
    public static final String LDAP_SERVER_ID = "LDAP Server ID";
    public static final String LDAP_FIELD_GUID = "LDAP Field GUID";
    public static final String LDAP_FIELD_USERNAME = "LDAP Field Username";
    public static final String LDAP_FIELD_EMAIL_ADDRESS = "LDAP Field Email Address";
    public static final String LDAP_FIELD_PHONENUMBER = "LDAP Field Phonenumber";
    public static final String LDAP_DISTINGUISHED_NAME = "LDAP Distinguished Name";

    /**
     * These two have no "LDAP" lead, so the prefix tests on the LDAP keys above skip them.
     */
    public static final String LDAP_SAMACCOUNTNAME = "sAMAccountName";
    public static final String LDAP_SSPUSER_ID = "sspUserID";

    public static final String UDID = "UDID";

    /**
     * "Last Sync Trigger" and "Last MDM App Sync Trigger" are separate keys even though their
     * constant names differ only by APP.
     */
    public static final String LAST_SYNC_TRIGGER = "Last Sync Trigger";

    public static final String LAST_APP_SYNC_TRIGGER = "Last MDM App Sync Trigger";

    public final static String REPORTED_PHONENUMBER = "Reported phonenumber";
    /**
     * Separate from ACTIVESYNC_ID, yet "ActiveSync ID reported" starts with "ActiveSync ID", so a
     * startsWith test on that key matches it as well.
     */
    public final static String REPORTED_ACTIVE_SYNC_ID = "ActiveSync ID reported";

    public static final String IS_SUPERVISED = "IsSupervised";

    /* The device Location Service may support significant location update */
    public final static String SIGNIFICANT_LOCATION_CHANGES_AVAILABLE = "significantLocationChangesAvailable";

    public static final String LEGACY_IOS_MDM_ENROLLED = "legacyIosMdmEnrolled";
    public static final String LEGACY_WP_MDM_ENROLLED = "legacyWinPhoneMdmEnrolled";

    /* The IMEI number of this device */
    public final static String IMEI = "IMEI";
    /* The MEID number of this device */
    public final static String MEID = "MEID";

    /* Knox related properties */

    /*
     * knox_available represents if Knox is available on the Device
     */
    public final static String KNOX_AVAILABLE = "knox_available";

    /* knox_version represents the Knox Version */
    public final static String KNOX_VERSION = "knox_version";

    /*
     * knox_license_state represents the Knox License validity
     */
    public final static String KNOX_LICENSE_STATE = "knox_license_state";

    /* knox_container_state represents the Knox Container State */
    public final static String KNOX_CONTAINER_STATE = "knox_container_state";

    /*
     * checksum of the Knox premium license key
     */
    public final static String KNOX_PREMIUM_LICENSE_KEY_CHECKSUM = "knox_premium_license_key_checksum";

    /**
     * Six upper-case states that all begin with "CONTAINER_". endsWith("ACTIVE") matches both
     * CONTAINER_ACTIVE and CONTAINER_INACTIVE, so compare whole values.
     */
    public final static String KNOX_CONTAINER_STATE_ACTIVE = "CONTAINER_ACTIVE";
    public final static String KNOX_CONTAINER_STATE_INACTIVE = "CONTAINER_INACTIVE";
    public final static String KNOX_CONTAINER_STATE_CREATION_IN_PROGRESS = "CONTAINER_CREATION_IN_PROGRESS";
    public final static String KNOX_CONTAINER_STATE_REMOVE_IN_PROGRESS = "CONTAINER_REMOVE_IN_PROGRESS";
    public final static String KNOX_CONTAINER_STATE_LOCKED = "CONTAINER_LOCKED";
    public final static String KNOX_CONTAINER_STATE_DOESNT_EXISTS = "CONTAINER_DOESNT_EXISTS";

    /**
     * Three lower-case underscored keys that share the "safe_" lead.
     */
    public static final String SAFE_SUPPORTED = "safe_supported";
    public static final String SAFE_AVAILABLE = "safe_available";
    public static final String SAFE_VERSION = "safe_version";

    /**
     * "iOS auto enrolled device" is a leading substring of the next key's text, so a startsWith
     * test on it matches both.
     */
    public final static String IOS_AUTO_ENROLLED_DEVICE = "iOS auto enrolled device";
    public final static String IOS_AUTO_ENROLLED_DEVICE_NEEDS_SMC_APP = "iOS auto enrolled device needs smc app";

    public final static String APP_DOWNLOAD_SECURITY_TOKEN = "appDownloadSecurtiyToken";

    /**
     * Two camel-case keys that share the "ModelMapper" lead.
     */
    public final static String MODEL_MAPPER_MODEL = "ModelMapperModel";
    public final static String MODEL_MAPPER_MANUFACTURER = "ModelMapperManufacturer";
}
