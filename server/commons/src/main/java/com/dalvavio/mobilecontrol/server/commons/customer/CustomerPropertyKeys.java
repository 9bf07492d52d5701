package com.dalvavio.mobilecontrol.server.commons.customer;

import javax.validation.constraints.Size;

/**
 * List of property keys which we expect to find in the customer's property file.
 */
public class CustomerPropertyKeys {

    /**
     * Customer controlled platform specific features
     */
    public static final String PLATFORM_ANDROID_ENABLED = "PLATFORM_ANDROID_ENABLED";
    /**
     * Each platform switch uses its own upper-case name as the key string, unlike the dotted keys
     * further down. The string, not the constant name, identifies the entry in the property file.
     * Renaming a constant leaves stored entries alone; changing a string does not.
     */
    public static final String PLATFORM_IOS_ENABLED = "PLATFORM_IOS_ENABLED";
    /**
     * Windows Phone switch; the key and value follow the same rule as the keys above.
     */
    public static final String PLATFORM_WINDOWSPHONE_ENABLED = "PLATFORM_WINDOWSPHONE_ENABLED";
    /**
     * Windows desktop switch; the key and value follow the same rule as the keys above.
     */
    public static final String PLATFORM_WINDOWSDESKTOP_ENABLED = "PLATFORM_WINDOWSDESKTOP_ENABLED";
    /**
     * Android IoT switch, a separate key from plain Android.
     */
    public static final String PLATFORM_ANDROIDIOT_ENABLED = "PLATFORM_ANDROIDIOT_ENABLED";
    /**
     * Windows IoT switch, a separate key from the Windows desktop one.
     */
    public static final String PLATFORM_WINDOWSIOT_ENABLED = "PLATFORM_WINDOWSIOT_ENABLED";
    
    /** If specified, a locked device can be located by the SSP user. */
    public static final String GENERAL_ALLOW_SSP_LOCATE = "general.locate";
    
    /** If specified, a locked device can be located by an ordinary admin user. */ 
    public static final String GENERAL_ALLOW_ADMIN_LOCATE = "general.allowAdminLocate";

    /** Password policy settings */
    public static final String PWDPOLICY_MIN_LENGTH = "pwdpolicy.minLength";
    /**
     * Each character class has its own minimum key next to minLength.
     */
    public static final String PWDPOLICY_MIN_LOWERCASE = "pwdpolicy.minLowerCase";
    /**
     * Minimum upper-case characters, a separate key from the lower-case minimum above.
     */
    public static final String PWDPOLICY_MIN_UPPERCASE = "pwdpolicy.minUpperCase";
    /**
     * Minimum digits, a separate key from the other character classes.
     */
    public static final String PWDPOLICY_MIN_DIGITS = "pwdpolicy.minDigits";
    /**
     * Minimum symbols, a separate key from the other character classes.
     */
    public static final String PWDPOLICY_MIN_SYMBOLS = "pwdpolicy.minSymbols";
    /**
     * The interval is counted in days, going by the key name.
     */
    public static final String PWDPOLICY_CHANGE_INTERVAL_DAYS = "pwdpolicy.changeIntervalDays";
    /**
     * History length has its own key under "pwdpolicy.".
     */
    public static final String PWDPOLICY_HISTORY_LENGTH = "pwdpolicy.historyLength";
    /**
     * Limit on failed logins, in the same "pwdpolicy." group as the rules above.
     */
    public static final String PWDPOLICY_MAX_FAILED_LOGINS = "pwdpolicy.maxFailedLogins";

    /** License number for advanced license (phone/ tablet) */
    public static final String ADVANCED_LICENSE_NUMBER_OF_LICENSES = "serverLicense.advanced.numberOfLicenses";
    /** Expiration date for advanced license */
    public static final String ADVANCED_LICENSE_VALID_UNTIL = "serverLicense.advanced.licenseValidUntil";
    /** Active license key */
    public static final String ADVANCED_LICENSE_ACTIVE_LICENSEKEY = "serverLicense.advanced.licenseActiveKey";

    /** Scan system applications */
    public static final String SMSEC_SCAN_SYSTEM_APPS = "smsec.scanSystemApplications";
    /** Detect potentially unwanted apps */
    public static final String SMSEC_DETECT_PUAS = "smsec.detectPUAs";
    /** Scan the SD card */
    public static final String SMSEC_SCAN_SDCARD = "smsec.scanSDCard";
    /** Scan before application is installed */
    public static final String SMSEC_SCAN_ON_INSTALL = "smsec.scanOnInstall";
    /** Write detailed AV client logs */
    public static final String SMSEC_VERBOSE_TRACING = "smsec.verboseTracing";
    /** User may ignore apps on AV client */
    public static final String SMSEC_ALLOW_USER_TO_IGNORE_APPS = "smsec.allowUserToIgnoreApps";
    /** Scan interval between two automatic scans */
    public static final String SMSEC_SCAN_INTERVAL = "smsec.scanInterval";
    /** Mode for online scan */
    public static final String SMSEC_ONLINE_SCAN_MODE = "smsec.onlineScanMode";
    /** Mode for url reputation check on web filtering. */
    public static final String SMSEC_WEBFILTERING_MODE = "smsec.webfilteringMode";
    /** Show scan notifications*/
    public static final String SMSEC_SCAN_NOTIFICATIONS = "smsec.scanNotifications";
    /** Enable or disable the Storage Observer*/
    public static final String SMSEC_STORAGE_OBSERVER = "smsec.storageObserver";
    /** Mode for AppReputation */
    public static final String SMSEC_APP_REPUTATION_MODE = "smsec.appReputationMode";
    /** White list for app reputation maintained by the system */
    public static final String SMSEC_APP_REPUTATION_SYSTEM_WHITELIST = "smsec.appReputation.systemWhitelist";
    /** White list for app reputation maintained by the admin */
    public static final String SMSEC_APP_REPUTATION_ADMIN_WHITELIST = "smsec.appReputation.adminWhitelist";
    
    /**
     * The gap is counted in seconds, going by the key name. The XML and property channels each
     * have their own key.
     */
    public static final String CLIENT_IOS_XMLCOMM_MIN_SYNC_GAP_SECONDS = "client.ios.xmlCommMinSyncGapSeconds";
    
    /**
     * Counterpart of the XML gap key above, for the property channel.
     */
    public static final String CLIENT_IOS_PROPCOMM_MIN_SYNC_GAP_SECONDS = "client.ios.propCommMinSyncGapSeconds";
    
    /**
     * Two independent switches under "native.ios.".
     */
    public static final String NATIVE_IOS_ACTIVATION_LOCK_BYPASS_ENABLED = "native.ios.activationLockBypassEnabled";
    /**
     * Device name sync has its own switch under "native.ios.".
     */
    public static final String NATIVE_IOS_SYNC_DEVICE_NAME_ENABLED = "native.ios.syncDeviceNameEnabled";
    
    /**
     * The three sync interval keys differ only in the middle segment: winphone, winmobile and
     * windesktop.
     */
    public static final String DMCLIENT_WINPHONE_OMADM_SYNC_INTERVAL = "dmclient.winphone.omaDmSyncInterval";
    /**
     * Windows Mobile sync interval, under "dmclient.winmobile.".
     */
    public static final String DMCLIENT_WINMOBILE_OMADM_SYNC_INTERVAL = "dmclient.winmobile.omaDmSyncInterval";
    /**
     * Windows desktop sync interval, under "dmclient.windesktop.".
     */
    public static final String DMCLIENT_WINDESKTOP_OMADM_SYNC_INTERVAL = "dmclient.windesktop.omaDmSyncInterval";
    
    /**
     * Default language for e-mails, kept under "email.default." rather than "email.".
     */
    public static final String EMAIL_SETTINGS_DEFAULT_LANGUAGE = "email.default.language";
    /** Email sender personal name */
    public static final String EMAIL_SETTINGS_PERSONALNAME = "email.personalName";
    /** Email adresses for users who will receive a regular report of the event history  */
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_RECIPIENTS = "email.eventHistory.adminmail.recipients";
    /** Time slot in hours at which the report will be send out */
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_TIMETABLE = "email.eventHistory.adminmail.timetable";
    /** Severity level for filtering events in reports*/
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_SEVERITY = "email.eventHistory.adminmail.severity";
    /**
     * Values for EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_SEVERITY, not property keys. Each name
     * lists the severities it covers, from HIGH alone up to HIGH, MEDIUM and LOW. A stored setting
     * holds one of these exact upper-case strings, so changing the spelling stops earlier stored
     * settings from matching.
     */
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH = "HIGH";
    /**
     * Middle severity level: covers HIGH and MEDIUM.
     */
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH_MED = "HIGH_MEDIUM";
    /**
     * Widest severity level: covers HIGH, MEDIUM and LOW.
     */
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH_MED_LOW = "HIGH_MEDIUM_LOW";



    /** First name of tech support person */
    public static final String TC_FIRSTNAME = "tc.firstName";
    /** Last name of tech support person */
    public static final String TC_LASTNAME = "tc.lastName";
    /** E-Mail address of tech support */
    public static final String TC_EMAIL = "tc.email";
    /** Phone of tech support */
    public static final String TC_PHONE = "tc.phone";
    /** Cell phone of tech support */
    public static final String TC_MOBILE = "tc.mobile";
    /** Additional information */
    public static final String TC_INFO = "tc.info";

    /** Number of devices a user can add */
    public static final String SSP_MAXALLOWED_DEVICES = "ssp.maxalloweddevices";

    /** If specified, a user can synchronize a device in the SSP */
    public static final String SSP_SYNC_DEVICE = "ssp.syncdevice";

    /** If specified, a user can lock a device in the SSP */
    public static final String SSP_LOCK_DEVICE = "ssp.lockdevice";

    /** If specified, a user can unlock/change the PIN of a device in the SSP */
    public static final String SSP_UN_LOCK_DEVICE = "ssp.unLockdevice";

    /**
     * Wipe has a general key and a second one for AFW devices. A platform variant is formed by
     * appending a suffix from further down, e.g. "ssp.wipedevice" + ".android.enabled".
     */
    public static final String SSP_WIPE_DEVICE = "ssp.wipedevice";
    /**
     * The AFW wipe key, separate from the general wipe key above.
     */
    public static final String SSP_WIPE_AFW_DEVICE = "ssp.wipeAfwdevice";

    /**
     * The SSP locate action, separate from GENERAL_ALLOW_SSP_LOCATE near the top, which concerns
     * locked devices.
     */
    public static final String SSP_LOCATE_DEVICE = "ssp.locatedevice";

    /**
     * Reconfigure the device; SSP_RECONFIGURE_SMC_APP below is a different key for the app.
     */
    public static final String SSP_RECONFIGURE_DEVICE = "ssp.reconfiguredevice";

    /**
     * Note the key is singular, "showInstallAppInstruction", although the constant name is plural.
     */
    public static final String SSP_SHOW_INSTALL_APP_INSTRUCTIONS = "ssp.showInstallAppInstruction";
    
    /**
     * The key spelling is all lower case, unlike some SSP keys in camel case.
     */
    public static final String SSP_SHOW_VIOLATIONS = "ssp.showviolations";

    /**
     * Deletion has its own key, separate from decommissioning below.
     */
    public static final String SSP_DELETE_DEVICE = "ssp.deletedevice";

    /**
     * Decommissioning has its own key, separate from deletion above.
     */
    public static final String SSP_DECOMMISSION_DEVICE = "ssp.decommissiondevice";

    /**
     * The key spelling is all lower case: "ssp.iosappactivate".
     */
    public static final String SSP_IOS_APP_ACTIVATE = "ssp.iosappactivate";

    /**
     * Resetting the app protection password has its own key.
     */
    public static final String SSP_RESET_APP_PROTECTION_PWD = "ssp.resetAppProtectionPwd";

    /**
     * Resetting the SME password has its own key, separate from the app protection password above.
     */
    public static final String SSP_RESET_SME_PWD = "ssp.resetSMEPwd";

    /**
     * Preselection of device ownership has its own key; its value format is not shown here.
     */
    public static final String SSP_DEVICE_OWNERSHIP_PRESELECT = "ssp.deviceOwnershipPreselect";

    /**
     * Reconfiguring the app has its own key, separate from SSP_RECONFIGURE_DEVICE above.
     */
    public static final String SSP_RECONFIGURE_SMC_APP = "ssp.reconfigureSmcApp";

    /** Prefix for device platform dependand ssp.* properties  */
    public static final String SSP_PREFIX = "ssp.";
    /** Set while a customer still has the SSP settings of before the SSP group configurations. */
    public static final String SSP_LEGACY_PROPERTY = "ssp.legacy";
    /** Suffixes for device platform dependand ssp.* properties  */
    public static final String SSP_ANDROID_ENABLED = ".android.enabled";
    /**
     * These suffixes start with a dot, and SSP_PREFIX ends with one. They fit after a full key
     * such as SSP_SYNC_DEVICE, e.g. "ssp.syncdevice" + ".ios.enabled" gives
     * "ssp.syncdevice.ios.enabled". Appended straight to SSP_PREFIX they would give
     * "ssp..ios.enabled", with a doubled dot.
     */
    public static final String SSP_IOS_ENABLED = ".ios.enabled";
    /**
     * Windows Phone suffix; it is appended the same way as the iOS suffix above.
     */
    public static final String SSP_WINPHONE_ENABLED = ".winphone.enabled";
    /**
     * Windows desktop suffix; it is appended the same way as the iOS suffix above.
     */
    public static final String SSP_WINDESKTOP_ENABLED = ".windesktop.enabled";

    /** Android corporate task bundle id */
    public static final String SSP_TASKBUNDLE_ID_ANDROID_CORPORATE = ".android.taskbundleid.corporate";
    /** Android personal task bundle id */
    public static final String SSP_TASKBUNDLE_ID_ANDROID_PERSONAL = ".android.taskbundleid.personal";
    /** iOS corporate task bundle id */
    public static final String SSP_TASKBUNDLE_ID_IOS_CORPORATE = ".ios.taskbundleid.corporate";
    /** iOS personal task bundle id */
    public static final String SSP_TASKBUNDLE_ID_IOS_PERSONAL = ".ios.taskbundleid.personal";
    /** Windows Phone corporate task profile id. */
    public static final String SSP_PROFILE_ID_WINPHONE_CORPORATE = ".winphone.profileid.corporate";
    /** Windows Phone personal task profile id. */
    public static final String SSP_PROFILE_ID_WINPHONE_PERSONAL = ".winphone.profileid.personal";

    /** Windows desktop corporate task profile id. */
    public static final String SSP_PROFILE_ID_WINDESKTOP_CORPORATE = ".windesktop.profileid.corporate";
    /** Windows desktop personal task profile id. */
    public static final String SSP_PROFILE_ID_WINDESKTOP_PERSONAL = ".windesktop.profileid.personal";

    /** Id of template (predefined device configuration for android devices) */
    public static final String SSP_TEMPLATE_ID_ANDROID = "ssp.android.devicetemplateid";
    /** Id of template (predefined device configuration for iOS devices) */
    public static final String SSP_TEMPLATE_ID_IOS = "ssp.ios.devicetemplateid";
    /** Id of template (predefined device configuration for Windows Mobile devices) */
    public static final String SSP_TEMPLATE_ID_WINMOBILE = "ssp.winmobile.devicetemplateid";
    /** Id of template (predefined device configuration for Windows Phone devices) */
    public static final String SSP_TEMPLATE_ID_WINPHONE = "ssp.winphone.devicetemplateid";
    /** Id of template (predefined device configuration for Windows desktop devices) */
    public static final String SSP_TEMPLATE_ID_WINDESKTOP = "ssp.windesktop.devicetemplateid";

    /** Id of predefined device set for android devices which were added via SSP */
    public static final String SSP_DEVICE_GROUP_ID_ANDROID = ".android.devicegroupid";
    /** Id of predefined device set for iOS devices which were added via SSP */
    public static final String SSP_DEVICE_GROUP_ID_IOS = ".ios.devicegroupid";
    /** Id of predefined device set for Windows Phone devices which were added via SSP */
    public static final String SSP_DEVICE_GROUP_ID_WINPHONE = ".winphone.devicegroupid";
    /** Id of predefined device set for Windows desktop devices which were added via SSP */
    public static final String SSP_DEVICE_GROUP_ID_WINDESKTOP = ".windesktop.devicegroupid";

    /** Name of predefined device set where an android devices will be added */
    public static final String SSP_GROUPNAME = ".groupname";

    /** Title of the predefined device set where android devices will be added in SSP */
    public static final String SSP_DISPLAYNAME = ".displayname";

    /** Address where the helpdocument for the customer is hosted on Internet. */
    public static final String SSP_HELPDOCUMENT_URL = "ssp.helpdocumenturl";
    
    /** Agreement text which is shown in the SSP if a users registers a new android/iOS device*/
    @Size(max = 100000)
    public static final String SSP_AGREEMENT_TEXT = "ssp.agreementtext";

    /** Flag to enable agreement text*/
    public static final String SSP_AGREEMENT_ENABLED = ".agreementtext.enabled";

    /** PostInstallMessage which is shown in the SSP after adding new android/iOS devices*/
    @Size(max = 100000)
    public static final String SSP_POST_INSTALL_MESSAGE = "ssp.postinstallmessage";

    /** Flag to enable the post install message*/
    public static final String SSP_POST_INSTALL_MESSAGE_ENABLED = ".postinstallmessage.enabled";
    
    /* Android for work enforcement (prefix + value). */
    public static final String SSP_AFW_ENFORCEMENT_CORPORATE = ".android.afw.enforcement.corporate";
    /**
     * Suffix like the corporate key above. It starts with a dot, so the prefix it is appended to
     * must not end with one.
     */
    public static final String SSP_AFW_ENFORCEMENT_PERSONAL = ".android.afw.enforcement.personal";
    
    /**
     * Flag indicating that the APNS connection is currently revoked.
     */
    public static final String APNS_REVOKED = "APNS revoked";

    /** Expiry date of the certificate - does not matter if customer-uploaded or generated by SMC */
    public static final String APNS_EXPIRY_DATE = "APNS expiry date";
    
    /** Serialized Pkcs12KeyStore containing the iOS push certificate */
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE = "APPLE_PUSHSERVER_PKCS12_KEYSTORE";
    /**
     * Key for the password of the keystore stored under APPLE_PUSHSERVER_PKCS12_KEYSTORE. A PKCS12
     * keystore is opened with its password, so these two properties have to be written and
     * replaced as a pair.
     */
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD = "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD";
    
    /**
     * Imported signing keystore/provisioning profile expiry date
     */
    public static final String TRUSTFUL_SIGNING_KEYSTORE_EXPIRY_DATE = "TRUSTFUL_SIGNING_KEYSTORE_EXPIRY_DATE";
    
    /** Apple ID of the push server certificate */
    public static final String APPLE_PUSHSERVER_APPLEID = "APPLE_PUSHSERVER_APPLEID";
    
    /** Airplay server destinations */
    public static final String APPLE_AIRPLAY_DESTINATIONS = "apple.airplay.destinations";

    /** VPP automatic assignment of licenses */
    public static final String APPLE_VPP_AUTOASSIGN = "apple.vpp.autoassign";
    /**
     * Values for APPLE_VPP_AUTOASSIGN, not keys: assignment switched off, per device or per user.
     * A stored setting holds one of these lower-case strings, so they cannot be renamed without
     * affecting stored settings.
     */
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_DISABLED = "disabled";
    /**
     * Auto-assign per device.
     */
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_DEVICE = "device";
    /**
     * Auto-assign per user.
     */
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_USER = "user";

    /** Volume purchase program token */
    public static final String APPLE_VPP_STOKEN = "apple.vpp.stoken";
    
    /** Apple ID of the VPP sToken */
    public static final String APPLE_VPP_STOKEN_APPLEID = "apple.vpp.stoken.appleid";
    
    /** Upload date of the VPP sToken */
    public static final String APPLE_VPP_STOKEN_UPLOADDATE = "apple.vpp.stoken.uploaddate";
    
    /** Country of the VPP sToken */
    public static final String APPLE_VPP_STOKEN_COUNTRY = "apple.vpp.stoken.country";

    /** Volume purchase plan host/API/license retry interval */
    public static final String APPLE_VPP_RETRY_AFTER = "apple.vpp.retryAfter";

    /** 
     * Registered SHA1 fingerprints of the Reap certificates.
     * 
     * The fingerprints are stored as property fields with this prefix
     * plus a running number, starting with 0. The first field is the one to use,
     * if e.g. a certificate is invalidated you might need to use a fallback.
     */
    public static final String REAP_CERT_LEGACY_FINGERPRINT_V1 = "reap.cert.fingerprint.";

    /** 
     * Registered SHA256 fingerprints of the Reap certificates.
     * 
     * The fingerprints are stored as property fields with this prefix
     * plus a running number, starting with 0. The first field is the one to use,
     * if e.g. a certificate is invalidated you might need to use a fallback.
     */
    public static final String REAP_CERT_FINGERPRINT_V2 = "reap.cert.v2.fingerprint.";
    
    /** 
     * Versions of the REAP certificate.
     * 
     * The versions are stored as property fields with this prefix
     * plus a running number, starting with 0. The first field is the newest version.
     */
    public static final String REAP_CERT_VERSION = "reap.version.";

    /** 
     * Base64 encoded data of the REAP certificates.
     * 
     * The data is stored as property fields with this prefix
     * plus a running number, starting with 0.
     */
    public static final String REAP_CERT_DATA = "reap.cert.b64data.";
    public static final String REAP_ALLOW_SSE_ONLY = "reap.general.allowSSEOnly";

    /** 
     * Registered SHA1 fingerprints of the nac certificates.
     * 
     * The fingerprints are stored as property fields with this prefix
     * plus a running number, starting with 0. The first field is the one to use,
     * if e.g. a certificate is invalidated you might need to use a fallback.
     */
    public static final String NAC_CERT_LEGACY_FINGERPRINT_V1 = "nac.cert.fingerprint.";

    /** 
     * Registered SHA256 fingerprints of the nac certificates.
     * 
     * The fingerprints are stored as property fields with this prefix
     * plus a running number, starting with 0. The first field is the one to use,
     * if e.g. a certificate is invalidated you might need to use a fallback.
     */
    public static final String NAC_CERT_FINGERPRINT_V2 = "nac.cert.v2.fingerprint.";
    
    /** 
     * Base64 encoded data of the nac certificates.
     * 
     * The data is stored as property fields with this prefix
     * plus a running number, starting with 0.
     */
    public static final String NAC_CERT_DATA = "nac.cert.b64data.";
    
    /**
     * identifier for the NAC type, which should be used for the current customer
     */
    public static final String NAC_TYPE = "nac.type";
    /**
     * Values for NAC_TYPE, not keys. A stored nac.type only corresponds to one of these constants
     * while the lower-case, underscore spelling stays identical.
     */
    public static final String NAC_TYPE_VALUE_NONE = "none";
    /**
     * NAC type value, lower case.
     */
    public static final String NAC_TYPE_VALUE_CHECKPOINT = "checkpoint";
    /**
     * NAC type value; the underscore is part of the stored string.
     */
    public static final String NAC_TYPE_VALUE_CISCO_ISE = "cisco_ise";
    /**
     * NAC type value; the underscore is part of the stored string.
     */
    public static final String NAC_TYPE_VALUE_DALVAVIO_UTM = "dalvavio_utm";
    /**
     * NAC type value, lower case.
     */
    public static final String NAC_TYPE_VALUE_WEBSERVICE = "webservice";
    /**
     * NAC type value, lower case.
     */
    public static final String NAC_TYPE_VALUE_CUSTOM = "custom";

    /**
     * user name and password for calling the ISE REST calls
     */
    public static final String CISCO_ISE_USER_NAME = "nac.ciscoise.username";
    /**
     * Password key for the REST credentials described above. The redirect URL key below is in the
     * same "nac.ciscoise." group but is not a credential.
     */
    public static final String CISCO_ISE_PASSWORD = "nac.ciscoise.password";
    /**
     * Redirect URL under "nac.ciscoise.", not a credential.
     */
    public static final String CISCO_ISE_REDIRECT_URL = "nac.ciscoise.redirectUrl";

	/**
	 * user name and password for calling the Checkpoint REST calls
	 */
	public static final String CHECKPOINT_USER_NAME = "nac.checkpoint.username";
	/**
	 * Password key that pairs with CHECKPOINT_USER_NAME; both sit under "nac.checkpoint.".
	 */
	public static final String CHECKPOINT_PASSWORD = "nac.checkpoint.password";

	/**
	 * SCEP properties for Android, iOS, Windows and Windows Desktop
	 */

    public static final String SCEP_SERVERURL = "scep.serverURL";
    /**
     * Base SCEP keys under "scep.". The DUO_SCEP_ keys below repeat the same seven names under
     * "duo.scep."; only the server URL and challenge URL have named defaults there.
     */
    public static final String SCEP_SERVERCHALLENGEURL = "scep.serverChallengeURL";
    /**
     * Challenge user, stored under "scep.challengeUsr".
     */
    public static final String SCEP_CHALLENGEUSER = "scep.challengeUsr";
    /**
     * The challenge password pairs with the challenge user key above. Both are used for the
     * challenge URL entry.
     */
    public static final String SCEP_CHALLENGEPASSWORD = "scep.challengePwd";
    /**
     * Challenge length and the allowed characters below are separate keys under "scep.".
     */
    public static final String SCEP_CHALLENGELENGTH = "scep.challengeLength";
    /**
     * Allowed characters for the challenge, stored under "scep.challengeCharacters".
     */
    public static final String SCEP_CHALLENGECHARACTERS = "scep.challengeCharacters";
    /**
     * Proxy switch for the base SCEP set only; the DUO set has its own.
     */
    public static final String SCEP_USEHTTPPROXY = "scep.useHttpProxy";

	/**
	 * SCEP properties for DUO
	 */
	public static final String DUO_SCEP_SERVERURL = "duo.scep.serverURL";
	/**
	 * A value, not a property key, named as the default for DUO_SCEP_SERVERURL above. Unlike the
	 * key constants, it is a full address rather than a property name.
	 */
	public static final String DUO_SCEP_SERVERURL_DEFAULT = "https://duocmssandbox.csspki.com/SCEP/api/scep";
	/**
	 * The DUO set's key for the challenge URL; its named default is the next constant.
	 */
	public static final String DUO_SCEP_SERVERCHALLENGEURL = "duo.scep.serverChallengeURL";
	/**
	 * A value, not a property key, named as the default for DUO_SCEP_SERVERCHALLENGEURL above. It
	 * pairs with the server URL default.
	 */
	public static final String DUO_SCEP_SERVERCHALLENGEURL_DEFAULT = "https://duocmssandbox.csspki.com/SCEP";
	/**
	 * The DUO set's counterpart of SCEP_CHALLENGEUSER.
	 */
	public static final String DUO_SCEP_CHALLENGEUSER = "duo.scep.challengeUsr";
	/**
	 * The DUO set's counterpart of SCEP_CHALLENGEPASSWORD.
	 */
	public static final String DUO_SCEP_CHALLENGEPASSWORD = "duo.scep.challengePwd";
	/**
	 * The DUO set's counterpart of SCEP_CHALLENGELENGTH.
	 */
	public static final String DUO_SCEP_CHALLENGELENGTH = "duo.scep.challengeLength";
	/**
	 * The DUO set's counterpart of SCEP_CHALLENGECHARACTERS.
	 */
	public static final String DUO_SCEP_CHALLENGECHARACTERS = "duo.scep.challengeCharacters";
	/**
	 * The DUO set's proxy switch, separate from SCEP_USEHTTPPROXY.
	 */
	public static final String DUO_SCEP_USEHTTPPROXY = "duo.scep.useHttpProxy";

    /* User management mode: external, internal, cloud or none */
    @Size(max = 8)
    public static final String USER_MANAGEMENT_MODE = "general.usermanagement.mode";
    public static final String USER_MANAGEMENT_MODE_EXTERNAL = "external";
    public static final String USER_MANAGEMENT_MODE_INTERNAL = "internal";
    /**
     * 5 characters, within the 8-character limit.
     */
    public static final String USER_MANAGEMENT_MODE_CLOUD = "cloud";
    /**
     * 4 characters, within the 8-character limit.
     */
    public static final String USER_MANAGEMENT_MODE_NONE = "none";

    /* Prefix string for external ldap configuration parameters */
    public static final String LDAPSERVERCONFIG_PREFIX = "ldap.";
    /**
     * Starts with LDAPSERVERCONFIG_PREFIX "ldap.", as every LDAP key below does, but it is written
     * as a literal. A changed prefix would not carry over to these keys.
     */
    public static final String LDAPSERVERCONFIG_DISPLAYNAME = "ldap.DisplayName";

    /* Specifies whether the external ldap directory is an "internal" directory. */
    public static final String LDAPSERVERCONFIG_INTERNALDIRECTORY = "ldap.InternalDirectory";
    /**
     * Primary and backup server addresses are two separate keys.
     */
    public static final String LDAPSERVERCONFIG_URL_PRIMARY = "ldap.Url.Primary";
    /**
     * Backup server address, a separate key from the primary.
     */
    public static final String LDAPSERVERCONFIG_URL_BACKUP = "ldap.Url.Backup";
    /**
     * Alternative login field has its own key under "ldap.".
     */
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_LOGIN_FIELD = "ldap.AlternativeLoginField";
    /**
     * Alternative GUID has its own key under "ldap.".
     */
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_GUID = "ldap.AlternativeGuid";
    /**
     * Search base, user and password for lookups form one "ldap.Lookup." group.
     */
    public static final String LDAPSERVERCONFIG_LOOKUP_SEARCH_BASE = "ldap.Lookup.SearchBase";
    /**
     * Lookup user; it pairs with the lookup password below.
     */
    public static final String LDAPSERVERCONFIG_LOOKUP_USER = "ldap.Lookup.User";
    /**
     * Lookup password, kept under the same "ldap." prefix as the other directory settings.
     */
    public static final String LDAPSERVERCONFIG_LOOKUP_PASSWORD = "ldap.Lookup.Password";
    /**
     * The "ldap.Field." keys come in a group of four: e-mail address, user name, first name and
     * last name.
     */
    public static final String LDAPSERVERCONFIG_FIELD_EMAIL = "ldap.Field.EmailAddress";
    /**
     * Directory attribute for the user name.
     */
    public static final String LDAPSERVERCONFIG_FIELD_USERNAME = "ldap.Field.Username";
    /**
     * Directory attribute for the first name.
     */
    public static final String LDAPSERVERCONFIG_FIELD_FIRSTNAME = "ldap.Field.Firstname";
    /**
     * Directory attribute for the last name.
     */
    public static final String LDAPSERVERCONFIG_FIELD_LASTNAME = "ldap.Field.Lastname";
    /**
     * The SSP login group has its own "ldap.Ssp." branch.
     */
    public static final String LDAPSERVERCONFIG_SSP_LOGIN_GROUP = "ldap.Ssp.LoginGroup";
    
    /**
     * Directory type, stored next to the other "ldap." settings.
     */
    public static final String LDAPSERVERCONFIG_TYPE = "ldap.Type";

    /* FQDN of SMC server used by clients */
    public static final String SERVER_FQDN = "core.ServerFqdn";

    /**
     * Legacy PEM x509 certificate of the customer's ROOT CA.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT = "X509_ROOT_CERT";

    /**
     * Legacy public key of the customer's ROOT CA.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PUBLIC_KEY = "X509_ROOT_CERT_PUBLIC_KEY";

    /**
     * Legacy private key of the customer's ROOT CA.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PRIVATE_KEY = "X509_ROOT_CERT_PRIVATE_KEY";

    /**
     * Base64-encoded Pkcs12KeyStore containing an CA certificate (and the
     * private key) of the customer's ROOT CA.
     */
    public static final String PROPERTY_X509_CA_PKCS12 = "X509_CA_PKCS12";

    /**
     * Base64-encoded Pkcs12KeyStore containing a certificate of the customer's
     * registration authority.
     */
    public static final String PROPERTY_X509_RA_PKCS12 = "X509_RA_PKCS12";

    /** Samsung=>Knox license number */
    public static final String SAMSUNG_KNOX_LICENSE_KEY = "samsung.knox.licenseKey";

    /** Samsung=>Number of licenses which were reserved */
    public static final String SAMSUNG_KNOX_NUMBER_OF_LICENSES = "samsung.knox.numberOfLicenses";

    /** Samsung=>Expiry date */
    public static final String SAMSUNG_KNOX_LICENSE_VALID_UNTIL = "samsung.knox.licenseValidUntil";
    
    
    /** URL to Android Client */
    public static final String ANDROID_CLIENT_URL = "androidClientUrl";
    /** Loader for the Android SMSEC client */
    public static final String ANDROID_CLIENT_SMSEC_URL = "androidClientSmSecUrl";
    /** URL for the Android client APK */
    public static final String ANDROID_CLIENT_APK_URL = "androidClientApkUrl";
    /** URL for the Android SmSec.apk */
    public static final String ANDROID_CLIENT_APK_SMSEC_URL = "androidClientSmSecApkUrl";

    /** Support for push handling via Baidu cloud */
    public static final String ANDROID_BAIDU_PUSH_ENABLED = "android.baiduPushEnabled";

    /** Synchronization interval (SUA client -> SMC server) */
    public static final String ANDROID_CLIENT_SYNC_INTERVAL = "android.ClientSyncInterval";
    
    /** Android for work: domain */
    public static final String ANDROID_FOR_WORK_DOMAIN = "android.afw.domain";
    /** Android for work: admin user e-mailaddress */
    public static final String ANDROID_FOR_WORK_EMAIL = "android.afw.email";
    /** Android for work: service account */
    public static final String ANDROID_FOR_WORK_SERVICE_ACCOUNT = "android.afw.serviceAccount";
    /** Android for work: enterprise id */
    public static final String ANDROID_FOR_WORK_ENTERPRISE_ID = "android.afw.enterpriseId";
    /** Android for work: project id */
    public static final String ANDROID_FOR_WORK_PROJECT_ID = "android.afw.projectId";
    /** Android for work: private key id */
    public static final String ANDROID_FOR_WORK_PRIVATE_KEY_ID = "android.afw.privateKeyId";
    /** Android for work: private key */
    public static final String ANDROID_FOR_WORK_PRIVATE_KEY = "android.afw.privateKey";
    /** Android for work: client id */
    public static final String ANDROID_FOR_WORK_CLIENT_ID = "android.afw.clientId";
    /** Android for work: Google page id prefix */
    public static final String ANDROID_FOR_WORK_PAGE_ID_PREFIX = "android.afw.pageid.";
    /** Android for work: Google page id enterprise */
    public static final String ANDROID_FOR_WORK_PAGE_ID_ENTERPRISE = "android.afw.pageid.enterprise";
    /**
     * Each page id key is ANDROID_FOR_WORK_PAGE_ID_PREFIX plus a category, e.g.
     * "android.afw.pageid." + "business". They are written as literals rather than built from the
     * prefix the way the CLOUD_FEATURE_ keys are. Changing the prefix does not change them, so the
     * prefix and these keys have to be edited together.
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_BUSINESS = "android.afw.pageid.business";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "travel".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_TRAVEL = "android.afw.pageid.travel";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "productivity".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_PRODUCTIVITY = "android.afw.pageid.productivity";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "communication".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_COMMUNICATION = "android.afw.pageid.communication";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "financial".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_FINANCIAL = "android.afw.pageid.financial";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "media".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_MEDIA = "android.afw.pageid.media";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "social".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_SOCIAL = "android.afw.pageid.social";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "education".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_EDUCATION = "android.afw.pageid.education";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "utilities".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_UTILITIES = "android.afw.pageid.utilities";
    /**
     * Same prefix rule as the business key above: "android.afw.pageid." + "other".
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_OTHER = "android.afw.pageid.other";
    /** Android for work: timestamp of last app update in Playstore (Consumer) */
    public static final String ANDROID_FOR_WORK_LAST_PLAYSTORE_UPDATE = "android.afw.lastPlaystoreUpdate";
    /** Android for work: timestamp of last approved app synchronization (Business) */
    public static final String ANDROID_FOR_WORK_LAST_APPROVED_APP_SYNCHRONIZATION = "android.afw.lastApprovedAppSynchronization";
    /** Android for work: signup completion token */
    public static final String ANDROID_FOR_WORK_SIGNUP_COMPLETION_TOKEN = "android.afw.signUpCompletionToken";
    /** Android for work: enterprise token */
    public static final String ANDROID_FOR_WORK_ENTERPRISE_TOKEN = "android.afw.enterpriseToken";
    /** Android for work: Enrollment type. */
    public static final String ANDROID_FOR_WORK_ENROLLMENT_TYPE = "android.afw.enrollmentType";
    /**
     * A value for ANDROID_FOR_WORK_ENROLLMENT_TYPE rather than a key. It contains spaces and mixed
     * case, so it has to be reproduced character for character wherever it is stored or compared.
     */
    public static final String ANDROID_FOR_WORK_ENROLLMENT_TYPE_MGA = "Managed Google Accounts";
    /** Android for work: Custom 403 forbidden message for devices not enrolled with android for work enterprise.
     */
    public static final String ANDROID_FOR_WORK_FORBIDDEN_NOT_ENROLLED = "android.afw.forbiddenNotEnrolled";    
    
    /** Synchronization infrastructure: SGN-Server */
    public static final String SGN_SERVER_URL = "sgn.serverUrl";

    /** iOS DEP: JSON server token */
    public static final String APPLE_DEP_SERVER_TOKEN = "apple.dep.serverToken";

    /** iOS DEP: JSON account details */
    public static final String APPLE_DEP_ACCOUNT_DETAILS = "apple.dep.accountDetails";

    /** iOS DEP: cursor of last sync request  */
    public static final String APPLE_DEP_DEVICE_SYNC_CURSOR = "apple.dep.deviceSyncCursor";
    
    /** iOS DEP: cursor of fetch request  */
    public static final String APPLE_DEP_DEVICE_FETCH_CURSOR = "apple.dep.deviceFetchCursor";
    
    /** iOS DEP: Last time sync was triggered. */
    public static final String APPLE_DEP_DEVICE_SYNC_LAST_TIMESTAMP = "apple.dep.deviceSyncLastTimestamp";

    /** iOS DEP: JSON default profile */
    public static final String APPLE_DEP_DEFAULT_PROFILE = "apple.dep.defaultProfile";
    
    /** Prevent user initiated client unenrollment. */
    public static final String CLIENT_FEATURE_USER_INITIATED_UNENROLLMENT_DENIAL = "client.features.userInitiatedUnenrollmentDenial";

     //---------------------------------------------------------------------------------------------------------------------------------
     // ### CLOUD OBJECTS ###

     /** Prefix */
    public static final String CLOUD_PREFIX = "cloud.";
    /** Customer cloud: feature code prefix*/
    public static final String CLOUD_FEATURE_CODE_PREFIX = "cloud.feature.";
    /** Customer cloud: feature code expiration date postfix*/
    public static final String CLOUD_EXPIRY_DATE_SUFFIX = ".expiryDate";
    /** Customer cloud: customer Id */
    public static final String CLOUD_CUSTOMER_ID = "cloud.customer.id";
    /** Customer cloud: beta flag */
    public static final String CLOUD_BETA_FLAG = "cloud.beta.flag";
    /** Raw feature code: Mobilecontrol container browser */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_BROWSER = "f_mob_container_browser";
    /** Raw feature code: Mobilecontrol container docs */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_DOCS = "f_mob_container_docs";
    /** Raw feature code: Mobilecontrol container MCM */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_MCM = "f_mob_container_mcm";
    /** Raw feature code: Mobilecontrol container email */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_EMAIL = "f_mob_container_email";
    /** Raw feature code: Smsec*/
    public static final String CLOUD_RAW_FEATURE_CODE_F_SMSEC = "f_smsec";
    /** Raw feature code: Mobilecontrol */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB = "f_mob";
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/    
    public static final String CLOUD_FEATURE_F_MOB = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB;
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/    
    public static final String CLOUD_FEATURE_F_SMSEC = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_SMSEC;
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/  
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_EMAIL = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_EMAIL;
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/  
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_MCM = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_MCM;
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_DOCS = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_DOCS;
    /** Cloud feature code: For the prefix see CLOUD_FEATURE_CODE_PREFIX*/
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_BROWSER = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_BROWSER;
    /** Cloud never logged in flag: flag indicating that the cloud associated login never happened before.*/
    public static final String CLOUD_NEVER_LOGGED_IN = "cloud.never.logged.in";
    /** Cloud initialize flag: flag indicating that the cloud initially initialized the mobile control objects in the database.*/
    public static final String CLOUD_INITIALIZE = "cloud.initialize";

    /**
     * Property fields related to the device groups with this id will be in 
     * non-compliace with the conditions specified.
     */
    public static final String CLOUD_COMPLIANCE_POLICY_DEVICE_GROUP_RELATION = "cloud.compliance.";
    
    // ### CLOUD OBJECTS ### end ###
    //---------------------------------------------------------------------------------------------------------------------------------
    
    //---------------------------------------------------------------------------------------------------------------------------------
    /** Customer DEP LDAP configuration
     */
    public static final String CLOUD_DEP_LDAP = "cloud.dep.ldap";
    
    
    /**
     * Path to the SSL truststore file. Required for validating the connection
     * with external servers with TLS (LDAP)
     */
    public static final String SSL_TRUSTSTORE = "config.SSLTrustStore";
    
    /**
     * Password used for opening the SSL Truststore. Required for validating the 
     * connection with external servers with TLS (LDAP)
     */
    public static final String SSL_TRUSTSTORE_PASSWORD = "config.SSLTrustStorePassword";
    
    //---------------------------------------------------------------------------------------------------------------------------------
    /**
     * The customer's APNS certificate expired.
     */
    public static final String EVENT_LOCK_CUSTOMER_APNS_EXPIRED = "event.lock.customerApnsExpired";
    /**
     * The customer did not upload or generate an APNS certificate.
     */
    public static final String EVENT_LOCK_CUSTOMER_NO_APNS_CERTIFICATE = "event.lock.noCustomerApns";
    /**
     * The customer's APNS certificate was revoked.
     */
    public static final String EVENT_LOCK_CUSTOMER_APNS_REVOKED = "event.lock.customerApnsRevoked";
    
    /**
     * MaxFileSize (in bytes) for Android APKs.
     */
    public static final String MAX_FILESIZE_ANDROID_APK = "config.maxFileSize.androidApk";
    /**
     * MaxFileSize (in bytes) for iOS IPAs.
     */
    public static final String MAX_FILESIZE_IOS_IPA = "config.maxFileSize.iosIpa";
    /**
     * MaxFileSize (in bytes) for managed documents.
     */
    public static final String MAX_FILESIZE_MANAGEDDOCUMENT = "config.maxFileSize.managedDocument";
}
