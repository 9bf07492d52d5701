/*
 * Holds the string keys under which per-transition properties are stored, grouped by concern:
 * enrollment, messages, lock and wipe, app and profile installs, polling counters, platform
 * policies, error details and remote-session data. The final class with a private constructor
 * serves only as a constant holder. All 52 values are distinct, and any new key must stay distinct
 * so that two properties never share a name.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * Transition property keys
 *
 *
 */
public final class TransitionPropertyKeys {

  private TransitionPropertyKeys() {
    // INTENTIONALLY BLANK
  }

  /**
   * Each value is a compile-time String constant and is copied into the classes that use it, so a
   * changed value takes effect there only after those classes are recompiled.
   */
  public static final String ENROLLMENT_TOKEN = "enrollmentToken";

  public static final String ENROLLMENT_EMAIL = "enrollmentEmail";

  public static final String ENROLLMENT_PASSWORD = "enrollmentPassword";

  public static final String ENROLLMENT_USER = "enrollmentUser";

  /**
   * The string spells the word differently from the constant name, and the string, not the name,
   * is the key that lookups see.
   */
  public static final String PRESERVE_DATA_PLAN = "pereserveDataPlan";

  public static final String DISALLOW_PROXIMITY_SETUP = "disallowProximitySetup";

  public static final String ENROLLMENT_IS_AFW_ENROLLMENT = "isAfwEnrollment";

  public static final String ENROLLMENT_AFW_EMM_MANAGED_USER_ENROLLMENT = "afwEmmManagedUserEnrollment";

  public static final String ENROLLMENT_AFW_DEVICE_OWNER_ENROLLMENT = "afwDeviceOwnerEnrollment";

  public static final String ENROLLMENT_DALVAVIO_CONTAINER_ENROLLMENT = "isDalvavioContainerEnrollment";

  public static final String SEND_MESSAGE_CONTENT = "sendMessageContent";

  public static final String IOS_MDM_COMMAND_RESULTS = "iosMDMCommandResults";

  public static final String LOCK_SCREEN_MESSAGE = "lockScreenMessage";

  public static final String LOCK_SCREEN_PHONENUMBER = "lockScreenPhonenumber";

  public static final String LOCK_SCREEN_FOOTNOTE = "lockScreenFootnote";

  public static final String LOCK_PINCODE = "lockPin";

  public static final String WIPE_PINCODE = "wipePin";

  public static final String UNLOCK_PASSCODE = "unlockPasscode";

  public static final String UNLOCK_PASSCODE_RESET_TOKEN = "unlockPasscodeResetToken";

  public static final String APP_IDENTIFIER = "appIdentifier";

  public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_ONLY = "appInstallSendManagedSettingsOnly";

  public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_AND_APP = "appInstallSendManagedSettingsAndApp";

  public static final String APP_INSTALL_MANAGED_STATE = "managedState";

  public static final String APP_IS_CONTAINER_APP= "isContainerApp";

  public static final String APP_TYPE = "appType";

  /**
   * Unlike the other keys, this value starts with an upper-case letter and says "Uninstalled"
   * where the name says "INSTALL". Go by the value when matching.
   */
  public static final String APP_INSTALL_MANAGED_BUT_INSTALL_STATE = "ManagedButUninstalledState";

  public static final String PROFILE_IDENTIFIER = "profileIdentifier";

  public static final String UNINSTALL_PROVISIONG_PROFILE = "uninstallProvisioningProfile";

  public static final String PROFILE_NAME = "profileName";

  public static final String PROVISIONING_PROFILE_NAME = "provisioningProfileName";

  public static final String PROFILE_CONTAINS_PLAIN_IOS_SETTINGS = "profileContainsPlainSettings";

  public static final String PROFILE_CONTAINS_EXTENDED_SETTINGS = "profileContainsExtendedSettings";

  public static final String APP_INSTALL_LAST_POLL_ATTEMPT_TIMESTAMP = "appInstallLastPollAttemptTimestamp";

  public static final String APP_INSTALL_POLL_COUNT = "appInstallPollCount";

  public static final String PROFILE_UUID = "profileUuid";

  public static final String AIRPLAY_DESTINATION = "airPlayDestination";

  public static final String AIRPLAY_DESTINATION_RESULT = "airPlayDestinationResult";

  public static final String APP_INSTALL_ITUNES_FAILED_AUTH_COUNT = "appInstallItunesFailedAuthCount";

  public static final String WINDOWS_ENROLLMENT_UUID = "windowsEnrollmentUUID";

  /**
   * TransitionStateHandler reads this key with BooleanParser.isValueTrue. When a bundle task ends
   * in STATE_COMPLETELY_FAILED and the value is not true, the whole bundle fails. When it is true,
   * the next inactive task starts, as it would after a success.
   */
  public static final String CONTINUE_TASKBUNDLE_ON_FAILURE = "continueTaskbundleOnFailure";

  public static final String OS_SCHEDULE_UPDATE_STATUS = "scheduleUpdateStatus";

  public static final String MAC_OS_DEVICE_POLICY = "macOsDevicePolicy";

  public static final String MAC_OS_USER_POLICY = "macOsUserPolicy";

  public static final String NOTIFY_EXPIRY_DATE = "notifyExpiryDate";

  public static final String AFW_ERROR_CODE = "afwErrorCode";

  public static final String AFW_ERROR_REASON = "afwErrorReason";

  public static final String AFW_ERROR_MESSAGE = "afwErrorMessage";

  public static final String TEAMVIEWER_END_CUSTOMER_LINK = "teamViewerEndCustomerLink";

  public static final String TEAMVIEWER_SUPPORTER_LINK = "teamViewerSupporterLink";

  public static final String TEAMVIEWER_SESSION_CODE = "teamViewerSessionCode";

  /**
   * The constant name swaps two letters, but the value is spelled normally. Callers use the
   * constant, so the value is what counts.
   */
  public static final String TEAMVIEWER_END_CUSOTMER_EMAIL = "teamViewerEndCustomerEmail";

  public static final String TEAMVIEWER_WAITING_MESSAGE = "teamViewerWaitingMessage";

}
