package com.dalvavio.mobilecontrol.server.commons.compliance;

import static com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH;
import static com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW;
import static com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM;

import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;

/**
 * Defines all available criteria.
 *
 */
public enum ComplianceCriteriaType {

  // Devices must be managed
  general_managed(NOT_COMPLIANT_SEVERITY_LOW, true, true, true, true),

  // the minimum os version required for the system to be considered compliant
  general_min_osversion(NOT_COMPLIANT_SEVERITY_MEDIUM, true, false, true, false),

  // the maximum os version required for the system to be considered compliant
  general_max_osversion(NOT_COMPLIANT_SEVERITY_MEDIUM, true, false, true, false),

  // the minimum client version required for the system to be considered compliant
  general_min_clientversion(NOT_COMPLIANT_SEVERITY_MEDIUM, true, false, true, false),

  // Maximum time in days there should be no contact with the device
  general_max_client_sync_gap(NOT_COMPLIANT_SEVERITY_LOW, true, true, false, true),

  // Applications that must not be installed on the device
  general_blacklisted_apps(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // If not empty, then these are the only apps that may be installed
  general_whitelisted_apps(NOT_COMPLIANT_SEVERITY_MEDIUM, false, false, false, false),

  // Applications that must be installed on the device
  general_mandatory_apps(NOT_COMPLIANT_SEVERITY_MEDIUM, false, false, false, false),

  // Passcode set
  general_passcode_present(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // Phone may have data roaming active
  general_data_roaming_enabled(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // Phone may have voice roaming active
  general_voice_roaming_enabled(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // Maximum time in days that the smsec app should last full storage scan
  general_smsec_max_scan_gap(NOT_COMPLIANT_SEVERITY_LOW, true, true, true, true),

  // Can the device have malware?
  general_smsec_malware_allowed(NOT_COMPLIANT_SEVERITY_HIGH, true, true, true, true),

  // Are suspicious files/virus/adware allowed on the device?
  general_smsec_suspicious_allowed(NOT_COMPLIANT_SEVERITY_MEDIUM, true, true, true, true),

  // Are PUA allowed on the device?
  general_smsec_unwanted_allowed(NOT_COMPLIANT_SEVERITY_MEDIUM, true, true, true, true),

  // has the app a usage access/accessibility service enabled
  general_smsec_usage_access(NOT_COMPLIANT_SEVERITY_LOW, true, true, true, true),

  // is the container active
  general_container_active(NOT_COMPLIANT_SEVERITY_LOW, true, false, true, false),

  // if the device is rooted android
  android_root_allowed(NOT_COMPLIANT_SEVERITY_HIGH, true, true, true, true),

  // permission to install from non market sources allowed
  android_nonmarket_allowed(NOT_COMPLIANT_SEVERITY_MEDIUM, true, false, false, false),

  // has encryption turned on
  android_encryption_active(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // does the phone have ADB active
  android_adb_allowed(NOT_COMPLIANT_SEVERITY_HIGH, true, false, false, false),

  // is the Knox container active
  android_knox_container_active(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // android mandatory usage access
  android_usage_access(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // if the device is jailbroken ios
  ios_jailbreak_allowed(NOT_COMPLIANT_SEVERITY_HIGH, true, false, true, false),

  // maximum time in days that there should be no app sync
  ios_max_app_sync_gap(NOT_COMPLIANT_SEVERITY_LOW, true, false, true, false),

  // Mandatory profiles
  ios_mandatory_profiles(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // has encryption turned on
  ios_encryption_active(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // app locate active
  ios_app_locate_active(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // mandatory updates
  ios_mandatory_os_update(NOT_COMPLIANT_SEVERITY_MEDIUM, false, false, false, false),

  // maximum time in days that there should be no app sync on windows phone
  wp_max_app_sync_gap(NOT_COMPLIANT_SEVERITY_LOW, false, false, false, false),

  // has encryption turned on
  wp_encryption_active(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // has the system disk encryption turned on
  wd_encryption_active(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // is the defender enabled
  wd_defender_enabled(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // is the defender computer state clean
  wd_defender_computer_state_clean(NOT_COMPLIANT_SEVERITY_HIGH, false, false, false, false),

  // are the defender signatures up to date
  wd_defender_signature_up_to_date(NOT_COMPLIANT_SEVERITY_MEDIUM, false, false, false, false),

  // failsafe - covers the unknown case
  unknown(ComplianceViolationSeverity.UNKNOWN, false, false, false, false);

  /**
   * Every constant sets a default severity plus four flags, passed in constructor order:
   * container-only Android, smsec-only Android, container-only iOS, smsec-only iOS. For example,
   * general_min_osversion is (MEDIUM, true, false, true, false), so it applies in container-only
   * mode on both platforms but in neither smsec-only mode.
   */
  private ComplianceViolationSeverity severity;
  private boolean containerOnlyModeCompatibleAndroid;
  private boolean smsecOnlyModeCompatibleAndroid;
  private boolean containerOnlyModeCompatibleIos;
  private boolean smsecOnlyModeCompatibleIos;

  /**
   * Only the argument position decides which mode and platform a boolean belongs to. Swapping two
   * flags in a constant still compiles.
   */
  ComplianceCriteriaType(
      ComplianceViolationSeverity severity,
      boolean containerOnlyModeCompatibleAndroid,
      boolean smsecOnlyModeCompatibleAndroid,
      boolean containerOnlyModeCompatibleIos,
      boolean smsecOnlyModeCompatibleIos
  ) {
    this.severity = severity;
    this.containerOnlyModeCompatibleAndroid = containerOnlyModeCompatibleAndroid;
    this.smsecOnlyModeCompatibleAndroid = smsecOnlyModeCompatibleAndroid;
    this.containerOnlyModeCompatibleIos = containerOnlyModeCompatibleIos;
    this.smsecOnlyModeCompatibleIos = smsecOnlyModeCompatibleIos;
  }

  /**
   * Default severity when this criterion is violated; the unknown fallback uses
   * ComplianceViolationSeverity.UNKNOWN.
   */
  public ComplianceViolationSeverity getSeverity() {
    return severity;
  }

  /**
   * android_adb_allowed is true here and false in the other three flags.
   */
  public boolean isContainerOnlyModeCompatibleAndroid() {
    return containerOnlyModeCompatibleAndroid;
  }

  /**
   * general_max_client_sync_gap is true here and for smsec-only iOS, but false for container-only
   * iOS.
   */
  public boolean isSmsecOnlyModeCompatibleAndroid() {
    return smsecOnlyModeCompatibleAndroid;
  }

  /**
   * Constants with all four flags false, such as general_blacklisted_apps, count as compatible
   * with neither mode.
   */
  public boolean isContainerOnlyModeCompatibleIos() {
    return containerOnlyModeCompatibleIos;
  }

  public boolean isSmsecOnlyModeCompatibleIos() {
    return smsecOnlyModeCompatibleIos;
  }
}
