package com.dalvavio.mobilecontrol.server.commons.central;

/**
 * Enrollment type of a device
 */
public enum EnrollmentType {

    /**
     * Complete management
     */
    FULL("full"),

    /**
     * AFW profile OWNED
     */
    AFW_PROFILE_OWNED("afwProfileOwned"),

    /**
     * AFW device OWNED
     */
    AFW_DEVICE_OWNED("afwDeviceOwned"),

    /**
     * Dalvavio container only
     */
    DALVAVIO_CONTAINER_ONLY("dalvavioContainerOnly"),

    /**
     * SMSec only
     */
    SMSEC_ONLY("smsecOnly"),

    /**
     * Unknown enrollment type.
     */
    UNKNOWN("unknown");

    private String transferName = null;

    private EnrollmentType(String transferName) {
        this.transferName = transferName;
    }

    /**
     * Returns the fixed transfer string for this type, which differs from name(). For example,
     * FULL transfers as "full" and UNKNOWN as "unknown".
     */
    public String transferName() {
        return this.transferName;
    }
}
