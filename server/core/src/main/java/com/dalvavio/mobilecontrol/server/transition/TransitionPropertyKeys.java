/*
 * String constants used as property keys when transitions store extra values through setProperty,
 * as the TransitionUtils factory methods do. The private constructor and final class keep it from
 * being instantiated or extended. Only the string values matter for lookups, so changing a value
 * stops it from matching properties already saved under the old one.
 */
package com.dalvavio.mobilecontrol.server.transition;

public final class TransitionPropertyKeys {

  private TransitionPropertyKeys() {
    super();
  }

  /**
   * The enrollment and reconfigure factories set the email from the device and the token from
   * their argument under these keys.
   */
  public static final String ENROLLMENT_TOKEN = "enrollmentToken";
  public static final String ENROLLMENT_EMAIL = "enrollmentEmail";
  public static final String ENROLLMENT_PASSWORD = "enrollmentPassword";
  public static final String ENROLLMENT_USER = "enrollmentUser";
  
  
  public static final String SEND_MESSAGE_CONTENT = "sendMessageContent";
  public static final String IOS_MDM_COMMAND_RESULTS = "iosMDMCommandResults";
  public static final String LOCK_SCREEN_MESSAGE = "lockScreenMessage";
  public static final String LOCK_SCREEN_PHONENUMBER = "lockScreenPhonenumber";
  public static final String UNLOCK_PASSCODE = "unlockPasscode";
  
  // Properties for a app install / uninstall transitions
  public static final String APP_IDENTIFIER = "appIdentifier";
  /**
   * createInstallAppTransition sets this key to "1" only when its flag is true; otherwise the
   * property is absent.
   */
  public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_ONLY = "appInstallSendManagedSettingsOnly";
  public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_AND_APP = "appInstallSendManagedSettingsAndApp";
  
  /**
   * The stored value differs from the constant name, so searches by name will not find it in saved
   * data.
   */
  public static final String APP_INSTALL_MANAGED_STATE = "managedState";
  public static final String APP_IS_CONTAINER_APP = "isContainerApp";
  
  public static final String APP_INSTALL_MANAGED_BUT_INSTALL_STATE = "ManagedButUninstalledState";
  
  // Properties for a profile install / uninstall transitions
  public static final String PROFILE_IDENTIFIER = "profileIdentifier";
  /**
   * createUninstallProfileTransition sets PROFILE_UUID and PROFILE_IDENTIFIER to the same profile
   * id, and this key to BooleanParser.parseStringNumber of its flag.
   */
  public static final String UNINSTALL_PROVISIONG_PROFILE = "uninstallProvisioningProfile";
  
  public static final String PROFILE_CONTAINS_PLAIN_IOS_SETTINGS = "profileContainsPlainSettings";
  public static final String PROFILE_CONTAINS_SME_SETTINGS = "profileContainsSMESettings";
  public static final String PROFILE_CONTAINS_EXTENDED_SETTINGS = "profileContainsExtendedSettings";
  
  
  public static final String APP_INSTALL_LAST_POLL_ATTEMPT_TIMESTAMP = "appInstallLastPollAttemptTimestamp";
  public static final String APP_INSTALL_POLL_COUNT = "appInstallPollCount";
  
  public static final String PROFILE_UUID = "profileUuid";
  
  // current used keys for airplay method call
  public static final String AIRPLAY_DESTINATION = "airPlayDestination";
  /**
   * AIRPLAY_DESTINATION is set by createRequestAirPlayTransition to a JSON string.
   */
  public static final String AIRPLAY_DESTINATION_RESULT = "airPlayDestinationResult";
  
  public static final String APP_INSTALL_ITUNES_FAILED_AUTH_COUNT = "appInstallItunesFailedAuthCount";
  
  // Install-and-activate key prefix and its state values
  public static final String INSTALL_AND_ACTIVATE_PREFIX = "installAndActivate.";
  public static final String INSTALL_AND_ACTIVATE_STATE_NEW = "new";
  public static final String INSTALL_AND_ACTIVATE_STATE_EXPORTED = "exported";
  public static final String INSTALL_AND_ACTIVATE_STATE_ENROLLED = "enrolled";

}
