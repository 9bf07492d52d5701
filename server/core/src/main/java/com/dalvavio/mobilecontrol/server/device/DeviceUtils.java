/*
 * Reads, interprets and resets the state a Device keeps in its string property map, assigned
 * objects and transitions for the server's device handling. Most predicates look up fixed property
 * keys through device.getPropertyValue and combine them with the device's OS platform and
 * ManagedState, so a capability is reported only when the agent-reported values line up. The reset
 * methods remove properties and assigned objects in two passes, collecting keys or objects first
 * and removing them afterwards. resetAllDeviceData writes the new ManagedState name into
 * "ActiveSync ID", which isActiveSyncIdReset parses back. assignManagedObjectToDevice keeps the
 * device's assigned-object list at one entry per profile type, and three severity lists classify
 * compliance criteria.
 */
package com.dalvavio.mobilecontrol.server.device;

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
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

   /**
    * isWNSDataAvailable compares "Push status" to this exact text, so a missing status or any
    * other value reports no WNS data.
    */
   private static final String WNS_DEVICE_PUSH_STATUS_SUCCESS = "0";

   private DeviceUtils() {
      // utility class, do not instantiate
   }

   // we want to get the version of the SDKs in the form 1.0 instead of 1_0
   private static final Pattern SAFE_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AENTERPRISE_SDK_VERSION_(\\w*)\\z");
   /**
    * Both patterns are anchored with \A and \z and capture word characters, which include
    * underscores, so "KNOX_ENTERPRISE_SDK_VERSION_2_6_1" yields group "2_6_1"; an empty suffix
    * yields "", which splits to one empty part and parses to "".
    */
   private static final Pattern KNOX_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AKNOX_ENTERPRISE_SDK_VERSION_(\\w*)\\z");

   /**
    * Returns true if the device is managed by SM/SE otherwise false.
    *
    * @param device
    *           device
    * @return true | false
    */
   public static boolean isSmsecManaged(final Device device) {
      // Which property texts count as true is decided by BooleanParser, not here.
      return BooleanParser.isValueTrue(device.getPropertyValue("SMSec managed"));
   }

   /**
    * Returns a three-state result: null when neither key is present, true when either value is "1"
    * or "true" in any case, false otherwise. For example, val1 = "0" and val2 = null gives false,
    * while val1 = null and val2 = "TRUE" gives true.
    */
   public static Boolean isDataRoamingEnabled(final Device device) {
      final String val1 = device.getPropertyValue("Data roaming enabled");
      final String val2 = device.getPropertyValue("DataRoamingEnabled");
      if(val1 == null && val2 == null) {
         return null;
      } else {
         return "1".equals(val1) ||
                "1".equals(val2) ||
                "true".equalsIgnoreCase(val1) ||
                "true".equalsIgnoreCase(val2);
      }
   }

   /**
    * @param device the device
    * @return returns the platform-specific string used for the serial number property or null
    */
   public static String getSerialNumber(final Device device) {
      String serialNumber = null;
      if (device != null) {
         // Each platform reports its serial under a different key. Platforms without a case here,
         // and a null device, leave the result null.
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

   public static boolean isSendMessageAvailable(final Device device) {
      boolean sendMessageAvailable = false;

      // Platforms without a case here, such as Windows desktop, report false.
      switch (device.getOs().getPlatform()) {
         case android:
            // Android can be messaged through either push channel: a registered GCM ID or a
            // non-empty Baidu channel ID.
            sendMessageAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);
            break;
         case ios:
            // iOS needs the client certificate of the SMC app
            sendMessageAvailable = (device.getPropertyValue("Client SMC App certificate") != null)
                                   && !device.getPropertyValue("Client SMC App certificate").isEmpty();
            break;
         case windowsphone:
            // Windows Phone messaging depends on the MPNS URI, not on the WNS data that sync uses
            // in isWinPhoneMDMAvailable.
            sendMessageAvailable = isMPNSDataAvailable(device);
            break;
      }

      return sendMessageAvailable;
   }

   /**
    * Checks if the Knox version as well as the Knox status is set correctly
    *
    * @param device
    *           device
    * @return true if available otherwise false
    */
   public static boolean isKnoxAvailable(final Device device) {

      boolean knoxAvailable = false;
      // Both conditions must hold: the device is Android and managed, "knox_available" parses as
      // true, and "knox_version" is non-empty. A device that is true but has no version reports
      // false.
      if (device.getOs().isAndroidPlatform() && device.getManagedState().equals(ManagedState.managed)) {
         final boolean knoxAvailableValue = BooleanParser.isValueTrue(device.getPropertyValue("knox_available"));
         final String knoxVersion = device.getPropertyValue("knox_version");

         if (knoxAvailableValue && (knoxVersion != null) && !knoxVersion.isEmpty()) {
            knoxAvailable = true;
         }
      }
      return knoxAvailable;
   }

   /**
    * Checks if the Knox container state is set correctly
    *
    * @param device
    *           device
    * @return true if available otherwise false
    */
   public static boolean isKnoxContainerAvailable(final Device device) {

      boolean knoxContainerAvailable = false;
      // Builds on isKnoxAvailable, so an unmanaged device is never container-available. The state
      // must be one of the three exact texts; null or any other value gives false.
      if (DeviceUtils.isKnoxAvailable(device)) {
         final String knoxContainerState = device.getPropertyValue("knox_container_state");

         if ("CONTAINER_ACTIVE".equals(knoxContainerState) || "CONTAINER_INACTIVE".equals(knoxContainerState) || "CONTAINER_LOCKED".equals(knoxContainerState)) {
            knoxContainerAvailable = true;
         }
      }

      return knoxContainerAvailable;
   }

   /**
    * Mirrors isKnoxAvailable using the "safe_available" and "safe_version" keys.
    */
   public static boolean isSafeAvailable(final Device device) {

      boolean safeAvailable = false;
      if (device.getOs().isAndroidPlatform() && device.getManagedState().equals(ManagedState.managed)) {
         final boolean safeAvailableValue = BooleanParser.isValueTrue(device.getPropertyValue("safe_available"));
         final String safeVersion = device.getPropertyValue("safe_version");

         if (safeAvailableValue && (safeVersion != null) && !safeVersion.isEmpty()) {
            safeAvailable = true;
         }
      }

      return safeAvailable;
   }

   public static boolean isGCMEnabled(final Device device) {
      final String registrationId = device.getPropertyValue("GCM Registration ID");
      final String registrationStatus = device.getPropertyValue("GCM Registration Status");
      // The status must equal "REGISTERED" exactly, including case. A non-empty ID with any other
      // status gives false.
      return (registrationId != null)
             && (registrationId.length() > 0)
             && "REGISTERED".equals(registrationStatus);
   }

   /**
    * The prefix is put in front of the key, so prefix P reads "PBaidu Push Channel ID". Only a
    * non-empty value counts.
    */
   public static boolean isBaiduPushAvailable(final Device device, final String appInformationPrefix) {
      final String channelId = device.getPropertyValue(appInformationPrefix + "Baidu Push Channel ID");
      if ((channelId != null) && !channelId.isEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isBaiduPushAvailable(final Device device) {
      // The empty prefix reads the bare "Baidu Push Channel ID" key.
      return isBaiduPushAvailable(device, "");
   }

   /**
    * Both the push token and the "iOS MDM Magic Value" must be non-empty. The magic value is read
    * only after the token passes.
    */
   public static boolean isAPNSDataAvailable(final Device device) {
      final String token = device.getPropertyValue("Apple push server token");
      if ((token != null) && !token.isEmpty()) {
         final String magicValue = device.getPropertyValue("iOS MDM Magic Value");
         if ((magicValue != null) && !magicValue.isEmpty()) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean isWNSDataAvailable(final Device device) {
      final String pushStatus = device.getPropertyValue("Push status");
      // The status is checked first. A channel URI alone is not enough unless the status is "0".
      if (!WNS_DEVICE_PUSH_STATUS_SUCCESS.equals(pushStatus)) {
         return false;
      }

      final String channelUri = device.getPropertyValue("Push channel URI");
      if ((channelUri != null) && !channelUri.isEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isMPNSDataAvailable(final Device device) {
      final String uri = device.getPropertyValue("MPNS Device URI");
      if ((uri != null) && !uri.isEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks if it is possible to synchronize this device.
    *
    * @param device
    *           the device to be checked (!not null)
    * @return boolean true or false depending if the sync is possible.
    */
   public static boolean isSyncAvailable(final Device device) {
      // Short-circuits in this order: Android push, then iOS MDM, then Windows MDM. The device
      // must be non-null because each check dereferences it.
      return isSyncAvailableViaMDMAgent(device) || isIOSMDMAvailable(device) || isWinPhoneMDMAvailable(device);
   }

   private static boolean isWinPhoneMDMAvailable(final Device device) {
      // Any managed Windows Phone or Windows desktop device (both are triggered through WNS) whose
      // OS version does not start with "8.0" satisfies this.
      return (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform())
             && (device.getManagedState() == ManagedState.managed) && isWinPhone81OrHigher(device);
   }

   private static boolean isIOSMDMAvailable(final Device device) {
      // A device whose "iOS MDM checked out" parses as true loses sync even when APNS data is
      // still stored.
      return device.getOs().isIosPlatform() && !BooleanParser.isValueTrue(device.getPropertyValue("iOS MDM checked out"))
             && DeviceUtils.isAPNSDataAvailable(device);
   }

   private static boolean isSyncAvailableViaMDMAgent(final Device device) {
      // Both push checks run before the platform test. They only read properties, so the order
      // does not change the result.
      final boolean gcmOrBaiduAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);

      final boolean isAndroidPlatform = device.getOs().isAndroidPlatform();

      return gcmOrBaiduAvailable && isAndroidPlatform;
   }

   /**
    * Checks whether the iOS device is a supervised device.
    *
    * @param device
    *           device to check
    * @return true if device is a supervised device, false otherwise
    */
   public static boolean isIosDeviceSupervised(final Device device) {

      // only iOS devices can be supervised
      if (!device.getOs().isIosPlatform()) {
         return false;
      }

      // "IsSupervised" is one of the keys resetAllDeviceData keeps, so this answer survives a
      // reset.
      return BooleanParser.isValueTrue(device.getPropertyValue("IsSupervised"));
   }

   /**
    * Checks whether the iOS device is a supervised device allowed to activate a activation lock.
    *
    * @param device
    *           device to check
    * @return true if device is a supervised device allowed to activate a activation lock, false otherwise
    */
   public static boolean isIosDeviceActivationLockAllowed(final Device device) {

      // only iOS devices can be supervised
      if (!device.getOs().isIosPlatform()) {
         return false;
      }

      // This key is not on resetAllDeviceData's keep list, so after a reset this returns false
      // unless the property is of custom type.
      return BooleanParser.isValueTrue(device.getPropertyValue("IsActivationLockAllowedForSupervisedDevice"));
   }

   /**
    * Resets all of a device's data (e.g. installed apps, scan result) and marks it with
    * the given ManagedState. This also clears out the device properties except for custom
    * ones and a set of identifying properties.
    *
    * @param device
    *           the device whose data is being deleted
    * @param managedState
    *           the corresponding ManagedState
    */
   public static void resetAllDeviceData(final Device device, final ManagedState managedState) {
      // set the current managed state
      device.setManagedState(managedState);

      // reset all the device's data
      device.getInstalledApps().clear();
      // The device's collections must be non-null, because they are cleared in place.
      device.getInstalledCertificates().clear();
      device.getInstalledProfiles().clear();

      // reset the scan result
      device.setScanResult(null);

      // remove all of the device's properties (except for custom ones and identifying ones)
      boolean isactiveSyncIdKnoxPresent = false;
      // Keys are gathered first and removed after the loop, so the property map is not changed
      // while its entry set is being iterated.
      final Set<String> toRemove = new HashSet<>();
      for (final Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
         // Both ActiveSync ID keys are skipped here and kept, then rewritten below. The KNOX
         // variant is only noted, and it is rewritten later only on Android, so on other platforms
         // it keeps its old value.
         if (!"ActiveSync ID".equals(entry.getKey()) && !"ActiveSync ID SSE".equals(entry.getKey())) {
            if ("ActiveSync ID KNOX".equals(entry.getKey())) {
               isactiveSyncIdKnoxPresent = true;
            } else if (!entry.getValue().getType().equals(DevicePropertyType.custom)
                       && !"LastComplianceCheck".equals(entry.getKey())
                       && !"SerialNumber".equals(entry.getKey())
                       && !"UDID".equals(entry.getKey())
                       && !"IMEI".equals(entry.getKey())
                       && !"MEID".equals(entry.getKey())
                       && !"IMEI/MEID".equals(entry.getKey())
                       && !"IsActivationLockEnabled".equals(entry.getKey())
                       && !"ActivationLockBypassCode".equals(entry.getKey())
                       && !"ProductName".equals(entry.getKey())
                       && !"IsSupervised".equals(entry.getKey())) {
               // Reached only for properties that are not custom and not one of the identifying
               // keys listed above.
               toRemove.add(entry.getKey());
            }
         }
      }

      for (final String propKey : toRemove) {
         device.removeProperty(propKey);
      }

      // The new state's enum name becomes the property text, which isActiveSyncIdReset later
      // parses back. A null state is stored as "null", which that check rejects.
      device.setProperty("ActiveSync ID", String.valueOf(managedState), DevicePropertyType.device);
      // we only have to modify this enum-based property if it
      // was already present
      if (isactiveSyncIdKnoxPresent && device.getOs().isAndroidPlatform()) {
         device.setProperty("ActiveSync ID KNOX", String.valueOf(managedState), DevicePropertyType.device);
      }

      // now we need to clear all active assigned objects of a device as well
      if (device.getAssignedObjects() != null) {
         // Only the active entries are cleared. The assigned objects stay on the device, so their
         // assignments can be applied again.
         for (final AssignedObject assigned : device.getAssignedObjects()) {
            if (assigned.getActiveAssignedObjects() != null) {
               assigned.getActiveAssignedObjects().clear();
            }
         }
      }

   }

   /**
    * Removes every property whose key starts with "smsec_app." and every assigned Android profile
    * of type SMSEC_CONFIGURATION, then settles the given transitions. Unlike resetAllDeviceData,
    * getAssignedObjects() must be non-null here.
    */
   public static void resetSMSecDeviceData(final Device device, final List<Transition> activeTransitions) {
      // reset the scan result
      device.setScanResult(null);

      final List<String> keysToDelete = new ArrayList<>();
      for (final Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
         // The prefix includes the dot, so keys such as "smsec_app.enrolled" and
         // "smsec_app.activated" are removed and the enrollment and activation checks below read
         // them as absent.
         if (entry.getKey().startsWith("smsec_app.")) {
            keysToDelete.add(entry.getKey());
         }
      }

      for (final String keyToDelete : keysToDelete) {
         device.removeProperty(keyToDelete);
      }

      final List<AssignedObject> assignedObjectsToRemove = new ArrayList<>();
      for (final AssignedObject assignedObject : device.getAssignedObjects()) {
         // Both the type tag and the runtime class must match before the cast, so a mismatched tag
         // is skipped instead of failing.
         if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType())
             && (assignedObject.getAssigned() instanceof AndroidProfile)) {
            final AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();
            if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())) {
               assignedObjectsToRemove.add(assignedObject);
            }
         }
      }
      // remove all assigned sme configs
      device.getAssignedObjects().removeAll(assignedObjectsToRemove);

      // cancel all running and pending SMSec scans and finish pending decommissions
      if ((activeTransitions != null) && !activeTransitions.isEmpty()) {
         // Scan transitions end as completely failed, passing -103 and "system" to
         // updateTransitionState. Decommission transitions end as successful with 0. Transitions
         // of other types are left as they are, and a null or empty list skips this step.
         for (final Transition transition : activeTransitions) {
            if (TransitionType.trigger_smsec_scan_now.equals(transition.getTransitionType())) {
               transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -103, "system");
            } else if (TransitionType.decommission_smsec.equals(transition.getTransitionType())) {
               transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            }
         }
      }
   }

   public static void resetDalvavioContainerDeviceData(final Device device, final List<Transition> activeTransitions,
                                                     final String appPrefix, final String appIdentifier, final String assignedObjectKey) {
      // Every property whose key starts with appPrefix is removed. An empty prefix matches and
      // removes every property.
      final List<String> keysToDelete = new ArrayList<>();
      for (final Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
         if (entry.getKey().startsWith(appPrefix)) {
            keysToDelete.add(entry.getKey());
         }
      }

      for (final String keyToDelete : keysToDelete) {
         device.removeProperty(keyToDelete);
      }

      final List<AssignedObject> assignedObjectsToRemove = new ArrayList<>();
      for (final AssignedObject assignedObject : device.getAssignedObjects()) {
         boolean removeAssignedObject = true;
         // Both the plain key and its " - currently applying" variant are dropped. For key K, both
         // "K" and "K - currently applying" are removed. getActiveAssignedObjects() must be
         // non-null for each assigned object.
         assignedObject.getActiveAssignedObjects().remove(assignedObjectKey);
         assignedObject.getActiveAssignedObjects().remove(assignedObjectKey + " - currently applying");

         // Entries that remain but map to null do not keep the assigned object alive.
         for (final Entry<String, ActiveAssignedObject> remainingEntry : assignedObject.getActiveAssignedObjects().entrySet()) {
            if (remainingEntry.getValue() != null) {
               removeAssignedObject = false;
               break;
            }
         }

         // Only entries with no assigned managed object and no non-null active entry are removed.
         // An entry that still has an assigned object stays, even when its active map is now
         // empty.
         if ((assignedObject.getAssigned() == null) && removeAssignedObject) {
            assignedObjectsToRemove.add(assignedObject);
         }
      }
      // remove all assigned payloads
      device.getAssignedObjects().removeAll(assignedObjectsToRemove);

   }

   public static boolean isActiveSyncIdReset(final Device device) {
      try {
         // Enum.valueOf matches the constant name exactly and is case-sensitive. It throws
         // IllegalArgumentException for unknown text and NullPointerException when the property is
         // absent, and both cases return false.
         ManagedState.valueOf(device.getPropertyValue("ActiveSync ID"));
         return true;
      } catch (IllegalArgumentException | NullPointerException e) {
         return false;
      }
   }

   public static boolean isLockDeviceWithCurrentCodeAvailable(final Device device) {
      // Starts from the managed state. Only Windows Phone devices whose version starts with "8.0"
      // are then excluded; other platforms keep the managed result.
      boolean lockAvailable = (device.getManagedState() == ManagedState.managed);

      // windows < 8.1 does not support remote locking
      if (device.getOs().isWinPhonePlatform() && !isWinPhone81OrHigher(device)) {
         lockAvailable = false;
      }
      return lockAvailable;
   }

   public static boolean isRemoveLockCodeAvailabale(final Device device) {
      // isWinPhone81OrHigher tests only the version text, not the platform. So besides managed
      // iOS, any managed device whose OS version does not start with "8.0" returns true.
      return (device.getOs().isIosPlatform() || isWinPhone81OrHigher(device)) &&
             (device.getManagedState() == ManagedState.managed);
   }

   public static boolean isActivationLockBypassCodeAvailabale(final Device device) {
      return (device.getPropertyValue("ActivationLockBypassCode") != null)
             && !device.getPropertyValue("ActivationLockBypassCode").isEmpty();
   }

   public static boolean isProductNameAvailabale(final Device device) {
      return (device.getPropertyValue("ProductName") != null)
             && !device.getPropertyValue("ProductName").isEmpty();
   }

   public static boolean isSerialAvailabale(final Device device) {
      // Uses the same per-platform keys as getSerialNumber. Platforms outside the three branches,
      // including Windows desktop, report false.
      boolean status = false;

      // the serial number property is named differently on each platform

      if (device.getOs().isIosPlatform()) {
         status = (device.getPropertyValue("SerialNumber") != null)
                  && !device.getPropertyValue("SerialNumber").isEmpty();

      } else if (device.getOs().isAndroidPlatform()) {
         status = (device.getPropertyValue("serial_number") != null)
                  && !device.getPropertyValue("serial_number").isEmpty();

      } else if (device.getOs().isWinPhonePlatform()) {
         status = (device.getPropertyValue("serial number") != null)
                  && !device.getPropertyValue("serial number").isEmpty();

      }
      return status;
   }

   public static boolean isResetCurrentLockCodeAvailable(final Device device) {
      // the current lock code can only be reset on managed android devices
      return (device.getManagedState() == ManagedState.managed) && device.getOs().isAndroidPlatform();
   }

   /**
    * Null or empty input gives "---". Text that matches the pattern gives its underscore parts
    * joined by dots, so "ENTERPRISE_SDK_VERSION_5_2" gives "5.2". Any other text is returned as
    * is. Because of \A, "KNOX_ENTERPRISE_SDK_VERSION_2_0" does not match here and is returned
    * unchanged.
    */
   public static String parseSafeVersion(final String version) {
      String parsedVersion = "---";
      if ((version != null) && !version.isEmpty()) {
         final Matcher matcher = DeviceUtils.SAFE_ENTERPRISE_SDK_PATTERN.matcher(version);
         if (matcher.matches()) {
            final String[] versionParts = matcher.group(1).split("_");
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < versionParts.length; i++) {
               builder.append(versionParts[i]);
               // A dot goes between parts but not after the last one, so parts ["5","2"] build
               // "5.2".
               if (i < (versionParts.length - 1)) {
                  builder.append(".");
               }
            }
            parsedVersion = builder.toString();
         } else {
            parsedVersion = version;
         }
      }

      return parsedVersion;
   }

   /**
    * Same rules as parseSafeVersion with the KNOX prefix, so "KNOX_ENTERPRISE_SDK_VERSION_2_6_1"
    * gives "2.6.1" and null gives "---".
    */
   public static String parseKnoxVersion(final String version) {
      String parsedVersion = "---";
      if ((version != null) && !version.isEmpty()) {
         final Matcher matcher = DeviceUtils.KNOX_ENTERPRISE_SDK_PATTERN.matcher(version);
         if (matcher.matches()) {
            final String[] versionParts = matcher.group(1).split("_");
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < versionParts.length; i++) {
               builder.append(versionParts[i]);
               if (i < (versionParts.length - 1)) {
                  builder.append(".");
               }
            }
            parsedVersion = builder.toString();
         } else {
            parsedVersion = version;
         }
      }

      return parsedVersion;
   }

   private static boolean isWinPhone81OrHigher(final Device device) {
      // every OS version not starting with 8.0 counts as 8.1 or higher
      boolean value = false;
      // The version text must be non-null because startsWith is called on it. "8.0.10521" gives
      // false, while "8.1", "8.10" and "10.0" give true.
      if (!device.getOs().getVersion().startsWith("8.0")) {
         value = true;
      }
      return value;
   }

   public static boolean isSmsecAppEnrolled(final Device device) {
      // This key starts with "smsec_app.", so resetSMSecDeviceData removes it and the device then
      // reads as not enrolled.
      return BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
   }

   public static boolean isSseAppEnrolled(final Device device) {
      return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"));
   }

   public static boolean isSswAppEnrolled(final Device device) {
      return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"));
   }

   public static void assignManagedObjectToDevice(final Device device, final ManagedObject managedObject,
                                                  final String modifier) {
      // Keeps at most one entry per Android or iOS profile type. A matching entry has its assigned
      // profile replaced instead of a second entry being added. Non-profile objects with a
      // different ID are added alongside existing ones.
      List<AssignedObject> assignedObjects = device.getAssignedObjects();
      boolean assignNew = true;
      if (assignedObjects != null) {
         for (final AssignedObject assignedObject : assignedObjects) {
            if (assignedObject.getManagedObjectType().equals(managedObject.getManagedObjectType())) {
               if (assignedObject.getAssigned() != null) {
                  // The same managed object is already assigned, so nothing changes and no
                  // duplicate is created.
                  if (assignedObject.getAssigned().getManagedObjectId().equals(managedObject.getManagedObjectId())) {
                     assignNew = false;
                     break;
                  }

                  if (ManagedObjectType.androidProfile.equals(managedObject.getManagedObjectType())
                      && (managedObject instanceof AndroidProfile)) {
                     final AndroidProfile toBeAssign = (AndroidProfile) managedObject;
                     // The cast relies on an entry tagged androidProfile holding an
                     // AndroidProfile. If it holds anything else, a ClassCastException is thrown.
                     final AndroidProfile currentlyAssigned = (AndroidProfile) assignedObject.getAssigned();

                     // Same profile type but a different profile: the new profile replaces the old
                     // one in that entry. The entry's insertedBy and active objects are left
                     // unchanged.
                     if (toBeAssign.getAndroidProfileType().equals(currentlyAssigned.getAndroidProfileType())) {
                        assignedObject.setAssigned(toBeAssign);
                        assignNew = false;
                        break;
                     }
                  } else if (ManagedObjectType.iosProfile.equals(managedObject.getManagedObjectType())
                             && (managedObject instanceof IosProfile)) {
                     final IosProfile toBeAssign = (IosProfile) managedObject;
                     final IosProfile currentlyAssigned = (IosProfile) assignedObject.getAssigned();

                     if (toBeAssign.getIosProfileType().equals(currentlyAssigned.getIosProfileType())) {
                        assignedObject.setAssigned(toBeAssign);
                        assignNew = false;
                        break;
                     }
                  }
               } else if (!assignedObject.getActiveAssignedObjects().isEmpty()) {
                  // The entry has no assigned object but still has active revisions. The profile
                  // type is then taken from an active revision, so the new profile takes over the
                  // entry that is already deployed.
                  final Collection<ActiveAssignedObject> activeObjects = assignedObject.getActiveAssignedObjects().values();
                  for (final ActiveAssignedObject active : activeObjects) {
                     if ((active.getActive() != null)
                         && active.getActive().getManagedObjectType().equals(managedObject.getManagedObjectType())) {
                        // we found the corresponding ActiveAssignedObject
                        // if its a profile we also need to check the profile type
                        if (ManagedObjectType.androidProfile.equals(active.getActive().getManagedObjectType())
                            && (managedObject instanceof AndroidProfile)) {
                           final AndroidProfile toBeAssign = (AndroidProfile) managedObject;
                           final AndroidProfileRevision activeRevision = (AndroidProfileRevision) active.getActive();

                           if (toBeAssign.getAndroidProfileType().equals(activeRevision.getAndroidProfileType())) {
                              assignedObject.setAssigned(toBeAssign);
                              assignNew = false;
                              // This break leaves only the loop over active objects. The check
                              // below then leaves the outer loop.
                              break;
                           }
                        } else if (ManagedObjectType.iosProfile.equals(managedObject.getManagedObjectType())
                                   && (managedObject instanceof IosProfile)) {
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
            }
            // Stops at the first entry that was matched or reused, so later entries of the same
            // type are not inspected.
            if (!assignNew) {
               break;
            }
         }
      } else {
         // With no list, nothing can match, so assignNew stays true and the new entry goes into
         // this fresh list.
         assignedObjects = new ArrayList<>();
         device.setAssignedObjects(assignedObjects);
      }

      if (assignNew) {
         // The new entry gets no active assigned objects here; it links back to the device and
         // records the modifier as insertedBy.
         final AssignedObject assignedObject = new AssignedObject();

         assignedObject.setDevice(device);
         assignedObject.setAssigned(managedObject);
         assignedObject.setInsertedBy(modifier);
         assignedObject.setManagedObjectType(managedObject.getManagedObjectType());

         assignedObjects.add(assignedObject);
      }
   }

   public static boolean isSmSecActivationNeeded(final Device device) {
      // Activation is needed only when the app is not activated and no attempt has been recorded.
      // Once "smsec_app.lastActivationAttempt" exists, this returns false even if activation never
      // succeeded.
      return !BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.activated"))
             && (device.getPropertyValue("smsec_app.lastActivationAttempt") == null);
   }

   public static boolean isSseActivationNeeded(final Device device) {
      return !BooleanParser.isValueTrue(device.getPropertyValue("sse_app.activated"))
             && (device.getPropertyValue("sse_app.lastActivationAttempt") == null);
   }

   public static boolean isSswActivationNeeded(final Device device) {
      return !BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.activated")) &&
             (device.getPropertyValue("ssw_app.lastActivationAttempt") == null);
   }

   public static boolean isSseTriggerNeeded(final Device device) {
      // Only the stored flag is read. This method does not set or clear it.
      return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.triggerNeeded"));
   }

   public static boolean isSswTriggerNeeded(final Device device) {
      return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.triggerNeeded"));
   }

   /**
    * The Wi-Fi addresses come first, then the LAN ones, each normalized by splitMacPropertyValue.
    * Duplicates are not removed, and a device with neither property gives an empty list.
    */
   public static List<String> getMacAddresses(final Device device) {
      final List<String> result = new ArrayList<>();
      final String wifi = device.getPropertyValue("Wi-Fi MAC address");
      result.addAll(splitMacPropertyValue(wifi));

      final String lan = device.getPropertyValue("LAN MAC address");
      result.addAll(splitMacPropertyValue(lan));

      return result;
   }

   public static List<String> splitMacPropertyValue(final String macValue) {
      final List<String> result = new ArrayList<>();
      if (macValue != null) {
         // The separator is exactly comma plus space. "aa:bb:cc:dd:ee:ff, 11-22-33-44-55-66" gives
         // "AABBCCDDEEFF" and "112233445566", while "a,b" stays one entry, "AB". Empty pieces are
         // skipped and null gives an empty list.
         for (final String s : macValue.split(", ")) {
            if (!s.isEmpty()) {
               result.add(s.replaceAll("[^A-Za-z0-9]", "").toUpperCase());
            }
         }
      }
      return result;
   }

   /**
    * The three severity lists are wrapped as unmodifiable, so callers cannot change them; add or
    * remove throws UnsupportedOperationException. No criterion appears in more than one of the
    * three lists.
    */
   public static final List<ComplianceCriteriaType> HIGH_SEVERITY_COMPLIANCE_VIOLATIONS =
      Collections.unmodifiableList(Arrays.asList(ComplianceCriteriaType.general_blacklisted_apps,
                                                 ComplianceCriteriaType.general_whitelisted_apps,
                                                 ComplianceCriteriaType.general_smsec_malware_allowed,
                                                 ComplianceCriteriaType.android_root_allowed,
                                                 ComplianceCriteriaType.android_encryption_active,
                                                 ComplianceCriteriaType.android_adb_allowed,
                                                 ComplianceCriteriaType.android_knox_container_active,
                                                 ComplianceCriteriaType.ios_jailbreak_allowed,
                                                 ComplianceCriteriaType.ios_mandatory_profiles,
                                                 ComplianceCriteriaType.ios_encryption_active,
                                                 ComplianceCriteriaType.general_passcode_present,
                                                 ComplianceCriteriaType.wp_encryption_active,
                                                 ComplianceCriteriaType.android_usage_access,
                                                 ComplianceCriteriaType.general_smsec_usage_access,
                                                 ComplianceCriteriaType.wd_encryption_active,
                                                 ComplianceCriteriaType.wd_defender_enabled,
                                                 ComplianceCriteriaType.wd_defender_computer_state_clean));

   /**
    * Mostly version, mandatory-app and lesser scan findings, between the high and low tiers.
    */
   public static final List<ComplianceCriteriaType> MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS =
      Collections.unmodifiableList(Arrays.asList(ComplianceCriteriaType.general_min_osversion,
                                                 ComplianceCriteriaType.general_max_osversion,
                                                 ComplianceCriteriaType.general_min_clientversion,
                                                 ComplianceCriteriaType.general_mandatory_apps,
                                                 ComplianceCriteriaType.general_smsec_suspicious_allowed,
                                                 ComplianceCriteriaType.general_smsec_unwanted_allowed,
                                                 ComplianceCriteriaType.android_nonmarket_allowed,
                                                 ComplianceCriteriaType.wd_defender_signature_up_to_date));

   /**
    * The lowest tier holds management, sync-gap, roaming and app-locate criteria.
    */
   public static final List<ComplianceCriteriaType> LOW_SEVERITY_COMPLIANCE_VIOLATIONS =
      Collections.unmodifiableList(Arrays.asList(ComplianceCriteriaType.general_managed,
                                                 ComplianceCriteriaType.general_max_client_sync_gap,
                                                 ComplianceCriteriaType.general_data_roaming_enabled,
                                                 ComplianceCriteriaType.general_voice_roaming_enabled,
                                                 ComplianceCriteriaType.general_smsec_max_scan_gap,
                                                 ComplianceCriteriaType.ios_app_locate_active,
                                                 ComplianceCriteriaType.ios_max_app_sync_gap,
                                                 ComplianceCriteriaType.wp_max_app_sync_gap));

}
