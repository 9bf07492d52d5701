package com.dalvavio.mobilecontrol.server.customer;

/**
 * This class provides customer related property keys like names of entries in CUSTOMERPROPERTY table
 * 
 */
public class CustomerPropertyKeys {
    
    /** Android platform is enabled */
    public static final String PLATFORM_ANDROID_ENABLED = "PLATFORM_ANDROID_ENABLED";
    
    /** iOS platform is enabled */
    public static final String PLATFORM_IOS_ENABLED = "PLATFORM_IOS_ENABLED";
    
    /** Windows Phone platform is enabled */
    public static final String PLATFORM_WINDOWSPHONE_ENABLED = "PLATFORM_WINDOWSPHONE_ENABLED";
    
    /** key, if devices locate feature is available in self service portal*/
    public static final String GENERAL_ALLOW_SSP_LOCATE = "general.locate";
    
    /** key, if devices locate feature is available for administrators of MC */
    public static final String GENERAL_ALLOW_ADMIN_LOCATE = "general.allowAdminLocate";
    
    /** Password Policy Parameter: minimum length */
    public static final String PWDPOLICY_MIN_LENGTH = "pwdpolicy.minLength";
    
    /** Password Policy Parameter: minimum number of lower case characters  */
    public static final String PWDPOLICY_MIN_LOWERCASE = "pwdpolicy.minLowerCase";
    
    /** Password Policy Parameter: minimum number of upper case characters */
    public static final String PWDPOLICY_MIN_UPPERCASE = "pwdpolicy.minUpperCase";
    
    /** Password Policy Parameter: minimum number of numbers */
    public static final String PWDPOLICY_MIN_DIGITS = "pwdpolicy.minDigits";
    
    /** Password Policy Parameter: minimun number of symbols (not numbers, not characters) */
    public static final String PWDPOLICY_MIN_SYMBOLS = "pwdpolicy.minSymbols";
    
    /** Password Policy Parameter: change the password periodically, interval in number of days  */
    public static final String PWDPOLICY_CHANGE_INTERVAL_DAYS = "pwdpolicy.changeIntervalDays";
    
    /** Password Policy Parameter: prohibit reuse of the last N passwords */
    public static final String PWDPOLICY_HISTORY_LENGTH = "pwdpolicy.historyLength";
    
    /** Password Policy Parameter: maximum number of failed logins until user is locked out  */
    public static final String PWDPOLICY_MAX_FAILED_LOGINS = "pwdpolicy.maxFailedLogins";
    
    /** Number of licensed devices for in-house licence */
    public static final String ADVANCED_LICENSE_NUMBER_OF_LICENSES = "serverLicense.advanced.numberOfLicenses";
    
    /** In-house license valid until date */
    public static final String ADVANCED_LICENSE_VALID_UNTIL = "serverLicense.advanced.licenseValidUntil";
    
    /** In-house active license key */
    public static final String ADVANCED_LICENSE_ACTIVE_LICENSEKEY = "serverLicense.advanced.licenseActiveKey";
    
    /** Scan also system applications (0/1) */
    public static final String SMSEC_SCAN_SYSTEM_APPS = "smsec.scanSystemApplications";
    
    /** Detect potentially unwanted applications (PUAs) [0/1] */
    public static final String SMSEC_DETECT_PUAS = "smsec.detectPUAs";
    
    /** Scan SD card (0/1) */
    public static final String SMSEC_SCAN_SDCARD = "smsec.scanSDCard";
    
    /** Scan newly installed apps (0/1) */
    public static final String SMSEC_SCAN_ON_INSTALL = "smsec.scanOnInstall";
    
    /** Write scanner output to log files (0/1) */
    public static final String SMSEC_VERBOSE_TRACING = "smsec.verboseTracing";
    
    /** Allow end user to ignore apps (0/1) */
    public static final String SMSEC_ALLOW_USER_TO_IGNORE_APPS = "smsec.allowUserToIgnoreApps";
    
    /** SAV scan interval */
    public static final String SMSEC_SCAN_INTERVAL = "smsec.scanInterval";
    
    /** SAV online scan mode (0/1) */
    public static final String SMSEC_ONLINE_SCAN_MODE = "smsec.onlineScanMode";
    
    /** SAV web filtering mode (0/1) */
    public static final String SMSEC_WEBFILTERING_MODE = "smsec.webfilteringMode";
    
    /** SAV scan notifications (0/1) */
    public static final String SMSEC_SCAN_NOTIFICATIONS = "smsec.scanNotifications";
    
    /** SAV storage observer (0/1) */
    public static final String SMSEC_STORAGE_OBSERVER = "smsec.storageObserver";
    
    /** SAV app reputation mode (0,1,2) */
    public static final String SMSEC_APP_REPUTATION_MODE = "smsec.appReputationMode";
    
    /** SAV app reputation system whitelist - applications that are whitelisted and cannot be removed from this list by an administrator */
    public static final String SMSEC_APP_REPUTATION_SYSTEM_WHITELIST = "smsec.appReputation.systemWhitelist";
    
    /** SAV app reputation admin whitelist - custom applications that are whitelisted and can be edited by an administrator */
    public static final String SMSEC_APP_REPUTATION_ADMIN_WHITELIST = "smsec.appReputation.adminWhitelist";
    
    /** iOS: Force use of the legacy location method */
    public static final String CLIENT_IOS_FORCE_LEGACY_LOCATION_METHOD = "client.ios.forceLegacyLocationMethod";
    
    /** iOS: minimum time gap in seconds between two Sync calls via XML for same device */
    public static final String CLIENT_IOS_XMLCOMM_MIN_SYNC_GAP_SECONDS = "client.ios.xmlCommMinSyncGapSeconds";

    /** iOS: minimum time gap in seconds between two Sync calls via Property for same device */
    public static final String CLIENT_IOS_PROPCOMM_MIN_SYNC_GAP_SECONDS = "client.ios.propCommMinSyncGapSeconds";
    
    /** Native iOS clients: Enable Activation Lock bypass */
    public static final String NATIVE_IOS_ACTIVATION_LOCK_BYPASS_ENABLED = "native.ios.activationLockBypassEnabled";
    
    /** Windows Phone native DM client: OMA DM sync interval */
    public static final String DMCLIENT_WINPHONE_OMADM_SYNC_INTERVAL = "dmclient.winphone.omaDmSyncInterval";

    /** Customer specific originator for Dalvavio MobileControl emails */
    public static final String EMAIL_SETTINGS_ORIGINATOR = "email.originator";
    
    /** Customer specific default language for Dalvavio MobileControl emails */
    public static final String EMAIL_SETTINGS_DEFAULT_LANGUAGE = "email.default.language";

    /** Technical enabler: first name */
    public static final String TC_FIRSTNAME = "tc.firstName";
    
    /** Technical enabler: last name */
    public static final String TC_LASTNAME = "tc.lastName";
    
    /** Technical enabler: email */
    public static final String TC_EMAIL = "tc.email";
    
    /** Technical enabler: phone */
    public static final String TC_PHONE = "tc.phone";
    
    /** Technical enabler: mobile */
    public static final String TC_MOBILE = "tc.mobile";
    
    /** Technical enabler: info */
    public static final String TC_INFO = "tc.info";
    
    /** Maximum number of devices allowed per user in SSP */
    public static final String SSP_MAXALLOWED_DEVICES = "ssp.maxalloweddevices";
    
    /** SSP device operation 'sync device' is allowed */
    public static final String SSP_SYNC_DEVICE = "ssp.syncdevice";
    
    /** SSP device operation 'lock device' is allowed */
    public static final String SSP_LOCK_DEVICE = "ssp.lockdevice";

    /** SSP device operation 'un-lock device' is allowed */
    public static final String SSP_UN_LOCK_DEVICE = "ssp.unLockdevice";
    
    /** SSP device operation 'wipe device' is allowed */
    public static final String SSP_WIPE_DEVICE = "ssp.wipedevice";
    
    /** SSP device operation 'locate device' is allowed */
    public static final String SSP_LOCATE_DEVICE = "ssp.locatedevice";
    
    /** SSP device operation 'reconfigure device' is allowed */
    public static final String SSP_RECONFIGURE_DEVICE = "ssp.reconfiguredevice";
    
    /** SSP device operation 'show violations' is allowed */
    public static final String SSP_SHOW_VIOLATIONS = "ssp.showviolations";
    
    /** SSP device operation 'delete device' is allowed */
    public static final String SSP_DELETE_DEVICE = "ssp.deletedevice";
    
    /** SSP device operation 'decommission device' is allowed */
    public static final String SSP_DECOMMISSION_DEVICE = "ssp.decommissiondevice";
    
    /** SSP device operation 'iOS app activate' is allowed */
    public static final String SSP_IOS_APP_ACTIVATE = "ssp.iosappactivate";
    
    /** SSP device operation 'reset app protection password' is allowed */
    public static final String SSP_RESET_APP_PROTECTION_PWD = "ssp.resetAppProtectionPwd";
    
    /** SSP device operation 'reset SME password' is allowed */
    public static final String SSP_RESET_SME_PWD = "ssp.resetSMEPwd";
    
    /** SSP device operation 'reconfigure SMC app' is allowed */
    public static final String SSP_RECONFIGURE_SMC_APP = "ssp.reconfigureSmcApp";
    
    /** SSP preselection of the device ownership */
    public static final String SSP_DEVICE_OWNERSHIP_PRESELECT = "ssp.deviceOwnershipPreselect";

    
    /**
     * Constants from here that begin with a dot are suffix fragments, not full keys. Appending one
     * straight to this prefix would give a double dot, e.g. "ssp." + ".android.enabled" =
     * "ssp..android.enabled", so a further segment has to sit between them. Fragments and full
     * "ssp." keys are mixed below, so check the leading character before using one as a key.
     */
    public static final String SSP_PREFIX = "ssp.";
    
    /** Customer specific, Android platform is visible and can be used for enrollment in SSP */
    public static final String SSP_ANDROID_ENABLED = ".android.enabled";
    
    /** Customer specific, iOS platform is visible and can be used for enrollment in SSP */
    public static final String SSP_IOS_ENABLED = ".ios.enabled";
    
    /** Customer specific, Windows Phone platform is visible and can be used for enrollment in SSP */
    public static final String SSP_WINPHONE_ENABLED = ".winphone.enabled";
    
    /** ID of Android task bundle*/
    public static final String SSP_TASKBUNDLE_ID_ANDROID = ".android.taskbundleid";
    
    /** ID of iOS task bundle*/
    public static final String SSP_TASKBUNDLE_ID_IOS = ".ios.taskbundleid";
    
    /** ID of Windows Phone profile*/
    public static final String SSP_PROFILE_ID_WINPHONE = ".winphone.profileid";
    
    
    /** ID of the SSP template for android devices */
    public static final String SSP_TEMPLATE_ID_ANDROID = "ssp.android.devicetemplateid";
    
    /** ID of the SSP template for iOS devices */
    public static final String SSP_TEMPLATE_ID_IOS = "ssp.ios.devicetemplateid";
    
    /** ID of the SSP template for winmobile devices */
    public static final String SSP_TEMPLATE_ID_WINMOBILE = "ssp.winmobile.devicetemplateid";
    
    /** ID of the SSP template for winphone devices */
    public static final String SSP_TEMPLATE_ID_WINPHONE = "ssp.winphone.devicetemplateid";
    
    
    /** Connect a user to an android device group on enrollment */
    public static final String SSP_DEVICE_GROUP_ID_ANDROID = ".android.devicegroupid";
    
    /** Connect a user to an iOS device group on enrollment */
    public static final String SSP_DEVICE_GROUP_ID_IOS = ".ios.devicegroupid";
    
    /** Connect a user to a Windows phone device group on enrollment */
    public static final String SSP_DEVICE_GROUP_ID_WINPHONE = ".winphone.devicegroupid";
    
    
    /** Group name for this platform */
    public static final String SSP_GROUPNAME = ".groupname";
    
    /** Displayname for enrollment for this platform (customer specific) */
    public static final String SSP_DISPLAYNAME = ".displayname"; 
    
    /** URL of the help document displayed in SSP */
    public static final String SSP_HELPDOCUMENT_URL = "ssp.helpdocumenturl";
    
    /** Customized text of agreement that is displayed on pre enrollment page */
    public static final String SSP_AGREEMENT_TEXT = "ssp.agreementtext";
    /**
     * Fragment, not a full key: unlike SSP_AGREEMENT_TEXT above, it has no "ssp." prefix and
     * starts with a dot.
     */
    public static final String SSP_AGREEMENT_ENABLED = ".agreementtext.enabled";
    
    /** Customized text that is displayed on post enrollment page after having enrolled successfully */
    public static final String SSP_POST_INSTALL_MESSAGE = "ssp.postinstallmessage";
    /**
     * Fragment like SSP_AGREEMENT_ENABLED; the matching text key SSP_POST_INSTALL_MESSAGE is a
     * full "ssp." key.
     */
    public static final String SSP_POST_INSTALL_MESSAGE_ENABLED = ".postinstallmessage.enabled";
    
    /** Apple Push Notification Service status (expired/revoked)*/
    public static final String APNS_REVOKED = "APNS revoked";
    /**
     * Like APNS_REVOKED, this contains a space and follows neither the dotted nor the upper-case
     * style, so it must be used exactly as spelled.
     */
    public static final String APNS_EXPIRED = "APNS expired";
    
    /** Apple Push notification service keystore */
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE = "APPLE_PUSHSERVER_PKCS12_KEYSTORE";
    
    /** Apple Push notification service keystore password */
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD = "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD";
    
    /** Apple id used to generate APNS certificate */
    public static final String APPLE_PUSHSERVER_APPLEID = "APPLE_PUSHSERVER_APPLEID";
    
    /** list of airplay destination managed devices (Apple TV) */
    public static final String APPLE_AIRPLAY_DESTINATIONS = "apple.airplay.destinations";
    
    /** Apple VPP token */
    public static final String APPLE_VPP_STOKEN = "apple.vpp.stoken";
    /**
     * The token metadata keys extend the token key itself, so a prefix match on "apple.vpp.stoken"
     * returns the token and all three of these.
     */
    public static final String APPLE_VPP_STOKEN_APPLEID = "apple.vpp.stoken.appleid";
    /**
     * Pairs with the token key; keep it in step when the token is replaced.
     */
    public static final String APPLE_VPP_STOKEN_UPLOADDATE = "apple.vpp.stoken.uploaddate";
    /**
     * Third metadata key for the same token.
     */
    public static final String APPLE_VPP_STOKEN_COUNTRY = "apple.vpp.stoken.country";
    
    /** REAP certificates are prefixed with following name */
    public static final String REAP_CERT_FINGERPRINT = "reap.cert.fingerprint.";
    /**
     * Ends with a dot so a per-certificate part can be appended. The key column holds at most 100
     * characters; this prefix is 18, leaving 82 for the appended part, while the fingerprint
     * prefix above is 22, leaving 78.
     */
    public static final String REAP_CERT_DATA = "reap.cert.b64data.";
    
    /** NAC certificates are prefixed with following name */
    public static final String NAC_CERT_FINGERTPRINT = "nac.cert.fingerprint.";
    /**
     * Same scheme as the REAP pair: "nac.cert.b64data." is 17 characters, leaving 83 of the 100
     * allowed, and "nac.cert.fingerprint." is 21, leaving 79. The fingerprint constant is spelled
     * NAC_CERT_FINGERTPRINT.
     */
    public static final String NAC_CERT_DATA = "nac.cert.b64data.";
    
    /** NAC type keys */
    public static final String NAC_TYPE = "nac.type";
    /**
     * These NAC_TYPE_VALUE_* strings are values stored under NAC_TYPE, not property keys. They are
     * lower case and must match the stored value exactly.
     */
    public static final String NAC_TYPE_VALUE_NONE = "none";
    public static final String NAC_TYPE_VALUE_CHECKPOINT = "checkpoint";
    public static final String NAC_TYPE_VALUE_CISCO_ISE = "cisco_ise";
    public static final String NAC_TYPE_VALUE_DALVAVIO_UTM = "dalvavio_utm";
    /**
     * "none" is also used by USER_MANAGEMENT_MODE_NONE, so the value alone does not show which
     * setting it came from.
     */
    public static final String NAC_TYPE_VALUE_CUSTOM = "custom";
    
    /** CISCO ISE credentials */
    public static final String CISCO_ISE_USER_NAME = "nac.ciscoise.username";
    /**
     * Shares the "nac.ciscoise." prefix with the user name and redirect URL keys.
     */
    public static final String CISCO_ISE_PASSWORD = "nac.ciscoise.password";
    public static final String CISCO_ISE_REDIRECT_URL = "nac.ciscoise.redirectUrl";
    
    /** Check Point credentials */
    public static final String CHECKPOINT_USER_NAME = "nac.checkpoint.username";
    /**
     * Shares the "nac.checkpoint." prefix with the user name key.
     */
    public static final String CHECKPOINT_PASSWORD = "nac.checkpoint.password";
    
    /** SCEP server url (device gets data from scep sever) */
    public static final String SCEP_SERVERURL = "scep.serverURL";
    
    /** SCEP challenge server URL */
    public static final String SCEP_SERVERCHALLENGEURL = "scep.serverChallengeURL";
    
    /** SCEP dynamic challege user */
    public static final String SCEP_CHALLENGEUSER = "scep.challengeUsr";
    
    /** SCEP dynamic challege password */
    public static final String SCEP_CHALLENGEPASSWORD = "scep.challengePwd";
    
    /** SCEP dynamic challenge length */
    public static final String SCEP_CHALLENGELENGTH = "scep.challengeLength";

    /** SCEP dynamic characters allowed in challenge */
    public static final String SCEP_CHALLENGECHARACTERS = "scep.challengeCharacters";
    
    /** SCEP use http proxy */
    public static final String SCEP_USEHTTPPROXY = "scep.useHttpProxy";

    /** Compliance settings */
    public static final String COMPLIANCESETTINGS_ADMINMAIL_RECIPIENTS = "compliance.adminmail.recipients";
    /**
     * Sits under the same "compliance.adminmail." prefix as the recipients key.
     */
    public static final String COMPLIANCESETTINGS_ADMINMAIL_TIMETABLE = "compliance.adminmail.timetable";
    
    /** Local or external user repository */
    public static final String USER_MANAGEMENT_MODE = "general.usermanagement.mode";
    /**
     * USER_MANAGEMENT_MODE_* are values stored under USER_MANAGEMENT_MODE, not keys.
     */
    public static final String USER_MANAGEMENT_MODE_EXTERNAL = "external";
    public static final String USER_MANAGEMENT_MODE_INTERNAL = "internal";
    public static final String USER_MANAGEMENT_MODE_NONE = "none";
    
    /** LDAP Server Configurations */
    public static final String LDAPSERVERCONFIG_DISPLAYNAME = "ldap.DisplayName";
    /**
     * LDAP keys use mixed case after "ldap.", unlike most dotted keys here, and must keep that
     * exact spelling to match stored rows.
     */
    public static final String LDAPSERVERCONFIG_INTERNALDIRECTORY = "ldap.InternalDirectory";
    public static final String LDAPSERVERCONFIG_URL_PRIMARY = "ldap.Url.Primary";
    public static final String LDAPSERVERCONFIG_URL_BACKUP = "ldap.Url.Backup";
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_LOGIN_FIELD = "ldap.AlternativeLoginField";
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_GUID = "ldap.AlternativeGuid";
    public static final String LDAPSERVERCONFIG_LOOKUP_SEARCH_BASE = "ldap.Lookup.SearchBase";
    public static final String LDAPSERVERCONFIG_LOOKUP_USER = "ldap.Lookup.User";
    public static final String LDAPSERVERCONFIG_LOOKUP_PASSWORD = "ldap.Lookup.Password";
    public static final String LDAPSERVERCONFIG_FIELD_PHONENUMBER = "ldap.Field.Phonenumber";
    public static final String LDAPSERVERCONFIG_FIELD_EMAIL = "ldap.Field.EmailAddress";
    public static final String LDAPSERVERCONFIG_FIELD_USERNAME = "ldap.Field.Username";
    public static final String LDAPSERVERCONFIG_FIELD_FIRSTNAME = "ldap.Field.Firstname";
    public static final String LDAPSERVERCONFIG_FIELD_LASTNAME = "ldap.Field.Lastname";
    public static final String LDAPSERVERCONFIG_SSP_LOGIN_GROUP = "ldap.Ssp.LoginGroup";
    public static final String LDAPSERVERCONFIG_SSP_LOGIN_NAME_TEMPLATE = "ldap.Ssp.LoginNameTemplate";
    /**
     * Last key in the "ldap." group.
     */
    public static final String LDAPSERVERCONFIG_TYPE = "ldap.Type";
    
    /** Core settings */
    public static final String SERVER_FQDN = "core.ServerFqdn";
    
    /** X509 legacy root certificate and keys */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT = "X509_ROOT_CERT";
    /**
     * The legacy root certificate, its public key and its private key are three separate
     * properties and are read and written independently.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PUBLIC_KEY = "X509_ROOT_CERT_PUBLIC_KEY";
    /**
     * Upper-case underscore style, like the APPLE_PUSHSERVER keys, not the dotted style.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PRIVATE_KEY = "X509_ROOT_CERT_PRIVATE_KEY";
    
    /** X509 CA and RA certificates */
    public static final String PROPERTY_X509_CA_PKCS12 = "X509_CA_PKCS12";
    /**
     * Second PKCS#12 entry; the CA and RA stores are separate properties.
     */
    public static final String PROPERTY_X509_RA_PKCS12 = "X509_RA_PKCS12";
    
    /** Samsung KNOX license settings */
    public static final String SAMSUNG_KNOX_LICENSE_KEY = "samsung.knox.licenseKey";
    /**
     * The KNOX keys mirror the advanced license trio: key, number of licenses and valid-until.
     */
    public static final String SAMSUNG_KNOX_NUMBER_OF_LICENSES = "samsung.knox.numberOfLicenses";
    /**
     * Third KNOX license key.
     */
    public static final String SAMSUNG_KNOX_LICENSE_VALID_UNTIL = "samsung.knox.licenseValidUntil";
    
    /** SMC agent Google Play url */
    public static final String ANDROID_CLIENT_URL = "androidClientUrl";
    
    /** Maintenance key for Android APK download URL via HTTP */
    public static final String ANDROID_CLIENT_APK_URL = "androidClientApkUrl";

	/**
	 * Dotted key in the "sgn." namespace.
	 */
	public final static String SGN_SERVER_URL = "sgn.serverUrl";
}
