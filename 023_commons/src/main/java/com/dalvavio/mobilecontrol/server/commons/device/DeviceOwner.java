package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Constant names are lower case, unlike the other device state enums.
 */
public enum DeviceOwner {

    /**
     * the device was given to the user from the parents company
     */
    corporate,
    /**
     * the device belongs to the user
     */
    employee,
    /**
     * ownership is not known
     */
    unknown    
}
