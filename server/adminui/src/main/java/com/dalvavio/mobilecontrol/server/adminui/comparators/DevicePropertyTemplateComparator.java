/*
 * Sorts device property templates alphabetically by property key, ignoring case, for display in
 * lists.
 */
package com.dalvavio.mobilecontrol.server.adminui.comparators;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyTemplate;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders device property templates by their property key, ignoring case.
 */
public class DevicePropertyTemplateComparator implements Comparator<DevicePropertyTemplate>, Serializable {
    private static final long serialVersionUID = 7148863264713625530L;

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(DevicePropertyTemplate o1, DevicePropertyTemplate o2) {
        // This matches String.CASE_INSENSITIVE_ORDER; a null key on either side throws
        // NullPointerException, and "Key" versus "key" returns 0, so a stable sort keeps their
        // input order.
        return o1.getPropertyKey().compareToIgnoreCase(o2.getPropertyKey());
    }
}
