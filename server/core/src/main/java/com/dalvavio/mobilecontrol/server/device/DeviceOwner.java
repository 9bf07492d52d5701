package com.dalvavio.mobilecontrol.server.device;

/**
 * Owner of a device.
 */
public enum DeviceOwner {
    
    /**
     * The owner is the corporation which issued the device.
     */
    corporate,
    
    /**
     * The owner is the employee.
     */
    employee
}
