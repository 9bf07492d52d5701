package com.dalvavio.mobilecontrol.server.device;

import static com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType.*;
import static com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType.androidProfile;
import static com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType.iosProfile;

import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for {@linkplain Device}s
 */
public class DeviceUtils {
  /**
   * \A and \z anchor the whole string, so a KNOX_ prefixed value never matches this pattern. Group
   * 1 is the underscore-separated version suffix.
   */
  private static final Pattern SAFE_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AENTERPRISE_SDK_VERSION_(\\w*)\\z");
  private static final Pattern KNOX_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AKNOX_ENTERPRISE_SDK_VERSION_(\\w*)\\z");

  // high severity
  public static final List<ComplianceCriteriaType> HIGH_SEVERITY_COMPLIANCE_VIOLATIONS = Collections
      .unmodifiableList(
          Arrays
              .asList(general_blacklisted_apps,
                  general_whitelisted_apps,
                  general_smsec_malware_allowed,
                  android_root_allowed,
                  android_encryption_active,
                  android_adb_allowed,
                  android_knox_container_active,
                  ios_jailbreak_allowed,
                  ios_mandatory_profiles,
                  ios_encryption_active,
                  general_passcode_present,
                  wp_encryption_active,
                  android_usage_access));

  // medium severity
  public static final List<ComplianceCriteriaType> MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS = Collections
      .unmodifiableList(Arrays.asList(general_min_osversion,
          general_max_osversion,
          general_min_clientversion,
          general_mandatory_apps,
          general_smsec_suspicious_allowed,
          general_smsec_unwanted_allowed,
          android_nonmarket_allowed));

  // low severity
  public static final List<ComplianceCriteriaType> LOW_SEVERITY_COMPLIANCE_VIOLATIONS = Collections
      .unmodifiableList(Arrays.asList(general_managed,
          general_max_client_sync_gap,
          general_data_roaming_enabled,
          general_voice_roaming_enabled,
          general_smsec_max_scan_gap,
          ios_app_locate_active,
          ios_max_app_sync_gap,
          wp_max_app_sync_gap));

  /**
   * Only static helpers are defined, so instances are not allowed.
   */
  private DeviceUtils() {
  }

  /**
   * Check if this device is marked as SMSec managed.
   * <p>
   * @param device
   * @return
   */
  public static boolean isSmsecManaged(final Device device) {
    return BooleanParser.isValueTrue(device
        .getPropertyValue("SMSec managed"));
  }

  /**
   * Returns a tri-state value: null only when neither key is present. Either key holding "1" or
   * "true" (any case) gives true, even if the other key holds another value.
   */
  public static Boolean isDataRoamingEnabled(final Device device){
    final String sambaDataRoaming = device.getPropertyValue( "Data roaming enabled" );
    final String androidDataRoaming = device.getPropertyValue( "DataRoamingEnabled" );

    if (sambaDataRoaming == null && androidDataRoaming == null) {
      return null;
    }

    // Values other than "1" or "true", such as "0", "yes" or an empty string, count as false.
    if ("1".equals(sambaDataRoaming) ||
        "1".equals(androidDataRoaming) ||
        "true".equalsIgnoreCase(sambaDataRoaming) ||
        "true".equalsIgnoreCase(androidDataRoaming)) {
      return true;
    }

    return false;
  }

  /**
   * Return the serial number of the device or null if not known. If the device is not a valid device object, null is returned, too.
   * <p>
   */
  public static String getSerialNumber(final Device device) {
    // A null device or a platform other than the three listed gives null. Each platform uses its
    // own property key spelling.
    String serialNumber = null;
    if (device != null) {
      switch (device.getOs().getPlatform()) {
        case android:
          serialNumber = device.getPropertyValue("serial_number");
          break;
        case ios:
          serialNumber = device.getPropertyValue("SerialNumber");
          break;
        case windowsphone:
          serialNumber = device.getPropertyValue("serial number");
          break;
      }
    }
    return serialNumber;
  }

  /**
   * Return true if there is at least one service enabled that can be used to send messages to the device, e.g. GCM,
   * Baidu Push or MPNS.
   * <p>
   * @param device
   * @return
   */
  public static boolean isSendMessageAvailable(final Device device) {
    boolean sendMessageAvailable = false;

    // The device must not be null here, unlike in getSerialNumber. Platforms other than the three
    // listed give false.
    switch (device.getOs().getPlatform()) {
      case android:
        sendMessageAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);
        break;
      case ios:
        // The certificate must be present and non-empty; iOS availability ignores APNS data.
        sendMessageAvailable = device.getPropertyValue("Client SMC App certificate") != null
            && !device.getPropertyValue("Client SMC App certificate").isEmpty();
        break;
      case windowsphone:
        sendMessageAvailable = isMPNSDataAvailable(device);
        break;
    }

    return sendMessageAvailable;
  }

  /**
   * Check whether knox is available.
   * 
   * @param device
   * @return True if device is managed and knox version and knox available property are set otherwise false
   */
  public static boolean isKnoxAvailable(final Device device) {
    boolean knoxAvailable = false;
    if (device.getOs().isAndroidPlatform()) {
      // Knox, like SAFE below, counts only on a managed Android device with the availability flag
      // set and a non-empty version.
      if (device.getManagedState().equals(ManagedState.managed)) {
        final boolean knoxAvailableValue = BooleanParser.isValueTrue(device
            .getPropertyValue("knox_available"));
        final String knoxVersion = device.getPropertyValue("knox_version");
        knoxAvailable = knoxAvailableValue && knoxVersion != null && !knoxVersion.isEmpty();
      }
    }
    return knoxAvailable;
  }

  /**
   * Check whether knox container is available.
   * 
   * @param device
   * @return True if knox is available and the knox container is active, inactive or locked, otherwise false
   */
  public static boolean isKnoxContainerAvailable(final Device device) {
    boolean knoxContainerAvailable = false;
    // The container state counts only when Knox itself is available. Any state other than active,
    // inactive or locked, including a missing one, gives false.
    if (isKnoxAvailable(device)) {
      final String knoxContainerState = device.getPropertyValue("knox_container_state");
      if ("CONTAINER_ACTIVE".equals(knoxContainerState) ||
          "CONTAINER_INACTIVE".equals(knoxContainerState) ||
          "CONTAINER_LOCKED".equals(knoxContainerState)) {
        knoxContainerAvailable = true;
      }
    }
    return knoxContainerAvailable;
  }

  /**
   * Check whether SAFE is available.
   * 
   * @param device
   * @return True if device is managed and SAFE version and SAFE available property are set otherwise false
   */
  public static boolean isSafeAvailable(final Device device) {
    boolean safeAvailable = false;
    if (device.getOs().isAndroidPlatform()) {
      if (device.getManagedState().equals(ManagedState.managed)) {
        final boolean safeAvailableValue = BooleanParser.isValueTrue(device
            .getPropertyValue("safe_available"));
        final String safeVersion = device.getPropertyValue("safe_version");
        safeAvailable = safeAvailableValue && safeVersion != null && !safeVersion.isEmpty();
      }
    }
    return safeAvailable;
  }

  /**
   * check for GCM
   * <p>
   * @param device
   * @return
   */
  public static boolean isGCMEnabled(final Device device) {

    final String gcmRegistrationID = device.getPropertyValue("GCM Registration ID");
    final String gcmRegistrationStatus = device.getPropertyValue("GCM Registration Status");

    // The status must equal "REGISTERED" exactly, in case; a non-empty registration id alone is
    // not enough.
    if (gcmRegistrationID != null && gcmRegistrationID.length() > 0 && "REGISTERED".equals(gcmRegistrationStatus)) {
      return true;
    }
    return false;
  }

  /**
   * Check if baidu push is available.
   * <p>
   * @param device
   * @param appInformationPrefix
   * @return
   */
  public static boolean isBaiduPushAvailable(final Device device, final String appInformationPrefix){
    // The prefix is prepended to the property key; an empty prefix reads the plain "Baidu Push
    // Channel ID".
    final String channelId = device.getPropertyValue( appInformationPrefix + "Baidu Push Channel ID" );

    if(channelId != null && !channelId.isEmpty()){
      return true;
    }
    return false;
  }

  /**
   * Check if baidu push is available.
   * <p>
   * @param device
   * @return
   */
  public static boolean isBaiduPushAvailable(final Device device){
    return isBaiduPushAvailable(device, "");
  }

  public static boolean isAPNSDataAvailable(final Device device) {
    final String apnsToken = device.getPropertyValue("Apple push server token");
    if (apnsToken == null || apnsToken.isEmpty()) {
      return false;
    }
    final String magicValue = device.getPropertyValue("iOS MDM Magic Value");
    if (magicValue == null || magicValue.isEmpty()) {
      return false;
    }
    return true;
  }

  public static boolean isMPNSDataAvailable(final Device device) {
    final String deviceUri = device.getPropertyValue("MPNS Device URI");
    if (deviceUri == null || deviceUri.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * check if the device can be synced via GCM or Baidu push (Android), iOS MDM or Windows Phone MDM.
   * <p>
   * @param device
   * @return
   */
  public static boolean isSyncAvailable(final Device device) {
    return isSyncAvailableViaMDMAgent(device) || isIOSMDMAvailable(device) || isWinPhoneMDMAvailable(device);
  }

  /**
   * Check if MDM is available for Windows Phone devices
   *
   * @param device
   * @return true if mdm is available
   */
  private static boolean isWinPhoneMDMAvailable(final Device device) {
    // isWinPhone81OrHigher already requires the Windows Phone platform, so other platforms give
    // false.
    if (device.getManagedState() == ManagedState.managed && isWinPhone81OrHigher(device)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check if MDM is available for iOS devices
   * 
   * @param device
   * @return
   */
  private static boolean isIOSMDMAvailable(final Device device) {
    if (device.getOs().isIosPlatform()) {
      // iOS MDM sync requires the device not to be checked out, plus both an APNS token and an MDM
      // magic value.
      if (!BooleanParser.isValueTrue(device.getPropertyValue("iOS MDM checked out"))) {
        return isAPNSDataAvailable(device);
      }
    }
    return false;
  }

  /**
   * Check if sync available via MDM Agent (i.e. GCM or Baidu push for Android)
   * 
   * @param device
   * @return
   */
  private static boolean isSyncAvailableViaMDMAgent(final Device device) {
    // Because && binds tighter than ||, this reads as (no GCM and no Baidu push) or not Android.
    // The result is true only for an Android device with at least one of the two push channels.
    if (!isGCMEnabled(device) && !isBaiduPushAvailable(device) || !device.getOs().isAndroidPlatform()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * check is the iOS device is supervised<br>
   * only valid for iOS devices
   * <p>
   * @param device
   * @return
   */
  public static boolean isIosDeviceSupervised(final Device device) {
    if (!device.getOs().isIosPlatform()) {
      return false;
    }
    return BooleanParser.isValueTrue(device.getPropertyValue("IsSupervised"));
  }

  /**
   * check is the iOS device is activation lock allowed<br>
   * only valid for iOS devices
   * <p>
   * @param device
   * @return
   */
  public static boolean isIosDeviceActivationLockAllowed(final Device device) {
    if (!device.getOs().isIosPlatform()) {
      return false;
    }
    return BooleanParser.isValueTrue(device.getPropertyValue("IsActivationLockAllowedForSupervisedDevice"));
  }

  /**
   * Reset all device data except:<br>
   * <ul>
   * <li>LastComplianceCheck</li>
   * <li>custom device properties</li>
   * <li>SerialNumber, IMEI, MEID, IsActivationLockEnabled, ActivationLockBypassCode, ProductName, IsSupervised</li>
   * </ul>
   * <p/>
   * Additionally the following data will be reset:
   * <ul>
   * <li>installed apps</li>
   * <li>installed certificates</li>
   * <li>installed profiles</li>
   * <li>scan result</li>
   * </ul>
   * <p/>
   * The "ActiveSync ID" property and, if present on an Android device, the "ActiveSync ID KNOX" property
   * will be set to the provided {@link ManagedState}. All active assignments of the assigned objects are cleared.
   * 
   * @param device the affected device, must not be null
   * @param managedState managed state of the device after resetting data
   */
  public static void resetAllDeviceData(final Device device, final ManagedState managedState) {
    // The device must not be null. The installed apps, certificates and profiles collections are
    // emptied in place.
    device.setManagedState(managedState);
    device.getInstalledApps().clear();
    device.getInstalledCertificates().clear();
    device.getInstalledProfiles().clear();
    device.setScanResult(null);

    boolean isactiveSyncIdKnoxPresent = false;
    // Keys are collected first and removed after the loop, so the entry set being iterated is not
    // changed while it is walked.
    final Set<String> toRemove = new HashSet<String>();
    for (final Map.Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
      // "ActiveSync ID" is never removed because it is always overwritten below. "ActiveSync ID
      // KNOX" is only noted here and rewritten later on Android, so on another platform it keeps
      // its old value.
      if ("ActiveSync ID".equals(entry.getKey())) {
        // skip
      } else if ("ActiveSync ID KNOX".equals(entry.getKey())) {
        isactiveSyncIdKnoxPresent = true;
      } else if (entry.getValue().getType().equals(DevicePropertyType.custom)
          || "LastComplianceCheck".equals(entry.getKey())
          || "SerialNumber".equals(entry.getKey())
          || "IMEI".equals(entry.getKey())
          || "MEID".equals(entry.getKey())
          || "IsActivationLockEnabled".equals(entry.getKey())
          || "ActivationLockBypassCode".equals(entry.getKey())
          || "ProductName".equals(entry.getKey())
          || "IsSupervised".equals(entry.getKey())) {
        continue;
      } else {
        toRemove.add(entry.getKey());
      }
    }

    for (final String propKey : toRemove) {
      device.removeProperty(propKey);
    }

    // This stores the enum constant name, which isActiveSyncIdReset later accepts. A null
    // managedState is stored as the text "null", which that check rejects.
    device.setProperty("ActiveSync ID", String.valueOf(managedState), DevicePropertyType.device);
    if (isactiveSyncIdKnoxPresent && device.getOs().isAndroidPlatform()) {
      device.setProperty("ActiveSync ID KNOX", String.valueOf(managedState), DevicePropertyType.device);
    }

    // The assigned objects themselves are kept; only their active assignments are cleared.
    if (device.getAssignedObjects() != null) {
      for (final AssignedObject assigned : device.getAssignedObjects()) {
        if (assigned.getActiveAssignedObjects() != null) {
          assigned.getActiveAssignedObjects().clear();
        }
      }
    }
  }

  /**
   * Reset SMSec specific device data<br>
   * RESET:
   * <ul>
   * <li>scan result</li>
   * <li>smsec_app.* properties</li>
   * <li>assigned SMSec configuration profiles</li>
   * </ul>
   * 
   * @param device
   * @param activeTransitions active transitions whose SMSec scan and decommission states are updated
   */
  public static void resetSMSecDeviceData(final Device device, final List<Transition> activeTransitions) {
    device.setScanResult(null);
    final List<String> keysToDelete = new ArrayList<String>();

    for (final Map.Entry<String, DeviceProperty> deviceProperty : device.getDeviceProperties().entrySet()) {
      if (deviceProperty.getKey().startsWith("smsec_app.")) {
        keysToDelete.add(deviceProperty.getKey());
      }
    }

    for (final String keyToDelete : keysToDelete) {
      device.removeProperty(keyToDelete);
    }

    final List<AssignedObject> assignedObjectsToRemove = new ArrayList<AssignedObject>();
    // The device must have a non-null assigned object list here, unlike in resetAllDeviceData.
    for (final AssignedObject assignedObject : device.getAssignedObjects()) {
      // Only Android profiles of type SMSEC_CONFIGURATION are removed; the instanceof check guards
      // the cast below.
      if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType())
          && assignedObject.getAssigned() instanceof AndroidProfile) {
        final AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();
        if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())) {
          assignedObjectsToRemove.add(assignedObject);
        }
      }
    }

    // Removal happens after the loop so the list is not modified while it is iterated.
    device.getAssignedObjects().removeAll(assignedObjectsToRemove);

    // A null or empty list leaves all transitions untouched. Only scan-now and SMSec decommission
    // transitions get new fixed states, each set by "system".
    if (activeTransitions != null && !activeTransitions.isEmpty()) {
      for (final Transition transition : activeTransitions) {
        if (TransitionType.trigger_smsec_scan_now.equals(transition.getTransitionType())) {
          transition.updateTransitionState(-3, -103, "system");
        } else if (TransitionType.decommission_smsec.equals(transition.getTransitionType())) {
          transition.updateTransitionState(100, 0, "system");
        }
      }
    }

  }

  /**
   * Reset Dalvavio container app specific device data<br>
   * RESET:
   * <ul>
   * <li>properties starting with the given app data prefix</li>
   * <li>active assignments with the given key</li>
   * <li>assigned objects without assignment and without remaining active assignments</li>
   * </ul>
   *
   * @param device
   */
  public static void resetDalvavioContainerDeviceData(final Device device, final List<Transition> activeTransitions,
                                                    final String appDataPrefix,
                                                    final String appName,
                                                    final String mobileManagedAppStateAssignedObjectKey) {
    final List<String> keysToDelete = new ArrayList<String>();

    for (final Map.Entry<String, DeviceProperty> deviceProperty : device.getDeviceProperties().entrySet()) {
      // String.startsWith("") is true, so an empty prefix deletes every property of the device.
      if (deviceProperty.getKey().startsWith(appDataPrefix)) {
        keysToDelete.add(deviceProperty.getKey());
      }
    }

    for (final String keyToDelete : keysToDelete) {
      device.removeProperty(keyToDelete);
    }

    final List<AssignedObject> assignedObjectsToRemove = new ArrayList<AssignedObject>();
    for (final AssignedObject assignedObject : device.getAssignedObjects()) {
      // The given key is dropped from every assigned object first. An assigned object is then
      // removed only if it has no assigned managed object and every remaining active entry is
      // null; an empty active map also counts as no payload active.
      assignedObject.getActiveAssignedObjects().remove(mobileManagedAppStateAssignedObjectKey);
      boolean noPayloadActive = true;
      for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet()) {
        if (entry.getValue() != null) {
          noPayloadActive = false;
          break;
        }
      }
      if (assignedObject.getAssigned() == null && noPayloadActive) {
        assignedObjectsToRemove.add(assignedObject);
      }
    }

    device.getAssignedObjects().removeAll(assignedObjectsToRemove);
  }

  public static boolean isActiveSyncIdReset(final Device device) {
    try {
      // valueOf throws IllegalArgumentException for any text that is not exactly a ManagedState
      // constant name, and NullPointerException when the property is absent. Only a value written
      // by resetAllDeviceData, or one equal to it, yields true.
      ManagedState.valueOf(device.getPropertyValue("ActiveSync ID"));
      return true;
    } catch (IllegalArgumentException | NullPointerException e) {
      return false;
    }
  }

  /**
   * Check if lock device with current passcode functionality can be made available.
   * The device must be managed; Windows Phone devices need version 8.1 or higher.
   *
   * @param device the device in question
   * @return true, if the device can be locked with the current passcode
   */
  public static boolean isLockDeviceWithCurrentCodeAvailable(final Device device) {
    boolean lockAvailable = true;
    // Unmanaged devices never qualify. Managed devices on any platform other than Windows Phone
    // always do.
    if (device.getManagedState() != ManagedState.managed) {
      lockAvailable = false;
    } else if (device.getOs().isWinPhonePlatform()) {
      // check the os
      if (!isWinPhone81OrHigher(device)) {
        lockAvailable = false;
      }
    }

    return lockAvailable;
  }

  private static boolean isWinPhone81OrHigher(final Device device) {
    boolean value = false;
    if (device.getOs().isWinPhonePlatform()) {
      // Any version not starting with "8.0" counts as 8.1 or higher. For example, "8.1" and "10.0"
      // pass, but "8.0.10521" fails.
      if (!device.getOs().getVersion().startsWith("8.0")) {
        value = true;
      }
    }
    return value;
  }

  /**
   * Check if remove lock code functionality can be made available.
   * 
   * @param device
   * @return true, if a remove lock code command can be sent
   */
  public static boolean isRemoveLockCodeAvailabale(final Device device) {
    // Only iOS or Windows Phone 8.1 and higher qualify, and only when managed.
    if (!device.getOs().isIosPlatform() && !isWinPhone81OrHigher(device)) {
      return false;
    } else {
      if (device.getManagedState() != ManagedState.managed) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Check if activation lock bypass code property exists.
   * 
   * @param device
   * @return true, if the activation lock bypass code is set
   */
  public static boolean isActivationLockBypassCodeAvailabale(final Device device) {
    final String activationLockBypassCode = device.getPropertyValue("ActivationLockBypassCode");
    if (activationLockBypassCode == null || activationLockBypassCode.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Check if product name property exists.
   * 
   * @param device
   * @return true, if the product name is set
   */
  public static boolean isProductNameAvailabale(final Device device) {
    final String productName = device.getPropertyValue("ProductName");
    if (productName == null || productName.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Check if device serial number property exists.
   * 
   * @param device
   * @return
   */
  public static boolean isSerialAvailabale(final Device device) {
    boolean status = false;
    if (device.getOs().isIosPlatform()) {
      status = device.getPropertyValue("SerialNumber") != null
        && !device.getPropertyValue("SerialNumber").isEmpty();
    } else if (device.getOs().isAndroidPlatform()) {
      status = device.getPropertyValue("serial_number") != null
        && !device.getPropertyValue("serial_number").isEmpty();
    } else if(device.getOs().isWinPhonePlatform()) {
      status = device.getPropertyValue("serial number") != null
        && !device.getPropertyValue("serial number").isEmpty();
    }

    return status;
  }

  /**
   * Check if Reset Current Lock Code functionality can be made available.
   * 
   * @param device
   * @return
   */
  public static boolean isResetCurrentLockCodeAvailable(final Device device) {

    // Only managed Android devices qualify.
    if (device.getManagedState() != ManagedState.managed) {
      return false;
    } else {
      if (device.getOs().isAndroidPlatform()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parse the safe version string.
   * 
   * @param safeVersion
   * @return
   */
  public static String parseSafeVersion(final String safeVersion) {
    // A null or empty input gives "---", and a string not matching the whole pattern is returned
    // unchanged.
    String parsedVersion = "---";
    if (safeVersion != null && !safeVersion.isEmpty()) {
      final Matcher matcher = SAFE_ENTERPRISE_SDK_PATTERN.matcher(safeVersion);
      if (matcher.matches()) {
        // The underscores of the captured suffix become dots, so "ENTERPRISE_SDK_VERSION_5_2"
        // gives "5.2". String.split drops trailing empty parts, so a suffix of "5_" gives "5".
        final String[] versionParts = matcher.group(1).split("_");
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < versionParts.length; ++i) {
          builder.append(versionParts[i]);
          if (i < versionParts.length - 1) {
            builder.append(".");
          }
        }
        parsedVersion = builder.toString();
      } else {
        parsedVersion = safeVersion;
      }
    }
    return parsedVersion;
  }

  /**
   * Parse the knox version string.
   * 
   * @param knoxVersion
   * @return
   */
  public static String parseKnoxVersion(final String knoxVersion) {
    String parsedVersion = "---";
    if (knoxVersion != null && !knoxVersion.isEmpty()) {
      final Matcher matcher = KNOX_ENTERPRISE_SDK_PATTERN.matcher(knoxVersion);
      if (matcher.matches()) {
        final String[] versionParts = matcher.group(1).split("_");
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < versionParts.length; ++i) {
          builder.append(versionParts[i]);
          if (i < versionParts.length - 1) {
            builder.append(".");
          }
        }
        parsedVersion = builder.toString();
      } else {
        parsedVersion = knoxVersion;
      }
    }
    return parsedVersion;
  }

  /**
   * Check if the SMSec app on the provided device is not activated and no activation has been attempted yet.
   * 
   * @param device
   * @return
   */
  public static boolean isSmSecActivationNeeded(Device device) {
    // Any recorded activation attempt, whatever its outcome, means activation is no longer needed.
    // The same rule holds for the SSE and SSW checks below.
    if (!BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.activated")) &&
        device.getPropertyValue("smsec_app.lastActivationAttempt") == null) {
      return true;
    }
    return false;
  }

  /**
   * Check if the SSE app on the provided device is not activated and no activation has been attempted yet.
   * 
   * @param device
   * @return
   */
  public static boolean isSseActivationNeeded(Device device) {
    if (!BooleanParser.isValueTrue(device.getPropertyValue("sse_app.activated")) &&
        device.getPropertyValue("sse_app.lastActivationAttempt") == null) {
      return true;
    }
    return false;
  }

  /**
   * Check if the SSW app on the provided device is not activated and no activation has been attempted yet.
   * 
   * @param device
   * @return
   */
  public static boolean isSswActivationNeeded(Device device) {
    if (!BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.activated")) &&
      device.getPropertyValue("ssw_app.lastActivationAttempt") == null) {
      return true;
    }
    return false;
  }

  /**
   * check if the SSE app was enrolled on the given device
   * <p>
   * @param device
   * @return
   */
  public static boolean isSseAppEnrolled(final Device device) {
    return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"));
  }

  /**
   * Check if the SMSec app is enrolled on the given device
   * <p>
   * @param device
   * @return
   */
  public static boolean isSmsecAppEnrolled(final Device device) {
    return BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
  }

  /**
   * Check if the SSW app is enrolled on the given device
   * <p>
   * @param device
   * @return
   */
  public static boolean isSswAppEnrolled(final Device device) {
    return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"));
  }

  /**
   * Assign a managed object to a device, if there is already an assigned profile of the same profile type, replace it.
   * <p>
   * @param device
   * @param managedObject
   * @param modifier
   */
  public static void assignManagedObjectToDevice(final Device device, final ManagedObject managedObject, final String modifier) {

    List<AssignedObject> assignedObjects = device.getAssignedObjects();
    boolean assignNew = true;
    if (assignedObjects != null) {
      for (AssignedObject assignedObject : assignedObjects) {
        // Only objects of the same managed object type are considered. If the same id is already
        // assigned, nothing changes. If an Android or iOS profile has the same profile type, it
        // replaces the assigned one in place, keeping the existing AssignedObject.
        if (!assignedObject.getManagedObjectType().equals(managedObject.getManagedObjectType())) {
          continue;
        }
        if (assignedObject.getAssigned() != null) {
          if (assignedObject.getAssigned().getManagedObjectId().equals(managedObject.getManagedObjectId())) {
            assignNew = false;
            break;
          } else if (androidProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof AndroidProfile) {
            final AndroidProfile toBeAssign = (AndroidProfile) managedObject;
            final AndroidProfile currentlyAssigned = (AndroidProfile) assignedObject.getAssigned();
            if (toBeAssign.getAndroidProfileType().equals(currentlyAssigned.getAndroidProfileType())) {
              assignedObject.setAssigned(toBeAssign);
              assignNew = false;
              break;
            }
          } else if (iosProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof IosProfile) {
            final IosProfile toBeAssign = (IosProfile) managedObject;
            final IosProfile currentlyAssigned = (IosProfile) assignedObject.getAssigned();
            if (toBeAssign.getIosProfileType().equals(currentlyAssigned.getIosProfileType())) {
              assignedObject.setAssigned(toBeAssign);
              assignNew = false;
              break;
            }
          }
        } else if (!assignedObject.getActiveAssignedObjects().isEmpty()) {
          final Collection<ActiveAssignedObject> activeObjects = assignedObject.getActiveAssignedObjects().values();
          for (final ActiveAssignedObject active : activeObjects) {
            if (active.getActive() != null && active.getActive().getManagedObjectType().equals(managedObject.getManagedObjectType())) {
              if (androidProfile.equals(active.getActive().getManagedObjectType()) && managedObject instanceof AndroidProfile) {
                final AndroidProfile toBeAssign = (AndroidProfile) managedObject;
                final AndroidProfileRevision activeRevision = (AndroidProfileRevision) active.getActive();
                if (toBeAssign.getAndroidProfileType().equals(activeRevision.getAndroidProfileType())) {
                  assignedObject.setAssigned(toBeAssign);
                  assignNew = false;
                  break;
                }
              } else if (iosProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof IosProfile) {
                final IosProfile toBeAssign = (IosProfile) managedObject;
                final IosProfileRevision activeRevision = (IosProfileRevision) active.getActive();
                if (toBeAssign.getIosProfileType().equals(activeRevision.getIosProfileType())) {
                  assignedObject.setAssigned(toBeAssign);
                  assignNew = false;
                  break;
                }
              }
            }
          }
        }
        if (!assignNew) {
          break;
        }
      }
    } else {
      assignedObjects = new ArrayList<AssignedObject>();
      device.setAssignedObjects(assignedObjects);
    }

    // This is reached when no same-id or same-profile-type entry was found, or when the device had
    // no assigned object list. For other managed object types with a new id, a further entry of
    // the same type is appended.
    if (assignNew) {
      final AssignedObject assignedObject = new AssignedObject();
      assignedObject.setDevice(device);
      assignedObject.setAssigned(managedObject);
      assignedObject.setInsertedBy(modifier);
      assignedObject.setManagedObjectType(managedObject.getManagedObjectType());
      assignedObjects.add(assignedObject);
    }
  }
}
