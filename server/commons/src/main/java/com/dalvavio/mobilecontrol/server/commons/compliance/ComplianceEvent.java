package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

/**
 * Fired after a compliance check of a device; the
 * {@link com.dalvavio.mobilecontrol.server.commons.complianceevent.ComplianceEventHandler}s observe it.
 */
public class ComplianceEvent {

    private final ComplianceCheckerResult result;

    private final Device device;

    public ComplianceEvent(ComplianceCheckerResult result, Device device) {
        this.result = result;
        this.device = device;
    }

    public ComplianceCheckerResult getResult() {
        return result;
    }

    public Device getDevice() {
        return device;
    }
}
