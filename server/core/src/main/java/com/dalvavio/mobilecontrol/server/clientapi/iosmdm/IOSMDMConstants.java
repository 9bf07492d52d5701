/*
 * Gathers the string keys and values used in iOS MDM messages: the keys a command request or
 * device reply carries, the status values a device reports, check-in message types and their
 * fields, and the keys inside replies for device information, security info, certificates, apps,
 * profiles and error chains, plus app install states and AirPlay mirroring parameters. The class
 * holds no instance state and exposes only static fields. Several strings repeat across fields,
 * such as Status, ErrorChain, ManagementFlags and Managed, so the right field depends on which
 * message is being read, not on the string.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Konstanten-Liste für iOS MDM Kommandos.
 */

public abstract class IOSMDMConstants {

    /**
     * In the iOS MDM protocol a device reply carries its status under this key, with values such
     * as Idle, Acknowledged, NotNow, Error or CommandFormatError.
     */
    public static final String REQUEST_PROPERTY_STATUS = "Status";

    public static final String STATUS_IDLE                    = "Idle";
    public static final String STATUS_ACKNOWLEDGED            = "Acknowledged";
    public static final String STATUS_NOTNOW                  = "NotNow";
    public static final String STATUS_ERROR                   = "Error";
    public static final String STATUS_COMMANDFORMATERROR      = "CommandFormatError";
    public static final String STATUS_RESULT_PARSE_ERROR      = "ResultParseError";

    /**
     * AppAlreadyInstalled is the only reason value defined for this key.
     */
    public static final String PROPERTY_REJECTION_REASON = "RejectionReason";

    //errors
    public static final String REJECTION_REASON_APP_ALREADY_INSTALLED = "AppAlreadyInstalled";

    /**
     * Same strings as ERROR_CHAIN and ERROR_CHAIN_CODE further down, so either pair reads the same
     * keys.
     */
    public static final String PROPERTY_ERROR_CHAIN = "ErrorChain";
    public static final String PROPERTY_ERROR_CODE  = "ErrorCode";

    public static final String PROPERTY_UDID = "UDID";

    public static final String REQUEST_PROPERTY_COMMAND_UUID      = "CommandUUID";
    public static final String REQUEST_PROPERTY_COMMAND           = "Command";
    public static final String REQUEST_PROPERTY_REQUEST_TYPE      = "RequestType";
    public static final String REQUEST_PROPERTY_SETTINGS          = "Settings";
    public static final String REQUEST_PROERTY_ITEM               = "Item";
    public static final String REQUEST_PROPERTY_APP_ATTRIBUTES    = "ApplicationAttributes";
    public static final String REQUEST_PROPERTY_APP_IDENTIFIER    = "Identifier";
    public static final String REQUEST_PROPERTY_ATTRIBUTES        = "Attributes";
    public static final String REQUEST_PROPERTY_VPN_UUID          = "VPNUUID";
    /**
     * Same value as IOSMDMCommand.INSTALL_APP; the next field likewise equals
     * IOSMDMCommand.REQUEST_AIRPLAY_MIRRORING.
     */
    public static final String REQUEST_PROPERTY_INSTALL_APP       = "InstallApplication";
    public static final String REQUEST_PROPERTY_AIRPLAY_MIRRORING = "RequestMirroring";

    public static final String PROPERTY_SECURITY_INFO = "SecurityInfo";

    public static final String PROPERTY_GLOBAL_RESTRICTIONS = "GlobalRestrictions";
    /**
     * Lowercase, unlike most keys here; keys are compared as exact strings, so the case matters.
     */
    public static final String PROPERTY_BOOL_RESTRICTIONS = "restrictedBool";
    public static final String PROPERTY_VALUE_RESTRICTIONS = "restrictedValue";

    /**
     * The three check-in message types; the value under CHECKIN_PROPERTY_MESSAGETYPE says which
     * one a check-in is.
     */
    public static final String CHECKIN_MESSAGETYPE_AUTHENTICATE = "Authenticate";
    public static final String CHECKIN_MESSAGETYPE_TOKENUPDATE = "TokenUpdate";
    public static final String CHECKIN_MESSAGETYPE_CHECKOUT = "CheckOut";

    public static final String CHECKIN_PROPERTY_MESSAGETYPE = "MessageType";
    public static final String CHECKIN_PROPERTY_PUSHMAGIC = "PushMagic";
    public static final String CHECKIN_PROPERTY_TOKEN = "Token";
    public static final String CHECKIN_PROPERTY_TOPIC = "Topic";
    public static final String CHECKIN_PROPERTY_UNLOCKTOKEN = "UnlockToken";

    //infos
    public static final String DEVICE_INFO_QUERY_RESPONSE = "QueryResponses";
    /**
     * Keys read from the QueryResponses dictionary of a device information reply.
     */
    public static final String DEVICE_INFO_IMEI = "IMEI";
    public static final String DEVICE_INFO_PHONENUMBER = "PhoneNumber";
    public static final String DEVICE_INFO_WIFIMAC = "WiFiMAC";
    public static final String DEVICE_INFO_CELLULAR_TECHNOLOGY = "CellularTechnology";
    public static final String DEVICE_INFO_BATTERY_LEVEL = "BatteryLevel";
    public static final String DEVICE_INFO_EASDEVICEIDENTIFIER = "EASDeviceIdentifier";
    public static final String DEVICE_INFO_OSVERSION = "OSVersion";
    public static final String DEVICE_INFO_MODEL = "Model";
    public static final String DEVICE_INFO_DEVICE_NAME = "DeviceName";

    /**
     * Placeholder text for a value that is not known, three dashes rather than null or an empty
     * string.
     */
    public static final String VALUE_UNKNOWN = "---";

    //cell technology
    public static final String CELL_TECH_GSM = "GSM";
    public static final String CELL_TECH_CDMA = "CDMA";

    //security info
    public static final String SECURITY_INFO_HARDWAREENCRYPTIONCAPS = "HardwareEncryptionCaps";
    /**
     * Readable encryption levels covering none, block-level only, file-level only and both.
     */
    public static final String SECURITY_INFO_ENCRYPTION_NONE = "None";
    public static final String SECURITY_INFO_ENCRYPTION_BLOCK = "Block-level encryption";
    public static final String SECURITY_INFO_ENCRYPTION_FILE = "File-level encryption";
    public static final String SECURITY_INFO_ENCRYPTION_BLOCK_AND_FILE = "Block-level and file-level encryption";

    // certificates
    public static final String CERTIFICATES_CERTIFICATE_LIST = "CertificateList";
    /**
     * Keys of each entry in the certificate list.
     */
    public static final String CERTIFICATES_COMMON_NAME = "CommonName";
    public static final String CERTIFICATES_DATA = "Data";
    public static final String CERTIFICATES_IS_IDENTITY = "IsIdentity";

    //managed apps
    public static final String MANAGED_APPS_LIST = "ManagedApplicationList";
    /**
     * The same Status string as REQUEST_PROPERTY_STATUS, here used for one app's entry in the
     * managed application list.
     */
    public static final String MANAGED_APPS_STATUS = "Status";
    public static final String MANAGED_APPS_HAS_CONFIG = "HasConfiguration";
    public static final String MANAGED_APPS_HAS_FEEDBACK = "HasFeedback";
    /**
     * Same ManagementFlags key as INSTALL_APP_MNGT_FLAGS.
     */
    public static final String MANAGED_APPS_MNGT_FLAGS = "ManagementFlags";
    
    //installed apps
    public static final String INSTALLED_APPS_LIST = "InstalledApplicationList";
    public static final String INSTALLED_APPS_BUNDLE_SIZE = "BundleSize";
    public static final String INSTALLED_APPS_DYNAMIC_SIZE = "DynamicSize";    
    public static final String INSTALLED_APPS_IDENTIFIER = "Identifier";
    public static final String INSTALLED_APPS_NAME = "Name";
    public static final String INSTALLED_APPS_VERSION = "ShortVersion";
    
    /**
     * Same value as IOSMDMCommand.REQUEST_PROFILES.
     */
    public static final String INSTALLED_PROFILE_LIST = "ProfileList";

    // installed profiles
    public static final String INSTALLED_PROFILE_DESCRIPTION = "PayloadDescription";
    /**
     * Keys of each entry in the profile list; all use the Payload prefix except IsManaged,
     * IsEncrypted and HasRemovalPasscode.
     */
    public static final String INSTALLED_PROFILE_NAME = "PayloadDisplayName";
    public static final String INSTALLED_PROFILE_IDENTIFIER = "PayloadIdentifier";
    public static final String INSTALLED_PROFILE_UUID = "PayloadUUID";
    public static final String INSTALLED_PROFILE_ISMANAGED = "IsManaged";
    public static final String INSTALLED_PROFILE_ISENRYPTED = "IsEncrypted";
    public static final String INSTALLED_PROFILE_HASREMOVALPASSCODE = "HasRemovalPasscode";
    public static final String INSTALLED_PROFILE_TYPE = "PayloadType";

    public static final String INSTALLED_PROFILE_ENCRYPTED_PAYLOAD_CONTENT = "EncryptedPayloadContent";

    //installed provisioning profiles
    public static final String INTALLED_PROVISIONING_PROFILE_LIST = "ProvisioningProfileList";
    /**
     * Each entry of the provisioning profile list carries Name, UUID and ExpiryDate.
     */
    public static final String INTALLED_PROVISIONING_PROFILE_NAME = "Name";
    public static final String INSTALLED_PROVISIONING_PROFILE_UUID = "UUID";
    public static final String INTALLED_PROVISIONING_PROFILE_EXPIRYDATE = "ExpiryDate";

    //error chain
    public static final String ERROR_CHAIN = "ErrorChain";
    /**
     * Keys of each entry in an error chain; USEnglishDescription holds the readable text.
     */
    public static final String ERROR_CHAIN_CODE = "ErrorCode";
    public static final String ERROR_CHAIN_DOMAIN = "ErrorDomain";
    public static final String ERROR_CHAIN_DESCRIPTION = "USEnglishDescription";

    // install application,  Parameter
    public static final String INSTALL_APP_STOREID = "iTunesStoreID";
    /**
     * Request keys for InstallApplication; an app is named either by iTunesStoreID or by
     * ManifestURL.
     */
    public static final String INSTALL_APP_MANIFEST_URL = "ManifestURL";
    public static final String INSTALL_APP_MNGT_FLAGS = "ManagementFlags";
    public static final String INSTALL_APP_OPTIONS = "Options";
    public static final String INSTALL_APP_PURCHASE_METHOD = "PurchaseMethod";
    /**
     * ChangeManagementState with the value Managed asks the device to take over management of an
     * app that is already installed; INSTALL_APP_STATE_MANAGED has the same string but names a
     * resulting state.
     */
    public static final String INSTALL_APP_CHANGE_MANGEMENT_MODE = "ChangeManagementState";
    public static final String INSTALL_APP_CHANGE_MNGT_MODE_MANGED = "Managed";
    /**
     * Key of an app's state in the reply; the INSTALL_APP_STATE_ values below are states it can
     * hold.
     */
    public static final String INSTALL_APP_RESULT_STATE = "State";
    public static final String INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED = "ManagedButUninstalled";
    public static final String INSTALL_APP_STATE_MANAGED = "Managed";
    public static final String INSTALL_APP_STATE_USER_INSTALLED = "UserInstalledApp";
    public static final String INSTALL_APP_STATE_MNGMT_REJECTED = "ManagementRejected";
    /**
     * Also listed in INSTALL_APP_IN_PROGRESS_STATES.
     */
    public static final String INSTALL_APP_STATE_USER_INSTALLING = "Installing";
    public static final String INSTALL_APP_STATE_NEEDS_REDEMPTION = "NeedsRedemption";
    /**
     * Unmodifiable list of ten states treated as still in progress; add or set on it throws
     * UnsupportedOperationException, and contains is case-sensitive, so installing in lower case
     * would not match.
     */
    public static final List<String> INSTALL_APP_IN_PROGRESS_STATES = Collections.unmodifiableList(
        Arrays.asList("Prompting",
                      "PromptingForLogin",
                      "Installing",
                      "ValidatingPurchase",
                      "PromptingForUpdate",
                      "PromptingForManagement",
                      "PromptingForUpdateLogin",
                      "Updating",
                      "ValidatingUpdate",
                      "Queued"));

    //airplay mirroring
    public static final String AIRPLAY_DESTINATIONNAME = "DestinationName";
    /**
     * Destination keys for RequestMirroring; either a name or a device ID identifies the target.
     */
    public static final String AIRPLAY_DESTINATIONDEVICEID = "DestinationDeviceID";
    public static final String AIRPLAY_SCANTIME = "ScanTime";
    public static final String AIRPLAY_PASSWORD = "Password";

    /**
     * Key of the mirroring outcome in the reply; Prompting is the only outcome value defined here.
     */
    public static final String AIRPLAY_RESULT = "MirroringResult";
    public static final String AIRPLAY_RESULT_PARAM_PROMPTING = "Prompting";
}
