package com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.event;

/**
 * What makes the server tell the mobile threat defense partner about a device.
 */
public enum MTDRequestEventTrigger {
    DEVICE_ACTIVATED
}
