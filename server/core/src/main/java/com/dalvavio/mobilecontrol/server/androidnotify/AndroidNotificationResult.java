package com.dalvavio.mobilecontrol.server.androidnotify;

/**
 * Outcome of a push notification sent to an Android device.
 */
public enum AndroidNotificationResult {
    /** the push service accepted the message */
    SUCCESSFUL,
    /** the server configuration or the device lacks the data needed to send */
    NO_SERVICE_DATA,
    /** the push service could not be reached */
    CONNECTION_FAILED,
    /** the push service answered with an error status */
    SERVICE_ERROR,
    /** the push service refused the message for the device */
    NOTIFICATION_FAILED,
    /** the message could not be built or the answer not read */
    INTERNAL_ERROR
}
