package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Management state of a device (stored by name in column <i>device.managed</i>).
 */
public enum ManagedState {
    notManaged, managed, decommissioned, checkedOut, wiped, enrolling
}
