/*
 * Enumerates the management types a device can have, each constant carrying a fixed message key
 * string that getMessageKey returns.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Represents the different management types of a device.
 *
 */
public enum ManagementType {
    NOT_MANAGED("general_managementtype_not_managed"),
    DALVAVIO_CONTAINER_ONLY("general_managementtype_dalvavio_container_only"),
    SMSEC_ONLY("general_managementtype_smsec_only"),
    FULL_MDM("general_managementtype_full_mdm"),
    AFW_DEVICE_OWNED("general_managementtype_afw_device_owned"),
    AFW_PROFILE_OWNED("general_managementtype_afw_profile_owned"),
    CHROME_SECURITY("general_managementtype_chrome_security"),
    UNKNOWN("general_managementtype_unknown");

    /**
     * Set once by the constructor from the constant's argument, and nothing in the enum reassigns
     * it afterwards.
     */
    private String messageKey;

    ManagementType(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
