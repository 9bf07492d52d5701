package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Constant names are lower case, unlike the other device state enums. Each has the message key of
 * its label.
 */
public enum DeviceOwner {

    /**
     * the device was given to the user from the parents company
     */
    corporate("inv_devices_deviceOwner_corporate"),
    /**
     * the device belongs to the user
     */
    employee("inv_devices_deviceOwner_employee"),
    /**
     * ownership is not known
     */
    unknown("inv_devices_deviceOwner_unknown");

    private final String messageKey;

    DeviceOwner(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
