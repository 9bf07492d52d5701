/*
 * Builds the attribute set reported for one device, limited to the attribute keys chosen when the
 * builder is created. The constructor fixes the key list once, either from the caller's filters or
 * from a default list that depends on the API version. getAttributesForDevice then checks each key
 * on its own and fills the matching field, mostly from platform-specific device properties.
 * Compliance comes from the device's NAC state through getComplianceForDevice. Because the key
 * list never changes after construction, one builder can be reused for many devices.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import com.dalvavio.mobilecontrol.server.ciscoise.tools.Constants;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceAttributeBuilder {

    /**
     * Keys of the attributes to fill, matched with contains, so an exact, case-sensitive match is
     * needed; unknown keys are ignored and duplicates do no harm.
     */
    List<String> attributeFilterList;

    /**
     * A null filter array selects the default keys, but an empty array gives an empty list, so
     * every Attributes object built afterwards stays empty.
     */
    public DeviceAttributeBuilder(String[] attributeFilters, String apiVersion) {
        List<String> attributeFilterList;
        if (attributeFilters != null)
            attributeFilterList = Arrays.asList(attributeFilters);
        else {
            attributeFilterList = generateDefaultAttributeFilterList(apiVersion);
        }

        this.attributeFilterList = attributeFilterList;
    }

    /**
     * Each block runs only when its key is in the filter list; fields whose key is absent are
     * never set here.
     */
    public Attributes getAttributesForDevice(Device device) {
        Attributes attributes = new Attributes();

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_COMPLIANCE))
            attributes.setCompliance(getComplianceForDevice(device));

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_DISK_ENCRYPTION_ON)) {
            // Platforms other than iOS, Android and Windows Phone leave disk encryption unset.
            if (device.getOs().isIosPlatform()) {
                String encryptionStatus = device.getPropertyValue("HardwareEncryptionCaps");

                attributes.setDiskEncryptionOn(true);

                // A missing property counts as encrypted; one of the three listed encryption
                // values keeps the true set above, and any other text, such as "None", turns it to
                // false.
                if (encryptionStatus == null) {
                    attributes.setDiskEncryptionOn(true);
                } else if (!encryptionStatus.equals("File-level encryption") &&
                        !encryptionStatus.equals("Block-level encryption") &&
                        !encryptionStatus.equals("Block-level and file-level encryption")) {
                    attributes.setDiskEncryptionOn(false);
                }
            } else if (device.getOs().isAndroidPlatform()) {
                String encryptionStatus = device.getPropertyValue("Device admin encryption status");

                // For Android a missing status counts as encrypted and any value other than
                // "Active" sets false; "Active" itself sets nothing in this branch.
                if (encryptionStatus == null) {
                    attributes.setDiskEncryptionOn(true);
                } else if (!encryptionStatus.equals("Active")) {
                    attributes.setDiskEncryptionOn(false);
                }
            } else if (device.getOs().isWinPhonePlatform()) {
                String encryptionStatus = device.getPropertyValue("Device encryption status");

                if (encryptionStatus == null) {
                    attributes.setDiskEncryptionOn(true);
                } else if (!BooleanParser.isValueTrue(encryptionStatus)) {
                    attributes.setDiskEncryptionOn(false);
                }
            }
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_IMEI)) {
            String imei = null;
            // Android keeps IMEI and MEID in one combined property, so on Android both fields get
            // the same value.
            if (device.getOs().isAndroidPlatform())
                imei = device.getPropertyValue("IMEI/MEID");
            else
                imei = device.getPropertyValue("IMEI");

            // A missing value becomes an empty string, so the field is always set when the key was
            // requested.
            if (imei == null)
                imei = "";

            attributes.setImei(imei);
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_MEID)) {
            String meid = null;
            if (device.getOs().isAndroidPlatform())
                meid = device.getPropertyValue("IMEI/MEID");
            else
                meid = device.getPropertyValue("MEID");

            if (meid == null)
                meid = "";

            attributes.setMeid(meid);
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_JAIL_BROKEN)) {
            // Windows Phone always reports jail-broken as null, whatever its properties hold.
            if (device.getOs().isWinPhonePlatform()) {
                attributes.setJailBroken(null);
            } else {
                String rootStatus = device.getPropertyValue("Root status");

                // A missing root status means not jail-broken; "rooted" and "maybe rooted" mean
                // jail-broken; any other value leaves the field unset.
                if (rootStatus == null) {
                    attributes.setJailBroken(false);
                } else if (rootStatus.equals("rooted") || rootStatus.equals("maybe rooted")) {
                    attributes.setJailBroken(true);
                }
            }
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_MANUFACTURER)) {
            if (device.getOs().isAndroidPlatform()) {
                attributes.setManufacturer(device.getPropertyValue("build_manufacturer"));
            } else if (device.getOs().isIosPlatform()) {
                // iOS reports a fixed manufacturer name instead of reading a property.
                attributes.setManufacturer(Constants.APPLE_MANUFACTURER);
            } else if (device.getOs().isWinPhonePlatform()) {
                attributes.setManufacturer(device.getPropertyValue("OEM"));
            }
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_MODEL)) {
            attributes.setModel(device.getModelName());
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_OS_VERSION)) {
            attributes.setOsVersion(device.getOs().getName());
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_PHONE_NUMBER)) {
            String phoneNumber = device.getPhonenumber();

            // Null and empty numbers both become an empty string.
            if (phoneNumber == null || phoneNumber.isEmpty())
                attributes.setPhoneNumber("");
            else
                attributes.setPhoneNumber(phoneNumber);
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_PIN_LOCK_ON)) {
            String codePresent = null;
            // Android devices are skipped, so they never get a PIN-lock value; elsewhere only a
            // value read as true gives true, and a missing value gives false.
            if (!device.getOs().isAndroidPlatform()) {
                codePresent = device.getPropertyValue("PasscodePresent");

                if (codePresent == null) {
                    attributes.setPinLockOn(false);
                } else if (BooleanParser.isValueTrue(codePresent)) {
                    attributes.setPinLockOn(true);
                } else {
                    attributes.setPinLockOn(false);
                }
            }
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_REGISTER_STATUS)) {
            // True only when the managed state is exactly managed; every other state, null
            // included, gives false.
            attributes.setRegisterStatus(device.getManagedState() == ManagedState.managed);
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_SERIAL_NUMBER)) {
            // The serial number property name differs on each platform.
            if (device.getOs().isAndroidPlatform()) {
                attributes.setSerialNumber(device.getPropertyValue("serial_number"));
            } else if (device.getOs().isIosPlatform()) {
                attributes.setSerialNumber(device.getPropertyValue("SerialNumber"));
            } else if (device.getOs().isWinPhonePlatform()) {
                attributes.setSerialNumber(device.getPropertyValue("serial number"));
            }
        }

        if (attributeFilterList.contains(Constants.ATTRIBUTE_KEY_UDID)) {
            // Only iOS devices get a UDID.
            if (device.getOs().isIosPlatform())
                attributes.setUdid(device.getPropertyValue("UDID"));
        }

        return attributes;
    }

    /**
     * Maps the NAC state to a status, a failure reason and a remediation text. The equals calls
     * are made on the constants, so a null NAC state matches no branch and ends in the
     * denied-by-admin branch.
     */
    protected Compliance getComplianceForDevice(Device device) {
        Compliance compliance = new Compliance();

        // Texts are always built in English, whatever locale the device or customer has.
        MessageUtils msgUtils = new MessageUtils(Locale.ENGLISH);

        if (NACState.ALLOWED_BY_ADMIN.equals(device.getNacState()) ||
                NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState())) {

            compliance.setStatus(true);
            // Explicitly set non required entries to null here.
            compliance.setFailureReason(null);
            compliance.setRemediation(null);

        } else if (NACState.DENIED_BY_COMPLIANCE.equals(device.getNacState())) {

            compliance.setStatus(false);
            compliance.setRemediation(msgUtils.getLocalizedMessage("ciscoise_remediation_denied_by_compliance"));

            StringBuilder sb = new StringBuilder();

            boolean first = true;
            // Only violations whose disallow-NAC flag is true are named, and a null flag counts as
            // false. For example, flags true, null and true on violations A, B and C give "A, C";
            // with none flagged, the reason is an empty string.
            for (ComplianceViolation violation : device.getComplianceViolations()) {
                if (violation.getActionDisallowNac() != null && violation.getActionDisallowNac()) {

                    // The first flag keeps a separator from going in front of the first name.
                    if (!first) {
                        sb.append(", ");
                    }

                    sb.append(msgUtils.mapCriteriaKeyToDisplayName(violation.getType()));

                    first = false;
                }
            }

            compliance.setFailureReason(sb.toString());

        } else { // denied by admin

            compliance.setStatus(false);
            compliance.setFailureReason(msgUtils.getLocalizedMessage("ciscoise_failure_reason_denied_by_admin"));
            compliance.setRemediation(msgUtils.getLocalizedMessage("ciscoise_remediation_denied_by_admin"));
        }

        return compliance;
    }

    /**
     * The default list has eleven keys. Only API version "2" adds MEID and UDID, so any other
     * value, null included, gets the eleven.
     */
    private List<String> generateDefaultAttributeFilterList(String apiVersion) {
        List<String> attributeFilterList = new ArrayList<>();
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_REGISTER_STATUS);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_COMPLIANCE);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_DISK_ENCRYPTION_ON);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_PIN_LOCK_ON);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_JAIL_BROKEN);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_MANUFACTURER);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_MODEL);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_IMEI);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_SERIAL_NUMBER);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_OS_VERSION);
        attributeFilterList.add(Constants.ATTRIBUTE_KEY_PHONE_NUMBER);

        if (Constants.API_VERSION_2.equals(apiVersion)) {
            attributeFilterList.add(Constants.ATTRIBUTE_KEY_MEID);
            attributeFilterList.add(Constants.ATTRIBUTE_KEY_UDID);
        }
        return attributeFilterList;
    }
}
