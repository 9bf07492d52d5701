package com.dalvavio.mobilecontrol.server.worker.windowsappnotify;

/**
 * Result of sending a notification to the Windows phone app.
 */
public enum WindowsAppNotificationResult {
    SUCCESSFUL,
    NO_CONNECTION_DATA,
    CONNECTION_FAILED,
    INTERNAL_ERROR
}
