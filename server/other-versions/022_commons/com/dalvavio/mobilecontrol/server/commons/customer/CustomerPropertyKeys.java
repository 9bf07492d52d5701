/*
 * Holds only string constants and one list, with no behaviour of its own. Most constants are
 * dotted key strings grouped by a leading segment (general, pwdpolicy, ssp, apple, reap, nac,
 * scep, ldap, android.afw, cloud and others). Some are bare prefixes or dot-led fragments that
 * form a full key only when joined with other text, and some are plain values such as 'HIGH' or
 * 'disabled' placed next to a related key. A few constants are built by joining a prefix constant
 * with a literal, so they are still compile-time constants. The final list picks 32 of the keys by
 * reference and holds no value constants.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Size;

/**
 * Switches off, for the whole class, the static-analysis rule S1192, which flags repeated string
 * literals; 'none' is the value of both NAC_TYPE_VALUE_NONE and USER_MANAGEMENT_MODE_NONE.
 */
@SuppressWarnings("squid:S1192")
public class CustomerPropertyKeys {

    /**
     * The only constructor is private, so no code outside this class can create an instance or
     * compile a subclass; every member is static and is read through the class name.
     */
    private CustomerPropertyKeys() {
    }

    /**
     * Seven platform switches whose key text equals the constant name, in upper case with
     * underscores, unlike the dotted keys further down; String.equals is case-sensitive, so
     * lookups must use this exact case.
     */
    public static final String PLATFORM_ANDROID_ENABLED = "PLATFORM_ANDROID_ENABLED";
    public static final String PLATFORM_IOS_ENABLED = "PLATFORM_IOS_ENABLED";
    public static final String PLATFORM_WINDOWSPHONE_ENABLED = "PLATFORM_WINDOWSPHONE_ENABLED";
    public static final String PLATFORM_WINDOWSDESKTOP_ENABLED = "PLATFORM_WINDOWSDESKTOP_ENABLED";
    public static final String PLATFORM_ANDROIDIOT_ENABLED = "PLATFORM_ANDROIDIOT_ENABLED";
    public static final String PLATFORM_WINDOWSIOT_ENABLED = "PLATFORM_WINDOWSIOT_ENABLED";
    public static final String PLATFORM_MACOS_ENABLED = "PLATFORM_MACOS_ENABLED";


    //general, mandatory, Boolean
    public static final String GENERAL_ALLOW_SSP_LOCATE = "general.locate";
    //general, mandatory, Boolean
    public static final String GENERAL_ALLOW_ADMIN_LOCATE = "general.allowAdminLocate";
    //Password
    public static final String PWDPOLICY_MIN_LENGTH = "pwdpolicy.minLength";
    /**
     * All nine 'pwdpolicy.' keys, including minLength just above, are in the list at the end of
     * the class, so a new key in this group is absent from that list until it is added there too.
     */
    public static final String PWDPOLICY_MIN_LOWERCASE = "pwdpolicy.minLowerCase";
    public static final String PWDPOLICY_MIN_UPPERCASE = "pwdpolicy.minUpperCase";
    public static final String PWDPOLICY_MIN_DIGITS = "pwdpolicy.minDigits";
    public static final String PWDPOLICY_MIN_LETTERS = "pwdpolicy.minLetters";
    public static final String PWDPOLICY_MIN_SYMBOLS = "pwdpolicy.minSymbols";
    public static final String PWDPOLICY_CHANGE_INTERVAL_DAYS = "pwdpolicy.changeIntervalDays";
    public static final String PWDPOLICY_HISTORY_LENGTH = "pwdpolicy.historyLength";
    public static final String PWDPOLICY_MAX_FAILED_LOGINS = "pwdpolicy.maxFailedLogins";
    /**
     * Three keys share 'serverLicense.advanced.'; none of them is in the list at the end of the
     * class.
     */
    public static final String ADVANCED_LICENSE_NUMBER_OF_LICENSES = "serverLicense.advanced.numberOfLicenses";
    public static final String ADVANCED_LICENSE_VALID_UNTIL = "serverLicense.advanced.licenseValidUntil";
    public static final String ADVANCED_LICENSE_ACTIVE_LICENSEKEY = "serverLicense.advanced.licenseActiveKey";
    public static final String NATIVE_IOS_ACTIVATION_LOCK_BYPASS_ENABLED = "native.ios.activationLockBypassEnabled";
    public static final String NATIVE_IOS_SYNC_DEVICE_NAME_ENABLED = "native.ios.syncDeviceNameEnabled";
    /**
     * Three sync interval keys that differ only in the middle segment (winphone, winmobile,
     * windesktop); all three are in the list at the end.
     */
    public static final String DMCLIENT_WINPHONE_OMADM_SYNC_INTERVAL = "dmclient.winphone.omaDmSyncInterval";
    public static final String DMCLIENT_WINMOBILE_OMADM_SYNC_INTERVAL = "dmclient.winmobile.omaDmSyncInterval";
    public static final String DMCLIENT_WINDESKTOP_OMADM_SYNC_INTERVAL = "dmclient.windesktop.omaDmSyncInterval";
    public static final String EMAIL_SETTINGS_DEFAULT_LANGUAGE = "email.default.language";
    public static final String EMAIL_SETTINGS_PERSONALNAME = "email.personalName";
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_RECIPIENTS = "email.eventHistory.adminmail.recipients";
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_TIMETABLE = "email.eventHistory.adminmail.timetable";
    public static final String EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_SEVERITY = "email.eventHistory.adminmail.severity";
    /**
     * Value strings, not keys. Each longer value begins with the shorter one: 'HIGH' starts
     * 'HIGH_MEDIUM', which starts 'HIGH_MEDIUM_LOW'. A startsWith or contains test would match
     * more than one of them, while equals keeps them apart.
     */
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH = "HIGH";
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH_MED = "HIGH_MEDIUM";
    public static final String EMAIL_SETTINGS_EVENT_SEVERITY_HIGH_MED_LOW = "HIGH_MEDIUM_LOW";
    /**
     * Six keys under 'tc.'; all six are in the list at the end of the class.
     */
    public static final String TC_FIRSTNAME = "tc.firstName";
    public static final String TC_LASTNAME = "tc.lastName";
    public static final String TC_EMAIL = "tc.email";
    public static final String TC_PHONE = "tc.phone";
    public static final String TC_MOBILE = "tc.mobile";
    public static final String TC_INFO = "tc.info";
    /**
     * Bare prefix ending in a dot. startsWith(SSP_PREFIX) is true for every key here that begins
     * with 'ssp.', such as 'ssp.wipedevice' or 'ssp.android.devicetemplateid'. It is false for the
     * fragments below that start with a dot, such as '.android.enabled'.
     */
    public static final String SSP_PREFIX = "ssp.";
    public static final String SSP_MAXALLOWED_DEVICES = "ssp.maxalloweddevices";
    public static final String SSP_SYNC_DEVICE = "ssp.syncdevice";
    public static final String SSP_LOCK_DEVICE = "ssp.lockdevice";
    /**
     * The key text is 'ssp.unLockdevice' with a capital L, while the lock key above is all lower
     * case; lookups must match this exact spelling.
     */
    public static final String SSP_UN_LOCK_DEVICE = "ssp.unLockdevice";
    public static final String SSP_WIPE_DEVICE = "ssp.wipedevice";
    public static final String SSP_WIPE_AFW_DEVICE = "ssp.wipeAfwdevice";
    public static final String SSP_LOCATE_DEVICE = "ssp.locatedevice";
    public static final String SSP_RECONFIGURE_DEVICE = "ssp.reconfiguredevice";
    public static final String SSP_SHOW_INSTALL_APP_INSTRUCTIONS = "ssp.showInstallAppInstruction";
    public static final String SSP_SHOW_VIOLATIONS = "ssp.showviolations";
    public static final String SSP_DELETE_DEVICE = "ssp.deletedevice";
    public static final String SSP_DECOMMISSION_DEVICE = "ssp.decommissiondevice";
    public static final String SSP_IOS_APP_ACTIVATE = "ssp.iosappactivate";
    // Reset App protection password
    public static final String SSP_RESET_APP_PROTECTION_PWD = "ssp.resetAppProtectionPwd";
    // Reset SME password
    public static final String SSP_RESET_SME_PWD = "ssp.resetSMEPwd";
    // Device ownership preselection
    public static final String SSP_DEVICE_OWNERSHIP_PRESELECT = "ssp.deviceOwnershipPreselect";
    // Reconfigure Dalvavio Mobile Control app
    public static final String SSP_RECONFIGURE_SMC_APP = "ssp.reconfigureSmcApp";
    public static final String SSP_LOST_MODE_ALLOWED = "ssp.lostModeAllowed";
    // scream for device finding
    public static final String SSP_DEVICE_SCREAM = "ssp.deviceScream";
    /**
     * Suffix fragments, not full keys: each starts with a dot and needs text in front of it to
     * make a key, and this class does not hold that leading text.
     */
    public static final String SSP_ANDROID_ENABLED = ".android.enabled";
    public static final String SSP_IOS_ENABLED = ".ios.enabled";
    public static final String SSP_MACOS_ENABLED = ".macos.enabled";
    public static final String SSP_WINPHONE_ENABLED = ".winphone.enabled";
    public static final String SSP_WINDESKTOP_ENABLED = ".windesktop.enabled";
    /**
     * Task bundle fragments come in corporate/personal pairs for Android, iOS, macOS and Windows
     * desktop; the Windows phone pair below uses 'profileid' in place of 'taskbundleid'.
     */
    public static final String SSP_TASKBUNDLE_ID_ANDROID_CORPORATE = ".android.taskbundleid.corporate";
    public static final String SSP_TASKBUNDLE_ID_ANDROID_PERSONAL = ".android.taskbundleid.personal";
    public static final String SSP_TASKBUNDLE_ID_IOS_CORPORATE = ".ios.taskbundleid.corporate";
    public static final String SSP_TASKBUNDLE_ID_IOS_PERSONAL = ".ios.taskbundleid.personal";
    public static final String SSP_TASKBUNDLE_ID_MACOS_CORPORATE = ".macos.taskbundleid.corporate";
    public static final String SSP_TASKBUNDLE_ID_MACOS_PERSONAL = ".macos.taskbundleid.personal";
    public static final String SSP_PROFILE_ID_WINPHONE_CORPORATE = ".winphone.profileid.corporate";
    public static final String SSP_PROFILE_ID_WINPHONE_PERSONAL = ".winphone.profileid.personal";
    public static final String SSP_TASKBUNDLE_ID_WINDESKTOP_CORPORATE = ".windesktop.taskbundleid.corporate";
    public static final String SSP_TASKBUNDLE_ID_WINDESKTOP_PERSONAL = ".windesktop.taskbundleid.personal";
    // Device template ids used by the SSP
    public static final String SSP_TEMPLATE_ID_ANDROID = "ssp.android.devicetemplateid";
    /**
     * These are full keys, unlike the fragments above and below: each already starts with 'ssp.'
     * and names a platform (iOS, winmobile, winphone and windesktop here, Android just above).
     * There is no macOS template key.
     */
    public static final String SSP_TEMPLATE_ID_IOS = "ssp.ios.devicetemplateid";

    public static final String SSP_TEMPLATE_ID_WINMOBILE = "ssp.winmobile.devicetemplateid";
    public static final String SSP_TEMPLATE_ID_WINPHONE = "ssp.winphone.devicetemplateid";
    public static final String SSP_TEMPLATE_ID_WINDESKTOP = "ssp.windesktop.devicetemplateid";
    /**
     * Device group fragments, one per platform, including macOS. Like the other dot-led constants,
     * they become keys only when text is placed before them.
     */
    public static final String SSP_DEVICE_GROUP_ID_ANDROID = ".android.devicegroupid";
    public static final String SSP_DEVICE_GROUP_ID_IOS = ".ios.devicegroupid";
    public static final String SSP_DEVICE_GROUP_ID_MACOS = ".macos.devicegroupid";
    public static final String SSP_DEVICE_GROUP_ID_WINPHONE = ".winphone.devicegroupid";
    public static final String SSP_DEVICE_GROUP_ID_WINDESKTOP = ".windesktop.devicegroupid";
    /**
     * Two fragments with no platform segment, so the same suffix text applies whatever text is put
     * before it.
     */
    public static final String SSP_GROUPNAME = ".groupname";
    public static final String SSP_DISPLAYNAME = ".displayname";
    public static final String SSP_HELPDOCUMENT_URL = "ssp.helpdocumenturl";
    @Size(max = 100000)
    public static final String SSP_AGREEMENT_TEXT = "ssp.agreementtext";
    /**
     * The enabled flag for the agreement text is a dot-led fragment, while the text itself has a
     * full 'ssp.' key; the post-install message below is split the same way.
     */
    public static final String SSP_AGREEMENT_ENABLED = ".agreementtext.enabled";
    //Post Install Message
    @Size(max = 100000)
    public static final String SSP_POST_INSTALL_MESSAGE = "ssp.postinstallmessage";
    public static final String SSP_POST_INSTALL_MESSAGE_ENABLED = ".postinstallmessage.enabled";
    /**
     * Android enforcement fragments as a corporate/personal pair, following the same naming shape
     * as the task bundle fragments above.
     */
    public static final String SSP_AFW_ENFORCEMENT_CORPORATE = ".android.afw.enforcement.corporate";
    public static final String SSP_AFW_ENFORCEMENT_PERSONAL = ".android.afw.enforcement.personal";
    //APPLE_PUSHSERVER
    public static final String APNS_REVOKED = "APNS revoked";
    /**
     * Unlike most keys here, the two APNS keys contain spaces and no dots, so they fall under none
     * of the dotted prefixes in this class.
     */
    public static final String APNS_EXPIRY_DATE = "APNS expiry date";
    /**
     * Only the keystore key and the Apple ID key from this block are in the list at the end; the
     * keystore password key and the signing keystore expiry key are not.
     */
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE = "APPLE_PUSHSERVER_PKCS12_KEYSTORE";
    public static final String APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD = "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD";
    public static final String TRUSTFUL_SIGNING_KEYSTORE_EXPIRY_DATE = "TRUSTFUL_SIGNING_KEYSTORE_EXPIRY_DATE";
    public static final String APPLE_PUSHSERVER_APPLEID = "APPLE_PUSHSERVER_APPLEID";

    //AirPlay
    public static final String APPLE_AIRPLAY_DESTINATIONS = "apple.airplay.destinations";
    //VPP service
    public static final String APPLE_VPP_AUTOASSIGN = "apple.vpp.autoassign";
    /**
     * Three lower-case value strings for the autoassign key above; under equals, a stored 'Device'
     * would match none of them.
     */
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_DISABLED = "disabled";
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_DEVICE = "device";
    public static final String APPLE_VPP_AUTOASSIGN_VALUE_USER = "user";
    /**
     * 'apple.vpp.stoken' is also the start of the three stoken detail keys that follow, so a
     * startsWith check on it matches all four.
     */
    public static final String APPLE_VPP_STOKEN = "apple.vpp.stoken";
    public static final String APPLE_VPP_STOKEN_APPLEID = "apple.vpp.stoken.appleid";
    public static final String APPLE_VPP_STOKEN_UPLOADDATE = "apple.vpp.stoken.uploaddate";
    public static final String APPLE_VPP_STOKEN_COUNTRY = "apple.vpp.stoken.country";
    public static final String APPLE_VPP_RETRY_AFTER = "apple.vpp.retryAfter";

    //REAP
    public static final String REAP_CERT_LEGACY_FINGERPRINT_V1 = "reap.cert.fingerprint.";
    /**
     * Prefixes ending in a dot, with the rest of the key appended. The legacy prefix
     * 'reap.cert.fingerprint.' is not the start of 'reap.cert.v2.fingerprint.', so a startsWith
     * check on one never picks up keys of the other. 'reap.cert.' starts both of them and the
     * b64data prefix.
     */
    public static final String REAP_CERT_FINGERPRINT_V2 = "reap.cert.v2.fingerprint.";
    /**
     * The version prefix is 'reap.version.', outside 'reap.cert.', even though the constant name
     * contains CERT.
     */
    public static final String REAP_CERT_VERSION = "reap.version.";
    public static final String REAP_CERT_DATA = "reap.cert.b64data.";
    public static final String REAP_ALLOW_SSE_ONLY = "reap.general.allowSSEOnly";

    //NAC
    public static final String NAC_CERT_LEGACY_FINGERPRINT_V1 = "nac.cert.fingerprint.";
    /**
     * The certificate prefixes have the same shape as the REAP ones above, but there is no
     * matching version prefix in this group.
     */
    public static final String NAC_CERT_FINGERPRINT_V2 = "nac.cert.v2.fingerprint.";
    public static final String NAC_CERT_DATA = "nac.cert.b64data.";
    /**
     * One key and seven value strings for it, from 'none' to 'central_wireless_integration'; all
     * are lower case with underscores, so equals needs that exact form.
     */
    public static final String NAC_TYPE = "nac.type";
    public static final String NAC_TYPE_VALUE_NONE = "none";
    public static final String NAC_TYPE_VALUE_CHECKPOINT = "checkpoint";
    public static final String NAC_TYPE_VALUE_CISCO_ISE = "cisco_ise";

    public static final String NAC_TYPE_VALUE_DALVAVIO_UTM = "dalvavio_utm";

    public static final String NAC_TYPE_VALUE_WEBSERVICE = "webservice";
    public static final String NAC_TYPE_VALUE_CUSTOM = "custom";

    public static final String NAC_TYPE_VALUE_CENTRAL_WIRELESS_INTEGRATION = "central_wireless_integration";

    /**
     * These credential keys also begin with 'nac.', so a startsWith check on 'nac.' covers them
     * along with the certificate prefixes and the type key.
     */
    public static final String CISCO_ISE_USER_NAME = "nac.ciscoise.username";
    public static final String CISCO_ISE_PASSWORD = "nac.ciscoise.password";
    public static final String CISCO_ISE_REDIRECT_URL = "nac.ciscoise.redirectUrl";
    public static final String CHECKPOINT_USER_NAME = "nac.checkpoint.username";
    public static final String CHECKPOINT_PASSWORD = "nac.checkpoint.password";

    //SCEP
    public static final String SCEP_SERVERURL = "scep.serverURL";
    public static final String SCEP_SERVERCHALLENGEURL = "scep.serverChallengeURL";
    public static final String SCEP_CHALLENGEUSER = "scep.challengeUsr";
    public static final String SCEP_CHALLENGEPASSWORD = "scep.challengePwd";
    public static final String SCEP_CHALLENGELENGTH = "scep.challengeLength";
    public static final String SCEP_CHALLENGECHARACTERS = "scep.challengeCharacters"; // Pattern or keyword like ALPHANUMERIC
    public static final String SCEP_USEHTTPPROXY = "scep.useHttpProxy";

    // Cloud SCEP
    public static final String DUO_SCEP_SERVERURL = "duo.scep.serverURL";
    /**
     * A fixed default for the server URL key above. The challenge URL default two lines down is
     * the same address without its last two path segments. The plain SCEP keys have no defaults.
     */
    public static final String DUO_SCEP_SERVERURL_DEFAULT = "https://duo101cms.csspki.com/SCEP/api/scep";
    public static final String DUO_SCEP_SERVERCHALLENGEURL = "duo.scep.serverChallengeURL";
    public static final String DUO_SCEP_SERVERCHALLENGEURL_DEFAULT = "https://duo101cms.csspki.com/SCEP";
    /**
     * Each key in this cloud block is the matching plain SCEP key with one extra leading segment;
     * for example, 'scep.challengeUsr' gains that segment here. The two sets therefore never share
     * a key string.
     */
    public static final String DUO_SCEP_CHALLENGEUSER = "duo.scep.challengeUsr";
    public static final String DUO_SCEP_CHALLENGEPASSWORD = "duo.scep.challengePwd";
    public static final String DUO_SCEP_CHALLENGELENGTH = "duo.scep.challengeLength";
    public static final String DUO_SCEP_CHALLENGECHARACTERS = "duo.scep.challengeCharacters"; // Pattern or keyword like ALPHANUMERIC
    public static final String DUO_SCEP_USEHTTPPROXY = "duo.scep.useHttpProxy";


    // User management mode: "external", "internal", "cloud" or "none"
    @Size(max = 8)
    public static final String USER_MANAGEMENT_MODE = "general.usermanagement.mode";
    public static final String USER_MANAGEMENT_MODE_EXTERNAL = "external";
    public static final String USER_MANAGEMENT_MODE_INTERNAL = "internal";
    public static final String USER_MANAGEMENT_MODE_CLOUD = "cloud";
    public static final String USER_MANAGEMENT_MODE_NONE = "none";

    // LDAP server configuration
    public static final String LDAPSERVERCONFIG_PREFIX = "ldap.";
    /**
     * Every key in this block begins with LDAPSERVERCONFIG_PREFIX and uses capitalised segments
     * such as 'ldap.Url.Primary', so exact case matters. 'cloud.dep.ldap' further down does not
     * start with 'ldap.' and falls outside this prefix.
     */
    public static final String LDAPSERVERCONFIG_DISPLAYNAME = "ldap.DisplayName";
    public static final String LDAPSERVERCONFIG_INTERNALDIRECTORY = "ldap.InternalDirectory";
    public static final String LDAPSERVERCONFIG_URL_PRIMARY = "ldap.Url.Primary";
    public static final String LDAPSERVERCONFIG_URL_BACKUP = "ldap.Url.Backup";
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_LOGIN_FIELD = "ldap.AlternativeLoginField";
    public static final String LDAPSERVERCONFIG_ALTERNATIVE_GUID = "ldap.AlternativeGuid";
    public static final String LDAPSERVERCONFIG_LOOKUP_SEARCH_BASE = "ldap.Lookup.SearchBase";
    public static final String LDAPSERVERCONFIG_LOOKUP_USER = "ldap.Lookup.User";
    public static final String LDAPSERVERCONFIG_LOOKUP_PASSWORD = "ldap.Lookup.Password";
    public static final String LDAPSERVERCONFIG_FIELD_EMAIL = "ldap.Field.EmailAddress";
    public static final String LDAPSERVERCONFIG_FIELD_USERNAME = "ldap.Field.Username";
    public static final String LDAPSERVERCONFIG_FIELD_FIRSTNAME = "ldap.Field.Firstname";
    public static final String LDAPSERVERCONFIG_FIELD_LASTNAME = "ldap.Field.Lastname";
    public static final String LDAPSERVERCONFIG_SSP_LOGIN_GROUP = "ldap.Ssp.LoginGroup";
    public static final String LDAPSERVERCONFIG_TYPE = "ldap.Type";

    public static final String SERVER_FQDN = "core.ServerFqdn";

    // legacy root certificate for certificate creation
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT = "X509_ROOT_CERT";
    /**
     * Three legacy root-certificate keys in upper case with underscores and no dots; the CA and RA
     * keys below follow the same style.
     */
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PUBLIC_KEY = "X509_ROOT_CERT_PUBLIC_KEY";
    public static final String PROPERTY_X509_LEGACY_ROOT_CERT_PRIVATE_KEY = "X509_ROOT_CERT_PRIVATE_KEY";

    // key = "<base64 string>" where string is the encoded ca-certificate for certificate creation
    public static final String PROPERTY_X509_CA_PKCS12 = "X509_CA_PKCS12";

    // key = "<base64 string>" where string is the encoded ra-certificate for certificate creation
    public static final String PROPERTY_X509_RA_PKCS12 = "X509_RA_PKCS12";

    /**
     * Three licence keys under one shared prefix; none of them is in the list at the end of the
     * class.
     */
    public static final String SAMSUNG_KNOX_LICENSE_KEY = "samsung.knox.licenseKey";
    public static final String SAMSUNG_KNOX_NUMBER_OF_LICENSES = "samsung.knox.numberOfLicenses";
    public static final String SAMSUNG_KNOX_LICENSE_VALID_UNTIL = "samsung.knox.licenseValidUntil";

    /**
     * Four client URL keys with no dot segment. The two APK URL keys are not in the list at the
     * end, while the other two are.
     */
    public static final String ANDROID_CLIENT_URL = "androidClientUrl";
    public static final String ANDROID_CLIENT_SMSEC_URL = "androidClientSmSecUrl";
    public static final String ANDROID_CLIENT_APK_URL = "androidClientApkUrl";
    public static final String ANDROID_CLIENT_APK_SMSEC_URL = "androidClientSmSecApkUrl";
    public static final String ANDROID_BAIDU_PUSH_ENABLED = "android.baiduPushEnabled";
    public static final String ANDROID_CLIENT_SYNC_INTERVAL = "android.ClientSyncInterval";

    /**
     * Android for Work
     */
    public static final String ANDROID_FOR_WORK_DOMAIN = "android.afw.domain";
    public static final String ANDROID_FOR_WORK_EMAIL = "android.afw.email";
    public static final String ANDROID_FOR_WORK_SERVICE_ACCOUNT = "android.afw.serviceAccount";
    public static final String ANDROID_FOR_WORK_ENTERPRISE_ID = "android.afw.enterpriseId";
    public static final String ANDROID_FOR_WORK_PROJECT_ID = "android.afw.projectId";
    public static final String ANDROID_FOR_WORK_PRIVATE_KEY_ID = "android.afw.privateKeyId";
    public static final String ANDROID_FOR_WORK_PRIVATE_KEY = "android.afw.privateKey";
    public static final String ANDROID_FOR_WORK_CLIENT_ID = "android.afw.clientId";
    /**
     * Prefix for the page id keys. The eleven constants below each append a category word to it;
     * for example, 'android.afw.pageid.' + 'travel' gives 'android.afw.pageid.travel'.
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_PREFIX = "android.afw.pageid.";
    public static final String ANDROID_FOR_WORK_USED_EMAIL = "android.afw.used.email";
    /**
     * These are built from the prefix constant rather than a literal. Java rejects a simple-name
     * use of a static field in another static initializer that comes before its declaration, so
     * these lines must stay below the prefix. Joining two constants with + still yields a
     * compile-time constant.
     */
    public static final String ANDROID_FOR_WORK_PAGE_ID_ENTERPRISE = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "enterprise";
    public static final String ANDROID_FOR_WORK_PAGE_ID_BUSINESS = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "business";
    public static final String ANDROID_FOR_WORK_PAGE_ID_TRAVEL = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "travel";
    public static final String ANDROID_FOR_WORK_PAGE_ID_PRODUCTIVITY = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "productivity";
    public static final String ANDROID_FOR_WORK_PAGE_ID_COMMUNICATION = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "communication";
    public static final String ANDROID_FOR_WORK_PAGE_ID_FINANCIAL = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "financial";
    public static final String ANDROID_FOR_WORK_PAGE_ID_MEDIA = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "media";
    public static final String ANDROID_FOR_WORK_PAGE_ID_SOCIAL = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "social";
    public static final String ANDROID_FOR_WORK_PAGE_ID_EDUCATION = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "education";
    public static final String ANDROID_FOR_WORK_PAGE_ID_UTILITIES = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "utilities";
    public static final String ANDROID_FOR_WORK_PAGE_ID_OTHER = ANDROID_FOR_WORK_PAGE_ID_PREFIX + "other";
    public static final String ANDROID_FOR_WORK_LAST_PLAYSTORE_UPDATE = "android.afw.lastPlaystoreUpdate";
    public static final String ANDROID_FOR_WORK_LAST_APPROVED_APP_SYNCHRONIZATION = "android.afw.lastApprovedAppSynchronization";
    public static final String ANDROID_FOR_WORK_SIGNUP_COMPLETION_TOKEN = "android.afw.signUpCompletionToken";
    public static final String ANDROID_FOR_WORK_ENTERPRISE_TOKEN = "android.afw.enterpriseToken";
    public static final String ANDROID_FOR_WORK_ENROLLMENT_TYPE = "android.afw.enrollmentType";
    /**
     * A value string containing spaces, not a key; it goes with the enrollment type key just
     * above.
     */
    public static final String ANDROID_FOR_WORK_ENROLLMENT_TYPE_MGA = "Managed Google Accounts";
    public static final String ANDROID_FOR_WORK_FORBIDDEN_NOT_ENROLLED = "android.afw.forbiddenNotEnrolled";
    // SGN
    public static final String SGN_SERVER_URL = "sgn.serverUrl";
    /**
     * Apple Business Manager / Device Enrollment
     */
    public static final String APPLE_DEP_SERVER_TOKEN = "apple.dep.serverToken";
    public static final String APPLE_DEP_ACCOUNT_DETAILS = "apple.dep.accountDetails";
    public static final String APPLE_DEP_DEVICE_SYNC_CURSOR = "apple.dep.deviceSyncCursor";
    public static final String APPLE_DEP_DEVICE_FETCH_CURSOR = "apple.dep.deviceFetchCursor";
    public static final String APPLE_DEP_DEVICE_SYNC_LAST_TIMESTAMP = "apple.dep.deviceSyncLastTimestamp";
    public static final String APPLE_DEP_DEFAULT_PROFILE = "apple.dep.defaultProfile";
    /**
     * Unlike its neighbours, this key is under 'client.features.'; it is the last entry in the
     * list at the end of the class.
     */
    public static final String CLIENT_FEATURE_USER_INITIATED_UNENROLLMENT_DENIAL = "client.features.userInitiatedUnenrollmentDenial";
    // Cloud Feature Codes
    public static final String CLOUD_PREFIX = "cloud.";
    /**
     * CLOUD_EXPIRY_DATE_SUFFIX below is a separate dot-led fragment that goes after other text;
     * appended to 'cloud.feature.f_mob', it would give 'cloud.feature.f_mob.expiryDate'.
     */
    public static final String CLOUD_FEATURE_CODE_PREFIX = "cloud.feature.";
    public static final String CLOUD_EXPIRY_DATE_SUFFIX = ".expiryDate";
    public static final String CLOUD_CUSTOMER_ID = "cloud.customer.id";
    public static final String CLOUD_BETA_FLAG = "cloud.beta.flag";
    /**
     * Raw feature codes with no prefix. 'f_mob' is the start of all four container codes, so
     * startsWith('f_mob') would also match 'f_mob_container_email' and the rest, while equals
     * keeps them apart.
     */
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_BROWSER = "f_mob_container_browser";
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_DOCS = "f_mob_container_docs";
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_MCM = "f_mob_container_mcm";
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_EMAIL = "f_mob_container_email";
    public static final String CLOUD_RAW_FEATURE_CODE_F_SMSEC = "f_smsec";
    public static final String CLOUD_RAW_FEATURE_CODE_F_MOB = "f_mob";
    /**
     * Each prefixed feature key is 'cloud.feature.' plus one raw code above, for example
     * 'cloud.feature.f_smsec'. Raw and prefixed forms are both kept, so a caller has to compare
     * against the form its data holds.
     */
    public static final String CLOUD_FEATURE_F_MOB = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB;
    public static final String CLOUD_FEATURE_F_SMSEC = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_SMSEC;
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_EMAIL = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_EMAIL;
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_MCM = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_MCM;
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_DOCS = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_DOCS;
    public static final String CLOUD_FEATURE_F_MOB_CONTAINER_BROWSER = CLOUD_FEATURE_CODE_PREFIX + CLOUD_RAW_FEATURE_CODE_F_MOB_CONTAINER_BROWSER;
    /**
     * Two more keys built from CLOUD_PREFIX by compile-time concatenation: 'cloud.never.logged.in'
     * and 'cloud.initialize'.
     */
    public static final String CLOUD_NEVER_LOGGED_IN = CLOUD_PREFIX + "never.logged.in";
    public static final String CLOUD_INITIALIZE = CLOUD_PREFIX + "initialize";
    /**
     * Prefix of the record name "cloud.compliance.<id>".
     */
    public static final String CLOUD_COMPLIANCE_POLICY_DEVICE_GROUP_RELATION = "cloud.compliance.";
    public static final String CLOUD_DEP_LDAP = "cloud.dep.ldap";
    /**
     * The truststore keys are under 'config.', as are the three max file size keys below, so a
     * startsWith check on 'config.' covers all five.
     */
    public static final String SSL_TRUSTSTORE = "config.SSLTrustStore";
    public static final String SSL_TRUSTSTORE_PASSWORD = "config.SSLTrustStorePassword";
    /**
     * Three keys under 'event.lock.'; the middle one reads 'noCustomerApns', with its words in a
     * different order from its constant name.
     */
    public static final String EVENT_LOCK_CUSTOMER_APNS_EXPIRED = "event.lock.customerApnsExpired";
    public static final String EVENT_LOCK_CUSTOMER_NO_APNS_CERTIFICATE = "event.lock.noCustomerApns";
    public static final String EVENT_LOCK_CUSTOMER_APNS_REVOKED = "event.lock.customerApnsRevoked";
    public static final String MAX_FILESIZE_ANDROID_APK = "config.maxFileSize.androidApk";
    public static final String MAX_FILESIZE_IOS_IPA = "config.maxFileSize.iosIpa";
    public static final String MAX_FILESIZE_MANAGEDDOCUMENT = "config.maxFileSize.managedDocument";

    /**
     * Fixed list of 32 keys in the order written. unmodifiableList makes add, remove and set throw
     * UnsupportedOperationException. contains matches only a whole, equal key string, and keys
     * such as the push keystore password or the APK URLs are absent. Every entry is a compile-time
     * constant declared above, so static initialisation order does not change the contents.
     */
    public static final List<String> MTA_CLONED_CUSTOMER_PROPERTIES_WHITELIST = Collections.unmodifiableList(Arrays.asList(
            ANDROID_BAIDU_PUSH_ENABLED,
            ANDROID_CLIENT_SYNC_INTERVAL,
            ANDROID_CLIENT_SMSEC_URL,
            ANDROID_CLIENT_URL,
            APPLE_PUSHSERVER_APPLEID,
            APPLE_PUSHSERVER_PKCS12_KEYSTORE,
            NATIVE_IOS_ACTIVATION_LOCK_BYPASS_ENABLED,
            NATIVE_IOS_SYNC_DEVICE_NAME_ENABLED,
            DMCLIENT_WINDESKTOP_OMADM_SYNC_INTERVAL,
            DMCLIENT_WINMOBILE_OMADM_SYNC_INTERVAL,
            DMCLIENT_WINPHONE_OMADM_SYNC_INTERVAL,
            EMAIL_SETTINGS_DEFAULT_LANGUAGE,
            EMAIL_SETTINGS_PERSONALNAME,
            EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_RECIPIENTS,
            EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_TIMETABLE,
            EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_SEVERITY,
            PWDPOLICY_MIN_LENGTH,
            PWDPOLICY_MIN_LOWERCASE,
            PWDPOLICY_MIN_UPPERCASE,
            PWDPOLICY_MIN_DIGITS,
            PWDPOLICY_MIN_LETTERS,
            PWDPOLICY_MIN_SYMBOLS,
            PWDPOLICY_CHANGE_INTERVAL_DAYS,
            PWDPOLICY_HISTORY_LENGTH,
            PWDPOLICY_MAX_FAILED_LOGINS,
            TC_FIRSTNAME,
            TC_LASTNAME,
            TC_EMAIL,
            TC_PHONE,
            TC_MOBILE,
            TC_INFO,
            CLIENT_FEATURE_USER_INITIATED_UNENROLLMENT_DENIAL
    ));
}
