/*
 * Collects the property keys, status values and error codes used when reading and writing iOS
 * device management messages, grouped by the message they belong to. Most members are compile-time
 * string or int constants. The two lowercase members are computed at class initialization from
 * their mixed-case counterparts with StringUtils.lowerCase. Several keys share a value across
 * groups, so comparing a received key against one constant matches every constant with that value.
 */
package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class IOSMDMConstants {

  /**
   * Same value as MANAGED_APPS_STATUS, so either constant matches a "Status" key.
   */
  public static final String REQUEST_PROPERTY_STATUS = "Status";

  public static final String STATUS_IDLE = "Idle";
  public static final String STATUS_ACKNOWLEDGED = "Acknowledged";
  public static final String STATUS_NOTNOW = "NotNow";
  public static final String STATUS_ERROR = "Error";
  public static final String STATUS_COMMANDFORMATERROR = "CommandFormatError";
  public static final String STATUS_RESULT_PARSE_ERROR = "ResultParseError";

  /**
   * The value carries a prefix that the constant name omits, so the name alone does not reveal the
   * string being matched.
   */
  public static final String STATUS_RESULT_NOT_SUPERVISED = "WallpaperResultNotSupervised";

  public static final String PROPERTY_REJECTION_REASON = "RejectionReason";
  public static final String REJECTION_REASON_APP_ALREADY_INSTALLED = "AppAlreadyInstalled";

  /**
   * Same values as ERROR_CHAIN and ERROR_CHAIN_CODE further down, so each pair is interchangeable
   * in comparisons.
   */
  public static final String PROPERTY_ERROR_CHAIN = "ErrorChain";
  public static final String PROPERTY_ERROR_CODE = "ErrorCode";

  public static final String PROPERTY_UDID = "UDID";

  public static final String REQUEST_PROPERTY_COMMAND_UUID = "CommandUUID";
  public static final String REQUEST_PROPERTY_COMMAND = "Command";
  public static final String REQUEST_PROPERTY_REQUEST_TYPE = "RequestType";
  public static final String REQUEST_PROPERTY_SETTINGS = "Settings";
  public static final String REQUEST_PROERTY_ITEM = "Item";
  public static final String REQUEST_PROPERTY_APP_ATTRIBUTES = "ApplicationAttributes";
  public static final String REQUEST_PROPERTY_APP_IDENTIFIER = "Identifier";
  public static final String REQUEST_PROPERTY_ATTRIBUTES = "Attributes";
  public static final String REQUEST_PROPERTY_VPN_UUID = "VPNUUID";

  /**
   * Same value as IOSMDMCommand.INSTALL_APP; likewise the mirroring and schedule-update properties
   * below, and PROPERTY_SECURITY_INFO, repeat request-type strings defined in IOSMDMCommand.
   */
  public static final String REQUEST_PROPERTY_INSTALL_APP = "InstallApplication";

  public static final String REQUEST_PROPERTY_AIRPLAY_MIRRORING = "RequestMirroring";

  public static final String REQUEST_PROPERTY_SCHEDULE_OS_UPDATE = "ScheduleOSUpdate";

  public static final String PROPERTY_SECURITY_INFO = "SecurityInfo";

  public static final String PROPERTY_GLOBAL_RESTRICTIONS = "GlobalRestrictions";
  public static final String PROPERTY_BOOL_RESTRICTIONS = "restrictedBool";
  /**
   * These two values start with a lowercase letter, unlike the capitalized keys around them, so
   * exact-case matching must keep that spelling.
   */
  public static final String PROPERTY_VALUE_RESTRICTIONS = "restrictedValue";

  // ----------------------------------------------------------------------
  // Checkin Protocol Message constants
  public static final String CHECKIN_MESSAGETYPE_AUTHENTICATE = "Authenticate";
  public static final String CHECKIN_MESSAGETYPE_TOKENUPDATE = "TokenUpdate";
  public static final String CHECKIN_MESSAGETYPE_CHECKOUT = "CheckOut";

  public static final String CHECKIN_PROPERTY_MESSAGETYPE = "MessageType";
  public static final String CHECKIN_PROPERTY_PUSHMAGIC = "PushMagic";
  public static final String CHECKIN_PROPERTY_TOKEN = "Token";
  public static final String CHECKIN_PROPERTY_TOPIC = "Topic";
  public static final String CHECKIN_PROPERTY_UNLOCKTOKEN = "UnlockToken";

  // -----------------------------------------------------------------------
  // DeviceInformation constants
  public static final String DEVICE_INFO_QUERY_RESPONSE = "QueryResponses";
  public static final String DEVICE_INFO_PHONENUMBER = "PhoneNumber";
  public static final String DEVICE_INFO_WIFIMAC = "WiFiMAC";
  public static final String DEVICE_INFO_BATTERY_LEVEL = "BatteryLevel";
  public static final String DEVICE_INFO_EASDEVICEIDENTIFIER = "EASDeviceIdentifier";

  public static final String DEVICE_INFO_OSVERSION = "OSVersion";
  public static final String DEVICE_INFO_MODEL = "Model";
  public static final String DEVICE_INFO_DEVICE_NAME = "DeviceName";

  /**
   * A literal of three hyphens, not null or an empty string.
   */
  public static final String VALUE_UNKNOWN = "---";

  // ------------------------------------------------------------------------
  // Security Information constants
  public static final String SECURITY_INFO_HARDWAREENCRYPTIONCAPS = "HardwareEncryptionCaps";
  public static final String SECURITY_INFO_PASSCODEPRESENT = "PasscodePresent";
  /**
   * Unlike the key constants above, these four values are descriptive phrases with spaces, one for
   * each combination of block-level and file-level encryption, including neither.
   */
  public static final String SECURITY_INFO_ENCRYPTION_NONE = "None";
  public static final String SECURITY_INFO_ENCRYPTION_BLOCK = "Block-level encryption";
  public static final String SECURITY_INFO_ENCRYPTION_FILE = "File-level encryption";
  public static final String SECURITY_INFO_ENCRYPTION_BLOCK_AND_FILE = "Block-level and file-level encryption";

  // ------------------------------------------------------------------------
  // installed certificates constants
  public static final String CERTIFICATES_CERTIFICATE_LIST = "CertificateList";
  public static final String CERTIFICATES_COMMON_NAME = "CommonName";
  public static final String CERTIFICATES_DATA = "Data";
  public static final String CERTIFICATES_IS_IDENTITY = "IsIdentity";

  // ------------------------------------------------------------------------
  // managedapps list constants
  public static final String MANAGED_APPS_LIST = "ManagedApplicationList";
  public static final String MANAGED_APPS_STATUS = "Status";
  public static final String MANAGED_APPS_HAS_CONFIG = "HasConfiguration";
  public static final String MANAGED_APPS_HAS_FEEDBACK = "HasFeedback";
  public static final String MANAGED_APPS_MNGT_FLAGS = "ManagementFlags";

  // ------------------------------------------------------------------------
  // installed apps list constants
  public static final String INSTALLED_APPS_LIST = "InstalledApplicationList";
  public static final String INSTALLED_APPS_BUNDLE_SIZE = "BundleSize";
  public static final String INSTALLED_APPS_DYNAMIC_SIZE = "DynamicSize";
  public static final String INSTALLED_APPS_IDENTIFIER = "Identifier";
  public static final String INSTALLED_APPS_NAME = "Name";
  public static final String INSTALLED_APPS_VERSION = "ShortVersion";

  // ------------------------------------------------------------------------
  // installed profiles list constants
  public static final String INSTALLED_PROFILE_LIST = "ProfileList";
  public static final String INSTALLED_PROFILE_DESCRIPTION = "PayloadDescription";
  public static final String INSTALLED_PROFILE_NAME = "PayloadDisplayName";
  public static final String INSTALLED_PROFILE_IDENTIFIER = "PayloadIdentifier";
  public static final String INSTALLED_PROFILE_UUID = "PayloadUUID";
  public static final String INSTALLED_PROFILE_ISMANAGED = "IsManaged";
  public static final String INSTALLED_PROFILE_ISENRYPTED = "IsEncrypted";
  public static final String INSTALLED_PROFILE_HASREMOVALPASSCODE = "HasRemovalPasscode";
  public static final String INSTALLED_PROFILE_TYPE = "PayloadType";
  public static final String INSTALLED_PROFILE_ENCRYPTED_PAYLOAD_CONTENT = "EncryptedPayloadContent";

  // ------------------------------------------------------------------------
  // installed provisioning profiles list constants
  public static final String INTALLED_PROVISIONING_PROFILE_LIST = "ProvisioningProfileList";
  public static final String INTALLED_PROVISIONING_PROFILE_NAME = "Name";
  public static final String INSTALLED_PROVISIONING_PROFILE_UUID = "UUID";
  public static final String INTALLED_PROVISIONING_PROFILE_EXPIRYDATE = "ExpiryDate";

  // ------------------------------------------------------------------------
  // available OS Updates constants
  public static final String AVAILABLE_OS_UPDATES = "AvailableOSUpdates";
  public static final String AVAILABLE_OS_UPDATE_VERSION = "Version";
  public static final String AVAILABLE_OS_UPDATE_CRITICAL = "IsCritical";
  public static final String AVAILABLE_OS_UPDATE_PRODUCT_KEY = "ProductKey";

  // -------------------------------------------------------------------------
  // Error Chain constants
  public static final String ERROR_CHAIN = "ErrorChain";
  public static final String ERROR_CHAIN_CODE = "ErrorCode";
  public static final String ERROR_CHAIN_DOMAIN = "ErrorDomain";
  public static final String ERROR_CHAIN_DESCRIPTION = "USEnglishDescription";

  // error code profile not installed
  public static final int ERROR_CODE_PROFILE_NOT_INSTALLED = 12075;

  // ------------------------------------------------------------------------
  // Install/removeApp constants
  public static final String INSTALL_APP_STOREID = "iTunesStoreID";
  public static final String INSTALL_APP_MANIFEST_URL = "ManifestURL";
  public static final String INSTALL_APP_MNGT_FLAGS = "ManagementFlags";
  public static final String INSTALL_APP_OPTIONS = "Options";
  public static final String INSTALL_APP_PURCHASE_METHOD = "PurchaseMethod";

  public static final String INSTALL_APP_CHANGE_MANGEMENT_MODE = "ChangeManagementState";
  /**
   * Same value as INSTALL_APP_STATE_MANAGED below, so a "Managed" string matches both the
   * management-mode option and the result state.
   */
  public static final String INSTALL_APP_CHANGE_MNGT_MODE_MANGED = "Managed";

  public static final String INSTALL_APP_RESULT_STATE = "State";
  /**
   * The lowercase twin on the next line is computed from this constant during class
   * initialization, so a change to this value carries over to it without further edits.
   */
  public static final String INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED = "ManagedButUninstalled";
  // @see IOSMDMConstants.INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED
  public static final String INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED_LOWER_CASE = StringUtils.lowerCase(INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED);
  public static final String INSTALL_APP_STATE_MANAGED = "Managed";
  public static final String INSTALL_APP_STATE_USER_INSTALLED = "UserInstalledApp";
  public static final String INSTALL_APP_STATE_MNGMT_REJECTED = "ManagementRejected";
  /**
   * Same value as the "Installing" entry in INSTALL_APP_IN_PROGRESS_STATES, so a state equal to
   * this constant also counts as in progress under that list.
   */
  public static final String INSTALL_APP_STATE_USER_INSTALLING = "Installing";
  public static final String INSTALL_APP_STATE_NEEDS_REDEMPTION = "NeedsRedemption";

  /**
   * Ten states are wrapped in Collections.unmodifiableList, so any add, remove or set throws
   * UnsupportedOperationException. This field must stay above its lowercase counterpart: static
   * fields initialize in textual order, and because a List is not a compile-time constant, the
   * stream below would see null and fail class initialization if the two were swapped. The derived
   * list keeps the same order and count.
   */
  public static final List<String> INSTALL_APP_IN_PROGRESS_STATES = Collections.unmodifiableList(Arrays.asList(
          "Prompting", "PromptingForLogin", "Installing",
          "ValidatingPurchase", "PromptingForUpdate", "PromptingForManagement",
          "PromptingForUpdateLogin", "Updating", "ValidatingUpdate", "Queued"));

  // @see IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES
  public static final List<String> INSTALL_APP_IN_PROGRESS_STATES_LOWER_CASE = INSTALL_APP_IN_PROGRESS_STATES.stream()
          .map(key -> StringUtils.lowerCase(key))
          .collect(Collectors.toList());

  // ------------------------------------------------------------------------
  // airplay and schedule update constants
  public static final String AIRPLAY_DESTINATIONNAME = "DestinationName";
  public static final String AIRPLAY_DESTINATIONDEVICEID = "DestinationDeviceID";
  public static final String AIRPLAY_SCANTIME = "ScanTime";
  public static final String AIRPLAY_PASSWORD = "Password";

  public static final String AIRPLAY_RESULT = "MirroringResult";
  public static final String AIRPLAY_RESULT_PARAM_PROMPTING = "Prompting";

  public static final String SCHEDULE_OS_UPDATE_RESULT = "UpdateResults";

  /**
   * Two distinct codes, 12048 and 2213, both carry the no-update-available name, so a check for
   * that case must compare against both constants; 12050 is the separate failed-check code.
   */
  public static final int ERROR_CODE_CHECK_OS_UPDATE_FAILED = 12050;
  public static final int ERROR_CODE_CHECK_OS_UPDATE_NO_UPDATE_AVAILABLE1 = 12048;
  public static final int ERROR_CODE_CHECK_OS_UPDATE_NO_UPDATE_AVAILABLE2 = 2213;

}
