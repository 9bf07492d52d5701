package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.device.availableosupdates.AvailableOSUpdate;
import com.dalvavio.mobilecontrol.server.commons.device.availableosupdates.AvailableOSUpdateComparator;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * Util class with additional methods for the {@link Device} class.
 * 
 */
public class DeviceUtils {
    private static final Logger LOGGER = Logger.getLogger(DeviceUtils.class);
    /**
     * Push status value that marks a successful WNS registration.
     */
    private static final String WNS_DEVICE_PUSH_STATUS_SUCCESS = "0";
    private static final Pattern SAFE_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AENTERPRISE_SDK_VERSION_(\\w*)\\z");
    private static final Pattern KNOX_ENTERPRISE_SDK_PATTERN = Pattern.compile("\\AKNOX_ENTERPRISE_SDK_VERSION_(\\w*)\\z");

    /**
     * isMacAddressKey matches these keys, and setProperty normalizes values stored under them.
     * getMacAddresses reads entries 1 and 2 by index, so the order must be kept.
     */
    public static final List<String> MAC_ADDRESS_KEYS = Arrays.asList("MAC address", "LAN MAC address", "Wi-Fi MAC address");

    /**
     * On android devices, setProperty stores a non-custom property only if its key appears here,
     * with case-sensitive matching.
     */
    public static final List<String> SMC_ANDROID_DEVICE_PROP_WHITELIST = Collections.unmodifiableList(Arrays.asList(
        "ActiveSync ID",
        "IMEI",
        "knox_version",
        "env_build_version_SECURITY_PATCH",
        "serial number",
        "Android Debug Bridge enabled",
        "Android_Id",
        "MEID",
        "Battery",
        "Bluetooth enabled",
        "build_manufacturer",
        "build_model",
        "build_version_release",
        "Currently roaming",
        "Data roaming enabled",
        "Device admin encryption status",
        "device_admin_list",
        "External memory free/total",
        "GCM Registration ID",
        "GCM Registration Status",
        "Install non-market apps",
        "Internal memory free/total",
        "Network operator",
        "Root status",
        "serial_number",
        "SIM IMSI",
        "SIM operator",
        "SIM serial number",
        "smc_app.version",
        "USB mass storage enabled",
        "Wi-Fi MAC address",
        "ActiveSync ID TouchDown",
        "Reported phone number",
        "SMSec managed",
        "build_device",
        "LAN MAC address",
        "IMEI/MEID",
        "locateAllowed",
        "knox_license_state",
        "ActiveSync ID KNOX",
        "safe_available",
        "unmanaged_reason",
        "ActiveSync ID SAFE",
        "ActiveSync ID Provision",
        "safe_supported",
        "location",
        "locationAge",
        "locationSyncDate",
        "phone_number",
        "knox_available",
        "safe_version",
        "ActiveSync ID Plugin",
        "usageAccessActive",
        "usageAccessRelevant",
        "PasscodePresent",
        "afw_android_id",
        "afw_playservices_enabled",
        "lg_mdm_version",
        "sony_mdm_version",
        "attestation_status",
        "knox_container_state",
        "MAC address",
        "Wi-Fi IP address",
        "IP address"
        ));

    /**
     * On androidiot devices, setProperty accepts keys listed here plus any key starting with
     * "iot_".
     */
    public static final List<String> SMC_ANDROID_IOT_DEVICE_PROP_WHITELIST = Collections.unmodifiableList(Arrays.asList(
        "CPU temperature",
        "RAM usage",
        "IP address",
        "Wi-Fi IP address",
        "MAC address",
        "Wi-Fi MAC address",
        "Android Debug Bridge enabled",
        "SMSec managed",
        "Android_Id",
        "Baidu Push Channel ID",
        "Baidu Push Registration Status",
        "Baidu User ID",
        "build_device",
        "build_manufacturer",
        "build_model",
        "build_version_release",
        "Data roaming enabled",
        "env_build_version_SECURITY_PATCH",
        "GCM Registration ID",
        "GCM Registration Status",
        "PasscodePresent",
        "serial_number",
        "attestation_status",
        "Root status",
        "smc_app.version"
        ));

    public final static List<ComplianceCriteriaType> HIGH_SEVERITY_COMPLIANCE_VIOLATIONS = Collections.unmodifiableList(Arrays.asList(
        ComplianceCriteriaType.general_blacklisted_apps,
        ComplianceCriteriaType.general_whitelisted_apps,
        ComplianceCriteriaType.general_smsec_malware_allowed,
        ComplianceCriteriaType.android_root_allowed,
        ComplianceCriteriaType.android_encryption_active,
        ComplianceCriteriaType.android_adb_allowed,
        ComplianceCriteriaType.general_container_active,
        ComplianceCriteriaType.ios_jailbreak_allowed,
        ComplianceCriteriaType.ios_mandatory_profiles,
        ComplianceCriteriaType.ios_encryption_active,
        ComplianceCriteriaType.general_passcode_present,
        ComplianceCriteriaType.wp_encryption_active,
        ComplianceCriteriaType.android_usage_access,
        ComplianceCriteriaType.general_smsec_usage_access,
        ComplianceCriteriaType.wd_encryption_active,
        ComplianceCriteriaType.wd_defender_enabled,
        ComplianceCriteriaType.wd_defender_computer_state_clean
        ));

    public final static List<ComplianceCriteriaType> MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS = Collections.unmodifiableList(Arrays.asList(
        ComplianceCriteriaType.general_min_osversion,
        ComplianceCriteriaType.general_max_osversion,
        ComplianceCriteriaType.general_min_clientversion,
        ComplianceCriteriaType.general_mandatory_apps,
        ComplianceCriteriaType.general_smsec_suspicious_allowed,
        ComplianceCriteriaType.general_smsec_unwanted_allowed,
        ComplianceCriteriaType.android_nonmarket_allowed,
        ComplianceCriteriaType.wd_defender_signature_up_to_date,
        ComplianceCriteriaType.ios_mandatory_os_update
        ));

    public final static List<ComplianceCriteriaType> LOW_SEVERITY_COMPLIANCE_VIOLATIONS = Collections.unmodifiableList(Arrays.asList(
        ComplianceCriteriaType.general_managed,
        ComplianceCriteriaType.general_max_client_sync_gap,
        ComplianceCriteriaType.general_data_roaming_enabled,
        ComplianceCriteriaType.general_voice_roaming_enabled,
        ComplianceCriteriaType.general_smsec_max_scan_gap,
        ComplianceCriteriaType.ios_app_locate_active,
        ComplianceCriteriaType.ios_max_app_sync_gap,
        ComplianceCriteriaType.wp_max_app_sync_gap
        ));

    private DeviceUtils() {
    }

    /**
     * Check, if smsec should be managed
     * 
     * @param device to check
     * @return boolean
     */
    public static boolean isSmsecManaged(Device device) {

        return BooleanParser.isValueTrue(device.getPropertyValue("SMSec managed"));
    }

    /**
     * Check, it data roaming is enabled
     * 
     * @param device to check
     * @return boolean
     */
    public static Boolean isDataRoamingEnabled(Device device) {
        // The result is tri-state. It is null only when both property spellings are absent.
        // Otherwise it is true if either holds "1" or any-case "true". For example, "0" plus a
        // missing second key gives false.
        String val1 = device.getPropertyValue("Data roaming enabled");
        String val2 = device.getPropertyValue("DataRoamingEnabled");
        if (val1 == null && val2 == null) {
            return null;
        }

        return "1".equals(val1) || "1".equals(val2) || "true".equalsIgnoreCase(val1) || "true".equalsIgnoreCase(val2);

    }

    public static String getSerialNumber(Device device) {
        String serNum = null;
        // Each platform stores the serial under a different key. Platforms not listed here return
        // null.
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            serNum = device.getPropertyValue("serial_number");
        }
        else if (device.getOs().isIosPlatform()) {
            serNum = device.getPropertyValue("SerialNumber");

        }
        else if (device.getOs().isWinDesktopPlatform() || device.getOs().isWinPhonePlatform() || device.getOs().isWinIotPlatform()) {
            serNum = device.getPropertyValue("serial number");
        }
        return serNum;
    }

    /**
     * Check, if pushing (GCM or APNS or ...) is availble
     * 
     * @param device to be checked
     * @return true, if device supports pushing
     */
    public static boolean isSendMessageAvailable(Device device) {
        boolean sendMessageAvailable = false;

        switch (device.getOs().getPlatform()) {
            case android:
                sendMessageAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);
                break;
            case androidiot:
                sendMessageAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);
                break;
            case ios:
                // For iOS, push capability is judged only by the presence of a non-empty client
                // certificate, not by APNS data.
                sendMessageAvailable = (device.getPropertyValue("Client SMC App certificate") != null)
                    && !device.getPropertyValue("Client SMC App certificate").isEmpty();
                break;
            case windowsphone:
                sendMessageAvailable = isMPNSDataAvailable(device) || isAppWnsDataAvailable(device);
                break;
            default:
                break;
        }

        return sendMessageAvailable;
    }

    /**
     * Check, if devices supports KNOX or not.
     * 
     * @param device to check
     * @return true, if KNOX is supported. false, otherwise
     */
    public static boolean isKnoxAvailable(Device device) {
        boolean knoxAvailable = false;

        // Requires the android platform, not androidiot, and a managed device. Both the
        // availability flag and a non-empty version must be reported.
        if (device.getOs().isAndroidPlatform() && device.getManagedState().equals(ManagedState.managed)) {
            boolean knoxAvailableValue = BooleanParser.isValueTrue(device.getPropertyValue("knox_available"));
            String knoxVersion = device.getPropertyValue("knox_version");
            if (knoxAvailableValue && knoxVersion != null && !knoxVersion.isEmpty()) {
                knoxAvailable = true;
            }
        }

        return knoxAvailable;
    }

    /**
     * Indicates if a KNOX container is available on the given device.
     *
     * @param device to check
     * @return true if a KNOX container is available, false otherwise
     */
    public static boolean isKnoxContainerAvailable(Device device) {
        boolean knoxContainerAvailable = false;
        // Container states are only considered when KNOX itself is available. Any state other than
        // the three listed, including a missing one, means no container.
        if (isKnoxAvailable(device)) {
            String knoxContainerState = device.getPropertyValue("knox_container_state");
            if ("CONTAINER_ACTIVE".equals(knoxContainerState) || "CONTAINER_INACTIVE".equals(knoxContainerState)
                    || "CONTAINER_LOCKED".equals(knoxContainerState)) {
                knoxContainerAvailable = true;
            }
        }

        return knoxContainerAvailable;
    }

    /**
     * Check, if devices supports SAFE or not.
     * 
     * @param device to check
     * @return true, if SAFE is supported. false, otherwise
     */
    public static boolean isSafeAvailable(Device device) {
        boolean safeAvailable = false;

        if (device.getOs().isAndroidPlatform() && device.getManagedState().equals(ManagedState.managed)) {
            boolean safeAvailableValue = BooleanParser.isValueTrue(device.getPropertyValue("safe_available"));
            String safeVersion = device.getPropertyValue("safe_version");
            if (safeAvailableValue && safeVersion != null && !safeVersion.isEmpty()) {
                safeAvailable = true;
            }
        }

        return safeAvailable;
    }

    /**
     * Checks if GCM or alternative push service is enabled for this device
     * 
     * @param device the device to check
     * @return returns true, if push notification is enabled or false otherwise
     */
    public static boolean isGCMEnabled(Device device) {
        String registrationId = null;
        String registrationStatus = null;

        // Which keys are read depends on management type. SMC and container-only devices use the
        // plain GCM keys. Otherwise SMSec-enrolled devices use the "smsec_app." prefixed keys.
        // Every other device finds no ID and gets false.
        if (isSmcEnrolledSomehow(device) || isDalvavioContainerOnlyEnrolled(device)) {
            registrationId = device.getPropertyValue("GCM Registration ID");
            registrationStatus = device.getPropertyValue("GCM Registration Status");
        }
        else if (isSmSecAppEnrolled(device)) {
            registrationId = device.getPropertyValue("smsec_app.GCM Registration ID");
            registrationStatus = device.getPropertyValue("smsec_app.GCM Registration Status");
        }

        // The status must equal "REGISTERED" exactly, and an ID without that status does not
        // count.
        return registrationId != null && registrationId.length() > 0 && "REGISTERED".equals(registrationStatus);
    }

    /**
     * Checks if Baidu or alternative push service is enabled for this device
     * 
     * @param device the device to check
     * @param appInformationPrefix the prefix for the property key
     * @return returns true, if push notification is enabled or false otherwise
     */
    public static boolean isBaiduPushAvailable(Device device, final String appInformationPrefix) {
        // The prefix is concatenated directly, so it must include its own separator: "x." reads
        // "x.Baidu Push Channel ID".
        String channelId = device.getPropertyValue(appInformationPrefix + "Baidu Push Channel ID");

        if ((channelId != null) && (!channelId.isEmpty())) {
            return true;
        }

        return false;
    }

    /**
     * Checks if Baidu or alternative push service is enabled for this device
     * 
     * @param device the device to check
     * 
     * @return returns true, if push notification is enabled or false otherwise
     */
    public static boolean isBaiduPushAvailable(Device device) {
        return isBaiduPushAvailable(device, "");
    }

    /**
     * Loads the per-user data of the macOS MDM agent (push token, push magic, last seen, ...) stored as JSON in the
     * device property "MDM agent user data", keyed by agent user id. Returns an empty, modifiable map when nothing is
     * stored.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Map> loadMacOsMdmAgentApnsData(Device device) {
        return JSONTools.mapFromJson(device.getPropertyValue("MDM agent user data"), String.class, Map.class);
    }

    /**
     * Check, if APNS is enabled.
     * 
     * @param device to be checked
     * @return true, if APNS enabled. false, otherwise
     */
    public static boolean isAPNSDataAvailable(Device device) {
        // APNS needs both the push token and the MDM magic value. Either one alone is not enough.
        String token = device.getPropertyValue("Apple push server token");
        if (token != null && !token.isEmpty()) {
            String magicValue = device.getPropertyValue("iOS MDM Magic Value");
            if (magicValue != null && !magicValue.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Check, if WNS is available or not.
     * 
     * @param device to check
     * @return true, if WNS is available. false, otherwise.
     */
    public static boolean isWNSDataAvailable(Device device) {
        String pushStatus = device.getPropertyValue("Push status");
        // WNS counts as available only when the reported push status is exactly "0" and a channel
        // URI is present.
        if (!WNS_DEVICE_PUSH_STATUS_SUCCESS.equals(pushStatus)) {
            return false;
        }
        String channelUri = device.getPropertyValue("Push channel URI");
        if (channelUri != null && !channelUri.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Check, if MPNS is available or not.
     * 
     * @param device to check
     * @return true, if MPNS is available. false, otherwise.
     */
    public static boolean isMPNSDataAvailable(Device device) {
        String uri = device.getPropertyValue("MPNS Device URI");
        if (uri != null && !uri.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Check, if Windows Push is available for the Dalvavio Container app on a Windows device.
     *
     * @param device
     *            the device to check
     * @return true if Windows push is available, false otherwise.
     */
    public static boolean isAppWnsDataAvailable(Device device) {
        return (StringUtils.isNotBlank(device.getPropertyValue("App Push channel URI")));
    }

    /**
     * Check, if push of MDM messages possible.
     * 
     * @param device to check push availability
     * @return true, if push of MDM messages possible. false, otherwise.
     */
    public static boolean isSyncAvailable(Device device) {
        // Container-only enrollment rules out sync even if one of the push channels below is
        // available.
        if (isDalvavioContainerOnlyEnrolled(device)) {
            return false;
        }
        return isSyncAvailableViaMDMAgent(device) || isIOSMDMAvailable(device) || isWinPhoneMDMAvailable(device)
            || isSmSecAppEnrolled(device);
    }

    /**
     * Check, if Windows Phone MDM communication available.
     * 
     * @param device to check
     * @return true, if Windows Phone MDM communication available. false, otherwise.
     */
    public static boolean isWinPhoneMDMAvailable(Device device) {
        return (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform())
            && device.getManagedState() == ManagedState.managed && isWinPhone81OrHigher(device);
    }

    /**
     * Check, if iOS/MDM communication available.
     * 
     * @param device to check
     * @return true, if iOS/MDM communication available. false, otherwise.
     */
    public static boolean isIOSMDMAvailable(Device device) {
        return device.getOs().isIosPlatform() && isAPNSDataAvailable(device);
    }

    /**
     * Check, if MDM communication with MDM Agent available.
     * 
     * @param device to be checked
     * @return true, if MDM communication with MDM Agent available. false, otherwise.
     */
    private static boolean isSyncAvailableViaMDMAgent(Device device) {
        // Only the android platform qualifies here. androidiot devices with GCM or Baidu do not
        // sync through this path.
        boolean gcmOrBaiduAvailable = isGCMEnabled(device) || isBaiduPushAvailable(device);
        boolean isAndroidPlatform = device.getOs().isAndroidPlatform();
        return gcmOrBaiduAvailable && isAndroidPlatform;
    }

    /**
     * Check, if iOS device supervised.
     *
     * @param device
     *            to check
     * @return true, if device supervised. false, otherwise.
     */
    public static boolean isIosDeviceSupervised(Device device) {
        if (!device.getOs().isIosPlatform()) {
            return false;
        }
        return BooleanParser.isValueTrue(device.getPropertyValue("IsSupervised"));
    }

    /**
     * Check, if iOS device activation lock allowed.
     * 
     * @param device to check
     * @return true, if device activation lock allowed. false, otherwise.
     */
    public static boolean isIosDeviceActivationLockAllowed(Device device) {
        if (!device.getOs().isIosPlatform()) {
            return false;
        }
        return BooleanParser.isValueTrue(device.getPropertyValue("IsActivationLockAllowedForSupervisedDevice"));
    }

    /**
     * Resets all information of the device.
     * 
     * @param device to reset
     * @param managedState new managed state to set
     */
    public static void resetAllDeviceData(Device device, ManagedState managedState) {
        device.setManagedState(managedState);
        device.getInstalledApps().clear();
        device.getInstalledCertificates().clear();
        device.getInstalledProfiles().clear();
        device.setScanResult(null);

        boolean isactiveSyncIdKnoxPresent = false;

        Set<String> toRemove = new HashSet<>();

        for (Map.Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
            if ("ActiveSync ID".equals(entry.getKey()) || "ActiveSync ID SSE".equals(entry.getKey())) {
                // skip this ActiveSync key that's has to be updated separately
            }
            else if ("ActiveSync ID KNOX".equals(entry.getKey())) {
                // skip this ActiveSync key, but remember the state
                isactiveSyncIdKnoxPresent = true;
            }
            else if (entry.getValue().getType().equals(DevicePropertyType.custom) || "LastComplianceCheck".equals(entry.getKey())
                || "SerialNumber".equals(entry.getKey()) || "UDID".equals(entry.getKey()) || "IMEI".equals(entry.getKey())
                || "MEID".equals(entry.getKey()) || "IMEI/MEID".equals(entry.getKey()) || "IsActivationLockEnabled".equals(entry.getKey())
                || "ActivationLockBypassCode".equals(entry.getKey()) || "ProductName".equals(entry.getKey()) || "IsSupervised".equals(entry.getKey())
                || "cloud.endpoint.id".equals(entry.getKey())) {
                continue;
            } else {
                toRemove.add(entry.getKey());
            }
        }

        // don´t modify the entry list when iterating over it, this throws ConcurrentModificationExceptions
        for (String propKey : toRemove) {
            device.removeProperty(propKey);
        }

        // Writes the enum name, for example "managed". isActiveSyncIdReset returns true only for
        // values that ManagedState.valueOf accepts.
        device.setProperty("ActiveSync ID", String.valueOf(managedState), DevicePropertyType.device);

        // The KNOX ActiveSync ID is rewritten only if it existed before the reset. Non-Android
        // devices never get it recreated.
        if (isactiveSyncIdKnoxPresent && device.getOs().isAndroidPlatform()) {
            device.setProperty("ActiveSync ID KNOX", String.valueOf(managedState), DevicePropertyType.device);
        }

        // Unassign objects
        if (device.getAssignedObjects() != null) {
            for (AssignedObject assigned : device.getAssignedObjects()) {
                if (assigned.getActiveAssignedObjects() != null) {
                    assigned.getActiveAssignedObjects().clear();
                }
            }
        }

        // Runs after the property removal. Container flags such as "sse_app.enrolled" or
        // "afw_android_id" are gone by now unless they were stored as custom, so this usually
        // yields false.
        device.setContainerActive(isAnyDeviceContainerEnrolled(device));
        // "primaryAppIdentifier" was removed above unless custom, which makes isSmcPrimaryApp true
        // for the recalculation.
        refreshManagementType(device);
    }

    /**
     * Resets all information for SMSec app of the device.
     * 
     * @param device to reset
     * @param activeTransitions list of the device's active transitions
     */
    public static void resetSMSecDeviceData(Device device, List<Transition> activeTransitions) {

        device.setScanResult(null);

        List<String> keysToDelete = new ArrayList<>();

        // Properties
        for (Map.Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
            if (entry.getKey().startsWith("smsec_app.")) {
                keysToDelete.add(entry.getKey());
            }
        }

        for (String keyToDelete : keysToDelete) {
            device.removeProperty(keyToDelete);
        }

        // Assigned Objects (profiles)
        List<AssignedObject> assignedObjectsToRemove = new ArrayList<>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType()) && assignedObject.getAssigned() instanceof AndroidProfile) {
                AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();

                if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType())) {
                    assignedObjectsToRemove.add(assignedObject);
                }
            }
        }

        device.getAssignedObjects().removeAll(assignedObjectsToRemove);

        // Active Transitions
        if ((activeTransitions != null) && !activeTransitions.isEmpty()) {
            // Only scan-now and decommission transitions are updated, and each gets its own fixed
            // state. All other transitions are left untouched.
            for (Transition transition : activeTransitions) {
                if (TransitionType.trigger_smsec_scan_now.equals(transition.getTransitionType())) {
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -103, "system");
                }
                else if (TransitionType.decommission_smsec.equals(transition.getTransitionType())) {
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                }
            }
        }

        refreshManagementType(device);
    }

    /**
     * Resets all information for a Dalvavio Container app on the device.
     * 
     * @param device the device to reset
     * @param activeTransitions list of the device's active transitions
     * @param appPrefix the device property key prefix for the Container app
     * @param appIdentifier the identifier of the Container app
     * @param assignedObjectKey the assigned object key of the container app
     */
    public static void resetDalvavioContainerDeviceData(Device device, List<Transition> activeTransitions, String appPrefix, String appIdentifier,
        String assignedObjectKey) {
        List<String> keysToDelete = new ArrayList<>();

        for (Map.Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
            if (entry.getKey().startsWith(appPrefix)) {
                keysToDelete.add(entry.getKey());
            }
        }

        for (String keyToDelete : keysToDelete) {
            device.removeProperty(keyToDelete);
        }

        // Recomputed after the container's own properties are gone, so it reflects only the
        // remaining container enrollments.
        device.setContainerActive(isAnyDeviceContainerEnrolled(device));

        // Assigned Objects (applications)
        List<AssignedObject> assignedObjectsToRemove = new ArrayList<>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            boolean noPayloadActive = true;
            // Expects every assigned object to have a non-null active assigned objects map.
            assignedObject.getActiveAssignedObjects().remove(assignedObjectKey);
            assignedObject.getActiveAssignedObjects().remove(assignedObjectKey + " - currently applying");
            for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet()) {
                if (entry.getValue() != null) {
                    noPayloadActive = false;
                    break;
                }
            }
            // An assigned object is dropped only when it has no assigned managed object and no
            // non-null active entry remains. Objects still pointing at a managed object are kept
            // even if nothing is active.
            if (assignedObject.getAssigned() == null && noPayloadActive) {
                assignedObjectsToRemove.add(assignedObject);
            }
        }

        device.getAssignedObjects().removeAll(assignedObjectsToRemove);
        refreshManagementType(device);
    }

    /**
     * Checks if the ActiveSync ID of the device was reset to a {@link ManagedState} value.
     * 
     * @param device to check
     * @return true, if the ActiveSync ID is a managed state.
     */
    public static boolean isActiveSyncIdReset(final Device device) {
        // Enum.valueOf throws NullPointerException for a missing property and
        // IllegalArgumentException for any other text. Both mean the ID holds a real ActiveSync
        // value rather than a reset marker.
        try {
            ManagedState.valueOf(device.getPropertyValue("ActiveSync ID"));
            return true;
        }
        catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Is 'Security Commands' option available in user interface?
     * 
     * @param device will be checked
     * @return true, if option available, false - otherwise
     */
    public static boolean isLockDeviceWithCurrentCodeAvailable(Device device) {
        if (ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType())) {
            return false;
        }
        // Managed non-Android devices qualify. Android devices qualify only when SMC is enrolled,
        // as full MDM or Android for Work. Windows Phone 8.0 is excluded below.
        boolean lockAvailable = device.getManagedState() == ManagedState.managed && (!device.getOs().isAndroidPlatform() || isSmcEnrolledSomehow(device));
        if (device.getOs().isWinPhonePlatform() && !isWinPhone81OrHigher(device)) {
            lockAvailable = false;
        }
        return lockAvailable;
    }

    /**
     * Checks if the activation lock bypass code is available for a device.
     * 
     * @param device the device to check
     * @return true if an activation lock bypass code is available, false otherwise.
     */
    public static boolean isActivationLockBypassCodeAvailabale(Device device) {
        return (device.getPropertyValue("ActivationLockBypassCode") != null) && !device.getPropertyValue("ActivationLockBypassCode").isEmpty();
    }

    /**
     * Checks if the product name is available for a device.
     *
     * @param device the device to check
     * @return true if a product name is available, false otherwise.
     */
    public static boolean isProductNameAvailabale(Device device) {
        return ((device.getPropertyValue("ProductName") != null) && !device.getPropertyValue("ProductName").isEmpty());
    }

    /**
     * Checks if the serial number is available for a device.
     *
     * @param device the device to check
     * @return true if a serial number is available, false otherwise
     */
    public static boolean isSerialAvailabale(Device device) {
        boolean status = false;
        if (device.getOs().isIosPlatform()) {
            status = (device.getPropertyValue("SerialNumber") != null) && !device.getPropertyValue("SerialNumber").isEmpty();
        }
        else if (device.getOs().isAndroidPlatform()) {
            status = (device.getPropertyValue("serial_number") != null) && !device.getPropertyValue("serial_number").isEmpty();
        }
        else if (device.getOs().isWinPhonePlatform()) {
            status = (device.getPropertyValue("serial number") != null) && !device.getPropertyValue("serial number").isEmpty();
        }
        return status;
    }

    /**
     * Check if 'Security Commands' option is available in user interface.
     *
     * @param device will be checked
     * @return true if option is available, false - otherwise
     */
    public static boolean isResetCurrentLockCodeAvailable(Device device) {
        if (!ManagedState.managed.equals(device.getManagedState())) {
            return false;
        }

        if (isDalvavioContainerPrimaryApp(device) || isSmSecOnlyEnrolled(device)) {
            return false;
        }

        // On Android the rule flips at major version 7. Android for Work devices need 7 or higher,
        // and all other Android devices need below 7. An unreadable version counts as 0 and so
        // allows the non-Android-for-Work case.
        if (device.getOs().isAndroidPlatform()) {
            if (isAfwEnrolled(device)) {
                return DeviceUtils.getOsMajorVersion(device) >= 7;
            }
            else {
                return DeviceUtils.getOsMajorVersion(device) < 7;
            }
        }
        else if (device.getOs().isIosPlatform()) {
            return true;
        }
        else if (device.getOs().isWinPhonePlatform()) {
            return isWinPhone81OrHigher(device);
        }

        return false;
    }

    /**
     * Parse complete SAFE version value and retrieve SAFE version, e.g for
     * ENTERPRISE_SDK_VERSION_1_6 return 1.6
     * 
     * @param version initial SAFE version attribute value
     * @return parsed SAFE version
     */
    public static String parseSafeVersion(String version) {
        // Null or empty input gives "---", and input not matching the pattern is returned as is.
        // "ENTERPRISE_SDK_VERSION_1_6" gives "1.6". Because \w also matches "_", the whole tail is
        // captured, so "ENTERPRISE_SDK_VERSION_5_3_0" gives "5.3.0".
        String parsedVersion = "---";

        if (version != null && !version.isEmpty()) {
            Matcher matcher = SAFE_ENTERPRISE_SDK_PATTERN.matcher(version);
            if (matcher.matches()) {
                String[] versionParts = matcher.group(1).split("_");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < versionParts.length; i++) {
                    builder.append(versionParts[i]);
                    if (i < versionParts.length - 1) {
                        builder.append(".");
                    }
                }
                parsedVersion = builder.toString();
            }
            else {
                parsedVersion = version;
            }
        }

        return parsedVersion;
    }

    /**
     * Parse complete KNOX version value and retrieve KNOX version, e.g for
     * KNOX_ENTERPRISE_SDK_VERSION_2_6 return 2.6
     * 
     * @param version initial KNOX version attribute value
     * @return parsed KNOX version
     */
    public static String parseKnoxVersion(String version) {
        // Same rules as parseSafeVersion but with the KNOX prefix:
        // "KNOX_ENTERPRISE_SDK_VERSION_2_6" gives "2.6". The pattern is anchored with \A and \z,
        // so a SAFE value does not match here and is returned unchanged.
        String parsedVersion = "---";

        if (version != null && !version.isEmpty()) {
            Matcher matcher = KNOX_ENTERPRISE_SDK_PATTERN.matcher(version);
            if (matcher.matches()) {
                String[] versionParts = matcher.group(1).split("_");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < versionParts.length; i++) {
                    builder.append(versionParts[i]);
                    if (i < versionParts.length - 1) {
                        builder.append(".");
                    }
                }
                parsedVersion = builder.toString();
            }
            else {
                parsedVersion = version;
            }
        }

        return parsedVersion;
    }

    private static boolean isWinPhone81OrHigher(Device device) {
        boolean value = false;
        // Any version not starting with "8.0" counts as 8.1 or higher, for example "10.0" and
        // "8.1". The platform is not checked here, so callers must restrict it to Windows Phone
        // themselves.
        if (!device.getOs().getVersion().startsWith("8.0")) {
            value = true;
        }
        return value;
    }

    public static boolean isSmSecAppEnrolled(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
    }

    public static boolean isSseAppEnrolled(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"));
    }

    public static boolean isSswAppEnrolled(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"));
    }

    public static boolean isAfwEnrolled(Device device) {
        return ManagementType.AFW_PROFILE_OWNED.equals(device.getManagementType());
    }

    public static boolean isAfwEnrolledPropertyCheck(Device device) {
        return ManagedState.managed.equals(device.getManagedState()) && StringUtils.isNotBlank(device.getPropertyValue("afw_android_id"));
    }

    /**
     * The AFW enrollment reported by the device (managed with an AFW android id); a work profile
     * (profile owner) can be set up on any device.
     */
    public static boolean isAfwProfileOwnedEnrolledPropertyCheck(Device device) {
        return isAfwEnrolledPropertyCheck(device);
    }

    /**
     * The AFW enrollment reported by the device (managed with an AFW android id) on a corporate
     * owned device, as only those are set up fully managed (device owner).
     */
    public static boolean isAfwDeviceOwnedEnrolledPropertyCheck(Device device) {
        return isAfwEnrolledPropertyCheck(device) && DeviceOwner.corporate.equals(device.getDeviceOwner());
    }

    /**
     * Key of the active assigned objects under which the AFW configuration of the device is kept.
     */
    public static String getAfwAssignedObjectKey(Device device) {
        return "afw config profile";
    }

    /**
     * An Android for Work device enrolled as work profile (profile owner).
     */
    public static boolean isAfwProfileOwnerEnrolled(Device device) {
        return ManagementType.AFW_PROFILE_OWNED.equals(device.getManagementType());
    }

    /**
     * An Android for Work device that is fully managed (device owner).
     */
    public static boolean isAfwDeviceOwnerEnrolled(Device device) {
        return isAfwEnrolledPropertyCheck(device) && ManagementType.FULL_MDM.equals(device.getManagementType());
    }

    /**
     * @return true for an iOS device that reported that it is in MDM lost mode
     */
    public static boolean isIosDeviceLostModeEnabled(Device device) {
        return device.getOs().isIosPlatform() && BooleanParser.isValueTrue(device.getPropertyValue("IsMDMLostModeEnabled"));
    }

    /**
     * Lost mode can be enabled on supervised iOS devices that are not in lost mode yet.
     */
    public static boolean isEnableLostModeAvailable(Device device) {
        return isIosDeviceSupervised(device) && !isIosDeviceLostModeEnabled(device);
    }

    public static boolean isDisableLostModeAvailable(Device device) {
        return isIosDeviceLostModeEnabled(device);
    }

    /**
     * The lost mode sound can be played on iOS devices from 10.3 on that are in lost mode.
     */
    public static boolean isDeviceScreamAvailable(Device device) {
        return isIosDeviceLostModeEnabled(device)
            && new DefaultArtifactVersion(device.getOs().getVersion()).compareTo(new DefaultArtifactVersion("10.3")) >= 0;
    }

    /**
     * Adds managedObject to the device unless an existing assignment of the same managed object
     * type absorbs it. An object with the same ID is already assigned, so nothing changes. For
     * Android and iOS profiles, an assigned profile or active revision of the same profile subtype
     * is replaced in place by the new profile. Any other object of the same type with a different
     * ID is added as a separate assignment. A null assignment set is created and stored on the
     * device first.
     */
    public static void assignManagedObjectToDevice(Device device, ManagedObject managedObject, String modifier) {
        Set<AssignedObject> assignedObjects = device.getAssignedObjects();
        boolean assignNew = true;
        if (assignedObjects != null) {
            for (AssignedObject assignedObject : assignedObjects) {
                if (assignedObject.getManagedObjectType().equals(managedObject.getManagedObjectType())) {
                    if (assignedObject.getAssigned() != null) {
                        if (assignedObject.getAssigned().getManagedObjectId().equals(managedObject.getManagedObjectId())) {
                            assignNew = false;
                            break;
                        }
                        else if (ManagedObjectType.androidProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof AndroidProfile) {
                            AndroidProfile toBeAssign = (AndroidProfile) managedObject;
                            // The cast assumes that an assignment whose managed object type is
                            // androidProfile always holds an AndroidProfile. The iOS branch below
                            // assumes the same for IosProfile.
                            AndroidProfile currentlyAssigned = (AndroidProfile) assignedObject.getAssigned();
                            if (toBeAssign.getAndroidProfileType().equals(currentlyAssigned.getAndroidProfileType())) {
                                assignedObject.setAssigned(toBeAssign);
                                assignNew = false;
                                break;
                            }
                        }
                        else if (ManagedObjectType.iosProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof IosProfile) {
                            IosProfile toBeAssign = (IosProfile) managedObject;
                            IosProfile currentlyAssigned = (IosProfile) assignedObject.getAssigned();
                            if (toBeAssign.getIosProfileType().equals(currentlyAssigned.getIosProfileType())) {
                                assignedObject.setAssigned(toBeAssign);
                                assignNew = false;
                                break;
                            }
                        }
                    }
                    else if (!assignedObject.getActiveAssignedObjects().isEmpty()) {
                        Collection<ActiveAssignedObject> activeObjects = assignedObject.getActiveAssignedObjects().values();
                        for (ActiveAssignedObject active : activeObjects) {
                            if (active.getActive() != null && active.getActive().getManagedObjectType().equals(managedObject.getManagedObjectType())) {
                                if (ManagedObjectType.androidProfile.equals(active.getActive().getManagedObjectType()) && managedObject instanceof AndroidProfile) {
                                    AndroidProfile toBeAssign = (AndroidProfile) managedObject;
                                    AndroidProfileRevision activeRevision = ((AndroidProfileRevision) active.getActive());
                                    if (toBeAssign.getAndroidProfileType().equals(activeRevision.getAndroidProfileType())) {
                                        assignedObject.setAssigned(toBeAssign);
                                        assignNew = false;
                                        break;
                                    }
                                }
                                else if (ManagedObjectType.iosProfile.equals(managedObject.getManagedObjectType()) && managedObject instanceof IosProfile) {
                                    IosProfile toBeAssign = (IosProfile) managedObject;
                                    IosProfileRevision activeRevision = ((IosProfileRevision) active.getActive());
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
                if (!assignNew) {
                    break;
                }
            }
        }
        else {
            assignedObjects = new HashSet<>();
            device.setAssignedObjects(assignedObjects);
        }

        if (assignNew) {
            AssignedObject assignedObject = new AssignedObject();
            assignedObject.setDevice(device);
            assignedObject.setAssigned(managedObject);
            assignedObject.setInsertedBy(modifier);
            assignedObject.setManagedObjectType(managedObject.getManagedObjectType());
            assignedObjects.add(assignedObject);
        }
    }

    public static boolean isSmSecActivationNeeded(Device device) {
        // Activation is needed only if the app is not activated and no activation attempt was ever
        // recorded. One recorded attempt stops further activation.
        return !BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.activated"))
            && device.getPropertyValue("smsec_app.lastActivationAttempt") == null;
    }

    public static boolean isSseActivationNeeded(Device device) {
        return !BooleanParser.isValueTrue(device.getPropertyValue("sse_app.activated"))
            && device.getPropertyValue("sse_app.lastActivationAttempt") == null;
    }

    public static boolean isSswActivationNeeded(Device device) {
        return !BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.activated"))
            && device.getPropertyValue("ssw_app.lastActivationAttempt") == null;
    }

    public static boolean isSseTriggerNeeded(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.triggerNeeded"));
    }

    public static boolean isSswTriggerNeeded(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.triggerNeeded"));
    }

    /**
     * Method return all usable mac addresses of a device including normalization.
     * 
     * @param device the device whose mac addresses are needed
     * @return a list of mac adresses, never null but potentially empty.
     */
    public static List<String> getMacAddresses(final Device device) {
        // The list keys are looked up by index, so MAC_ADDRESS_KEYS must keep "LAN MAC address" at
        // index 1 and "Wi-Fi MAC address" at index 2. Reordering that list silently changes which
        // properties are read here.
        List<String> result = new ArrayList<>();

        String wifi = device.getPropertyValue(DeviceUtils.MAC_ADDRESS_KEYS.get(2));
        result.addAll(splitMacPropertyValue(denormalizeMacAdress(wifi)));

        String lan = device.getPropertyValue(DeviceUtils.MAC_ADDRESS_KEYS.get(1));
        result.addAll(splitMacPropertyValue(denormalizeMacAdress(lan)));
        
        // "iot_ethernet_mac" is not a MAC address key, so setProperty stores it without the "mac:"
        // prefix. denormalizeMacAdress then returns it unchanged after a debug log.
        String lanAndroidIot = device.getPropertyValue("iot_ethernet_mac");
        result.addAll(splitMacPropertyValue(denormalizeMacAdress(lanAndroidIot)));

        return result;
    }

    /**
     * Attribute and macAddress property value can contain a list of  (comma - separate) macAddress values or null.
     *
     * This method splits macValue into a list of mac addresses.
     *
     * @param macValue a single macAddress or many macAddress separated to one value
     *
     * @return a list of macAddresses
     */
    public static List<String> splitMacPropertyValue(final String macValue) {
        List<String> result = new ArrayList<>();
        if (macValue != null) {
            // The separator must be exactly ", " as kept by normalizeMacAdress. After stripping
            // the prefix, "AABBCCDDEEFF, 112233445566" yields two entries. Each entry loses every
            // non-alphanumeric character and is uppercased.
            for (String s : macValue.split(", ")) {
                if (!s.isEmpty()) {
                    result.add(s.replaceAll("[^A-Za-z0-9]", "").toUpperCase());
                }
            }
        }
        return result;
    }

    public static void setProperty(final Device device, final String key, final String value) {
        DevicePropertyType type = null;
        if (DeviceUtils.isMacAddressKey(key)) {
            type = DevicePropertyType.device;
        }
        else if (DeviceUtils.isMeidOrEmeidKey(key)) {
            type = DevicePropertyType.device;
        }

        if (type == null) {
            // Only MAC address and IMEI/MEID keys have a known type. Any other key must go through
            // the overload that takes an explicit DevicePropertyType.
            throw new IllegalArgumentException("You have to implement type resolution for this property");
        }
        setProperty(device, key, value, type);
    }

    /**
     * Stores a property only if it passes the platform filter. Custom properties always pass, as
     * does every key on platforms other than android and androidiot. Android keys must be in
     * SMC_ANDROID_DEVICE_PROP_WHITELIST. Androidiot keys must be in
     * SMC_ANDROID_IOT_DEVICE_PROP_WHITELIST or start with "iot_". The whitelist lookup is
     * case-sensitive and uses the key as passed in, before any uppercasing. MAC values are then
     * stored with the "mac:" prefix, and IMEI/MEID keys and values are uppercased with spaces
     * removed.
     */
    public static void setProperty(final Device device, final String key, final String value, final DevicePropertyType type) {
        boolean setProperty = DevicePropertyType.custom.equals(type);
        setProperty |= !OsPlatform.android.equals(device.getOs().getPlatform()) && !OsPlatform.androidiot.equals(device.getOs().getPlatform());
        setProperty |= OsPlatform.android.equals(device.getOs().getPlatform()) && SMC_ANDROID_DEVICE_PROP_WHITELIST.contains(key);
        setProperty |= OsPlatform.androidiot.equals(device.getOs().getPlatform()) && (SMC_ANDROID_IOT_DEVICE_PROP_WHITELIST.contains(key) || key.startsWith("iot_"));

        if (!setProperty) {
            LOGGER.trace("Skipping device property with " + key + " because the property key is not contained in the whitelist");
            return;
        }

        String valueToSet = value;
        String keyToSet = key;
        if (DeviceUtils.isMacAddressKey(key)) {
            valueToSet = DeviceUtils.normalizeMacAdress(value);
        }
        else if (DeviceUtils.isMeidOrEmeidKey(key)) {
            // Spaces are removed and the value uppercased, and the key is uppercased too, so
            // "imei" is stored as "IMEI". A value of "35 209900 1762" becomes "352099001762".
            valueToSet = value.replace(" ", "").toUpperCase();
            keyToSet = key.toUpperCase();
        }
        device.setProperty(keyToSet, valueToSet, type);
    }

    /**
     * Normalize mac address to uppercase letters.
     * 
     * @param macAdress the mac address
     * @return normalized macAdress with prefix 'mac:'
     */
    public static String normalizeMacAdress(final String macAdress) {
        // The character class keeps letters, digits, parentheses, commas and spaces, so a list
        // separated by ", " stays splittable. For example, "aa:bb:cc:dd:ee:ff, 11-22-33-44-55-66"
        // becomes "mac:AABBCCDDEEFF, 112233445566". The result always carries the prefix that
        // denormalizeMacAdress strips.
        return "mac:" + macAdress.replaceAll("[^A-Za-z0-9(, )]", "").toUpperCase();
    }

    /**
     * Remove the 'mac:' prefix from the mac address in a device property.
     * 
     * @param deviceProperty which mac address needs to be denormalized
     * @return the property value if not a mac address, otherwise the mac address with the 'mac:' prefix removed
     */
    public static String denormalizeMacAdress(final DeviceProperty deviceProperty) {
        return denormalizeMacAdress(deviceProperty.getPropertyKey(), deviceProperty.getValue());
    }

    /**
     * Remove the 'mac:' prefix from the value only if the key is a mac address key {@link DeviceUtils#isMacAddressKey(String)}.
     * 
     * @param key of the mac address
     * @param value of the mac address
     * @return value if not mac Address or present mac address with prefix 'mac:' removed
     */
    public static String denormalizeMacAdress(final String key, final String value) {
        String result = value;
        if (DeviceUtils.isMacAddressKey(key)) {
            result = denormalizeMacAdress(result);
        }
        return result;
    }

    /**
     * Trims the prefix 'mac:' from a mac address property value.
     * 
     * @param devicePropertyValue the mac address property value
     * @return the value with the 'mac:' prefix removed, or the unchanged value if it has no such prefix
     */
    public static String denormalizeMacAdress(final String devicePropertyValue) {
        // Values without the "mac:" prefix, including null and blank ones, are returned unchanged.
        if (StringUtils.isNotBlank(devicePropertyValue) && devicePropertyValue.startsWith("mac:")) {
            return devicePropertyValue.substring("mac:".length());
        }
        else {
            // MAC address with missing prefix, logged for debugging
            LOGGER.log(Logger.Level.DEBUG, "Could not denormalize Mac address " + devicePropertyValue);
            return devicePropertyValue;
        }
    }

    /**
     * Do not use to denormalize MacAddress property value.
     * 
     * @return true if key is an mac address key like "Wi-Fi MAC address"
     */
    public static boolean isMacAddressKey(final String key) {
        // Case-insensitive match against MAC_ADDRESS_KEYS, and a null key gives false.
        return MAC_ADDRESS_KEYS.stream().anyMatch(listEntry -> listEntry.equalsIgnoreCase(key));
    }

    public static boolean isMeidOrEmeidKey(final String key) {
        String compareKey = key.toUpperCase();
        return ("IMEI/MEID".equalsIgnoreCase(compareKey) || ("MEID".equalsIgnoreCase(compareKey)) || ("IMEI".equalsIgnoreCase(compareKey)));
    }

    /**
     * Normalize mac address and add wildcards for SQL-like comparisions.
     * 
     * @param macAdress the mac address, non-alphanumeric characters are removed
     * @return normalized macAdress with prefix 'mac:%' and sufix '%'
     */
    public static String prepareMacAdressForInStatement(final String macAdress) {
        // Builds a LIKE pattern against stored, normalized values. "aa:bb:cc" becomes
        // "mac:%AABBCC%", which also matches an address inside a stored comma-separated list.
        return "mac:%" + macAdress.replaceAll("[^A-Za-z0-9]", "").toUpperCase() + "%";
    }

    public static boolean isSmcPrimaryApp(Device device) {
        // A missing primary app identifier counts as SMC being primary.
        return (device.getPropertyValue("primaryAppIdentifier") == null) || device.getPropertyValue("primaryAppIdentifier").equals("smc");
    }

    public static boolean isSmSecPrimaryApp(Device device) {
        return (device.getPropertyValue("primaryAppIdentifier") != null) && device.getPropertyValue("primaryAppIdentifier").equals("smsec");
    }

    public static boolean isSmcActivationTriggered(Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("smc_app.activationTriggered"));
    }

    public static boolean isSmcActivationNeeded(Device device) {
        // Unlike the SMSec and Dalvavio Secure app checks, SMC activation also requires that
        // activation was triggered.
        return !BooleanParser.isValueTrue(device.getPropertyValue("smc_app.activated"))
            && device.getPropertyValue("smc_app.lastActivationAttempt") == null && isSmcActivationTriggered(device);
    }

    public static boolean isSmcEnrolledSomehow(Device device) {
        return ManagementType.FULL_MDM.equals(device.getManagementType()) || ManagementType.AFW_PROFILE_OWNED.equals(device.getManagementType());
    }

    public static boolean isSmcEnrolledSomehowPropertyCheck(Device device) {
        // && binds tighter than ||. This means either SMC is primary and the device is managed, or
        // another app is primary and "smc_app.enrolled" is true.
        return isSmcPrimaryApp(device) && ManagedState.managed.equals(device.getManagedState())
            || (!isSmcPrimaryApp(device) && BooleanParser.isValueTrue(device.getPropertyValue("smc_app.enrolled")));
    }

    public static boolean isSmSecOnlyEnrolled(Device device) {
        return ManagementType.SMSEC_ONLY.equals(device.getManagementType());
    }

    public static boolean isSmSecOnlyEnrolledPropertyCheck(Device device) {
        // Requires a managed device with SMSec as primary app and no SMC enrollment by property
        // check.
        return ManagedState.managed.equals(device.getManagedState()) && ((device.getPropertyValue("primaryAppIdentifier") != null)
            && device.getPropertyValue("primaryAppIdentifier").equals("smsec")) && !isSmcEnrolledSomehowPropertyCheck(device);
    }

    public static boolean isDalvavioContainerOnlyEnrolled(final Device device) {
        return ManagementType.DALVAVIO_CONTAINER_ONLY.equals(device.getManagementType());
    }

    public static boolean isDalvavioContainerOnlyEnrolledPropertyCheck(final Device device) {
        return isDalvavioContainerPrimaryApp(device) && ManagedState.managed.equals(device.getManagedState());
    }

    public static boolean isContainerLocked(final Device device) {
        return (ContainerState.DENIED_BY_ADMIN.equals(device.getContainerState())
            || ContainerState.DENIED_BY_COMPLIANCE.equals(device.getContainerState()));
    }

    public static boolean isDalvavioContainerPrimaryApp(final Device device) {
        return "dalvavio_container".equals(device.getPropertyValue("primaryAppIdentifier"));
    }

    /**
     * Returns 0 when the OS is missing, is the default OS, or its version cannot be read. Spaces
     * are removed first, so "10 . 3" reads as 10. Maven's DefaultArtifactVersion reports major 0
     * for strings it cannot split into numeric parts, such as the four-part "10.0.17763.1". The
     * fallback then takes the first dot-separated part, giving 10.
     */
    public static int getOsMajorVersion(final Device device) {
        if ((device.getOs() == null) || device.getOs().isDefaultOs()) {
            return 0;
        }
        else {
            DefaultArtifactVersion version = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
            if (version.getMajorVersion() == 0) {
                String[] versions = device.getOs().getVersion().replaceAll(" ", "").split("\\.");
                try {
                    // A non-numeric first part, such as "beta" in "beta.1", raises
                    // NumberFormatException, which is caught and yields 0.
                    return Integer.parseInt(versions[0]);
                }
                catch (Exception e) {
                    return 0;
                }
            }
            return version.getMajorVersion();
        }
    }

    public static boolean isEasAllowed(final Device device) {
        return (EASState.ALLOWED_BY_ADMIN.equals(device.getEasState()) || EASState.ALLOWED_BY_COMPLIANCE.equals(device.getEasState()));
    }

    public static boolean isNacAllowed(final Device device) {
        return (NACState.ALLOWED_BY_ADMIN.equals(device.getNacState()) || NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState()));
    }

    public static boolean isContainerAllowed(final Device device) {
        return (ContainerState.ALLOWED_BY_ADMIN.equals(device.getContainerState())
            || ContainerState.ALLOWED_BY_COMPLIANCE.equals(device.getContainerState()));
    }

    public static boolean isWindowsMajorVersionOver10(final Device device) {
        OsPlatform osPlatform = device.getOs().getPlatform();
        return (OsPlatform.windowsphone.equals(osPlatform) || OsPlatform.windowsdesktop.equals(osPlatform) || OsPlatform.windowsiot.equals(osPlatform))
            && getOsMajorVersion(device) >= 10;
    }

    public static ComplianceCriteriaSet getActiveComplianceCriteriaSet(final Device device) {
        // Any owner other than corporate, including null, uses the employee compliance set.
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            return device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        }
        else {
            return device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }
    }

    public static boolean isAnyDeviceContainerEnrolled(final Device device) {
        if (BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"))) {
            return true;
        }
        if (BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"))) {
            return true;
        }
        // A non-blank Android for Work ID counts as an enrolled container on its own.
        if (StringUtils.isNotBlank(device.getPropertyValue("afw_android_id"))) {
            return true;
        }
        if (isKnoxContainerAvailable(device)) {
            return true;
        }
        return false;
    }

    public static List<AvailableOSUpdate> getListOfAvailableOSUpdate(final Device device) {
        List<AvailableOSUpdate> tmpList =
            JSONTools.listFromJson(device.getPropertyValue("availableOsUpdateList"), AvailableOSUpdate.class);

        // The first element is taken as the highest update by getHighestAvailableOSUpdate and
        // getHighestCriticalAvailableOSUpdate. AvailableOSUpdateComparator must therefore sort the
        // highest update first.
        ArrayList<AvailableOSUpdate> sorted = new ArrayList<>(tmpList);
        Collections.sort(sorted, new AvailableOSUpdateComparator());

        return Collections.unmodifiableList(sorted);
    }

    /**
     * Get highest available critical OS update (or empty optional).
     *
     * @param device the device
     * @return Optional with the action or empty optional if there is no critical
     *         OS update available
     */
    public static Optional<AvailableOSUpdate> getHighestCriticalAvailableOSUpdate(final Device device) {
        List<AvailableOSUpdate> availableUpdates = getListOfAvailableOSUpdate(device);
        return availableUpdates.stream().filter(update -> update.isCritical()).findFirst();
    }

    /**
     * Get highest available OS update (or empty optional).
     *
     * @param device the device
     * @return Optional with the action or empty optional if there is no OS update
     *         available
     */
    public static Optional<AvailableOSUpdate> getHighestAvailableOSUpdate(final Device device) {
        List<AvailableOSUpdate> availableUpdates = getListOfAvailableOSUpdate(device);
        return availableUpdates.stream().findFirst();
    }

    /**
     * Indicates if the given device was enrolled by Apple DEP/ABM service.
     *
     * @param device
     *            the device to check
     * @return true if the given iOS device was enrolled over DEP/ABM, false
     *         otherwise
     */
    public static boolean isAppleDEPDevice(final Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment"));
    }

    /**
     * Checks if the given device supports scheduled OS updates.
     *
     * Requirements for scheduled OS updates for iOS devices:
     * <ul>
     * <li>Dalvavio Container is not the primary app</li>
     * <li>Supervised</li>
     * <li>OS version >= 10.3.0 or DEP device</li>
     * </ul>
     *
     * @param device the device to check
     * @return true if scheduled OS updates is supported, false otherwise.
     */
    public static boolean supportsScheduledOsUpdate(final Device device) {
        if (isDalvavioContainerPrimaryApp(device)) {
            return false;
        }
        else {
            boolean isSupported = false;
            // Plain numeric comparison against 10.3.0: "10.2.1" is below and "11.0" is above. A
            // DEP device passes regardless of version, but supervision is always required.
            // isIosDeviceSupervised already returns false for non-iOS devices.
            DefaultArtifactVersion minVersion = new DefaultArtifactVersion("10.3.0");
            DefaultArtifactVersion currentVersion = new DefaultArtifactVersion(device.getOs().getVersion().trim());
            int compareResult = currentVersion.compareTo(minVersion);

            if (isIosDeviceSupervised(device) && ((compareResult >= 0) || isAppleDEPDevice(device))) {
                isSupported = true;
            }
            return isSupported;
        }
    }

    /**
     * The order of checks decides the result when several match. SMSec-only wins first, then
     * container-only, then Android for Work, then SMC. For example, a managed device with
     * "afw_android_id" set but "dalvavio_container" as primary app becomes DALVAVIO_CONTAINER_ONLY.
     * The type-based helpers (isAfwEnrolled, isSmcEnrolledSomehow, isDalvavioContainerOnlyEnrolled,
     * isSmSecOnlyEnrolled) only see changes after this runs, so it must be called after any
     * property or managed-state change.
     */
    public static void refreshManagementType(final Device device) {
        if (DeviceUtils.isSmSecOnlyEnrolledPropertyCheck(device)) {
            device.setManagementType(ManagementType.SMSEC_ONLY);
        }
        else if (DeviceUtils.isDalvavioContainerOnlyEnrolledPropertyCheck(device)) {
            device.setManagementType(ManagementType.DALVAVIO_CONTAINER_ONLY);
        }
        else if (DeviceUtils.isAfwEnrolledPropertyCheck(device)) {
            device.setManagementType(ManagementType.AFW_PROFILE_OWNED);
        }
        else if (DeviceUtils.isSmcEnrolledSomehowPropertyCheck(device)) {
            device.setManagementType(ManagementType.FULL_MDM);
        }
        else if (ManagedState.managed.equals(device.getManagedState()) && (device.getOs().isIosPlatform() || device.getOs().isWinDesktopPlatform()
            || device.getOs().isWinIotPlatform() || device.getOs().isWinPhonePlatform())) {
            device.setManagementType(ManagementType.FULL_MDM);
        }
        else if (!ManagedState.managed.equals(device.getManagedState())) {
            device.setManagementType(ManagementType.NOT_MANAGED);
        }
        else {
            device.setManagementType(ManagementType.UNKNOWN);
        }
    }
    
    public static boolean isRooted(final Device device) {
        final String rootStatus = device.getPropertyValue("Root status");
        // Case-sensitive: only "rooted" and "maybe rooted" count, and null gives false.
        return StringUtils.equalsAny(rootStatus, "rooted", "maybe rooted");
    }
    
    public static boolean isRootStatusDetailsAvailable(final Device device) {
        return StringUtils.isNotBlank(device.getPropertyValue("Root status"));
    }
    
    public static boolean isEncryptionDetailsAvailable(final Device device) {
        // Only Android, iOS and Windows Phone or Desktop report encryption details, and any other
        // platform gives false.
        if(device.getOs().isAndroidPlatform()) {
            return StringUtils.isNotBlank(device.getPropertyValue("Device admin encryption status"));
        } else if(device.getOs().isIosPlatform()) {
            return StringUtils.isNotBlank(device.getPropertyValue("HardwareEncryptionCaps"));
        } else if(device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
            return StringUtils.isNotBlank(device.getPropertyValue("Device encryption status"));
        }
        return false;
    }
    
    public static boolean isDeviceEncrypted(final Device device) {
        if(device.getOs().isAndroidPlatform()) {
            // Android counts as encrypted only for the exact status "Active".
            return StringUtils.equals(device.getPropertyValue("Device admin encryption status"), "Active");
        }
        else if(device.getOs().isIosPlatform()) {
            // iOS counts as encrypted only for these three exact capability strings.
            return StringUtils.equalsAny(device.getPropertyValue("HardwareEncryptionCaps"), 
                "File-level encryption",
                "Block-level encryption",
                "Block-level and file-level encryption");
        }
        else if(device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
            return BooleanParser.isValueTrue(device.getPropertyValue("Device encryption status"));
        }
        return false;
    }
    
    public static boolean isPasscodeDetailsAvailble(final Device device) {
        return StringUtils.isNotBlank(device.getPropertyValue("PasscodePresent"));
    }
    
    public static boolean isPasscodePresent(final Device device) {
        return BooleanParser.isValueTrue(device.getPropertyValue("PasscodePresent"));
    }
}
