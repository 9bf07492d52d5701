/*
 * Holds the fixed vocabulary of iOS device management commands as shared constants: one group of
 * strings naming each command's request type, and one group of long message IDs for the same
 * operations. The class is abstract and its only constructor is private, so it cannot be
 * instantiated or extended from outside and acts purely as a namespace.
 */
package com.dalvavio.mobilecontrol.server.commons.iosmdm;

public abstract class IOSMDMCommand {

  private IOSMDMCommand() {

  }

  public static final String REQUEST_INSTALLED_APPS = "InstalledApplicationList";
  public static final String REQUEST_SECURITY_INFO = "SecurityInfo";
  public static final String REQUEST_MANAGED_APPS = "ManagedApplicationList";
  public static final String REQUEST_PROFILES = "ProfileList";
  public static final String REQUEST_PROVISIONING_PROFILES = "ProvisioningProfileList";
  public static final String REQUEST_CERTIFICATES = "CertificateList";
  public static final String REQUEST_DEVICE_INFORMATION = "DeviceInformation";
  public static final String REQUEST_AVAILABLE_OS_UPDATES = "AvailableOSUpdates";
  public static final String REQUEST_SCHEDULE_OS_UPDATE = "ScheduleOSUpdate";

  public static final String LOCK_DEVICE = "DeviceLock";
  public static final String REMOVE_PROFILE = "RemoveProfile";
  public static final String REMOVE_PROVISIONING_PROFILE = "RemoveProvisioningProfile";
  public static final String REMOVE_APP = "RemoveApplication";
  public static final String CLEAR_PASSCODE = "ClearPasscode";

  public static final String INSTALL_PROFILE = "InstallProfile";
  public static final String INSTALL_PROVISIONING_PROFILE = "InstallProvisioningProfile";
  public static final String INSTALL_APP = "InstallApplication";

  public static final String INSTALL_EXTENDED_PROFILE = "InstallExtendedProfile";

  public static final String SEND_APP_SETTINGS = "SendAppSettings";
  /**
   * The constant name and its value differ here, so a search for the value "EraseDevice" finds
   * uses that a search for "wipe" would not.
   */
  public static final String WIPE_DEVICE = "EraseDevice";

  public static final String REQUEST_AIRPLAY_MIRRORING = "RequestMirroring";

  public static final String INSTALL_SMC_APP = "InstallSMCApp";
  public static final String ALLOW_ACTIVATION_LOCK = "AllowActivationLockForSupervisedDevice";
  public static final String REQUEST_ACTIVATION_LOCK_BYPASS_CODE = "ActivationLockBypassCode";

  public static final String MIGRATE_SSW_LEGACY_APP_SETTINGS = "MigrateSswLegacyAppSettings";

  // Message IDs
  public static final long REQUEST_DEVICE_INFO_ID = 1l;
  /**
   * Query IDs run from 1 to 10; the restrictions ID has no matching request-type string in this
   * class.
   */
  public static final long REQUEST_RESTRICTIONS_ID = 2l;
  public static final long REQUEST_SECURITY_INFO_ID = 3l;
  public static final long REQUEST_INSTALLED_PROFILES_ID = 4l;
  public static final long REQUEST_INSTALLED_PROVISIONING_PROFILES_ID = 5l;
  public static final long REQUEST_INSTALLED_CERTIFICATES_ID = 6l;
  public static final long REQUEST_MANAGED_APPS_LIST_ID = 7l;
  public static final long REQUEST_INSTALLED_APPS_ID = 8l;
  public static final long REQUEST_AVAILABLE_OS_UPDATES_ID = 9L;
  public static final long REQUEST_SCHEDULE_OS_UPDATE_ID = 10L;

  /**
   * Action IDs start at 1000, which keeps them apart from the low query IDs; 1011 is not assigned
   * in this list, so a new ID should be checked against every value here to avoid a duplicate.
   */
  public static final long LOCK_DEVICE_ID = 1000l;
  public static final long CLEAR_PASSCODE_ID = 1001l;
  public static final long WIPE_DEVICE_ID = 1002l;
  public static final long REQUEST_AIRPLAY_ID = 1003l;
  public static final long INSTALL_PROFILE_ID = 1004l;
  public static final long REMOVE_PROFILE_ID = 1005l;
  public static final long INSTALL_PROVISIONING_PROFILE_ID = 1006l;
  public static final long REMOVE_PROVISIONING_PROFILE_ID = 1007l;
  public static final long INSTALL_APP_ID = 1008l;
  public static final long REMOVE_APP_ID = 1009l;

  public static final long MANAGED_SETTINGS_EXTENDED_CONFIG_ID = 1010l;
  public static final long MANAGED_SETTINGS_FOR_APP_ID = 1012l;

  public static final long INSTALL_SMC_APP_ID = 1013l;
  public static final long ALLOW_ACTIVATION_LOCK_ID = 1014l;
  public static final long REQUEST_ACTIVATION_LOCK_BYPASS_CODE_ID = 1015l;

  public static final long MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID = 1016l;
}
