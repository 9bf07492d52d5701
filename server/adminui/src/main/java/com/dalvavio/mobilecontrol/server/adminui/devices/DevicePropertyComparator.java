/*
 * Compares device properties by key, ignoring case, as a Serializable Comparator.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.device.DeviceProperty;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders device properties by their property key, ignoring case.
 */
public class DevicePropertyComparator implements Comparator<DeviceProperty>, Serializable {
    /**
     * Changing this value makes previously serialized comparators unreadable.
     */
    private static final long serialVersionUID = -4125307934170233906L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(DeviceProperty o1, DeviceProperty o2) {
        // "Battery" sorts before "cpu", and keys differing only in case compare equal. A null key
        // on either side throws NullPointerException.
        return o1.getPropertyKey().compareToIgnoreCase(o2.getPropertyKey());
    }
}
