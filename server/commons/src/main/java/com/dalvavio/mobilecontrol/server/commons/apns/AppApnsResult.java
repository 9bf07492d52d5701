package com.dalvavio.mobilecontrol.server.commons.apns;

/**
 * Outcome of one push to the iOS app. Every failure of a send maps to one of these values instead
 * of an exception.
 */
public enum AppApnsResult {
    successful,
    noDeviceAppApnsToken,
    noDeviceUdid,
    noAppApnsData,
    connectionFailed
}
