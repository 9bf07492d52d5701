package com.dalvavio.mobilecontrol.server.wns;

/**
 * Outcome of a push notification sent to a Windows device through the Windows push notification service.
 */
public enum WNSTriggerResult {
    /** the service accepted the notification for the device */
    SUCCESS_NOTIFICATION_RECEIVED,
    /** the device's channel is no longer valid */
    FAILURE_DEVICE_NOT_REGISTERED,
    /** the service refused this server's credentials */
    FAILURE_INVALID_CREDENTIALS,
    /** the service dropped the notification */
    FAILURE_NOTIFICATION_DROPPED,
    /** the device's channel is throttled */
    FAILURE_NOTIFICATION_CHANNELTHROTTLED,
    /** any other failure */
    FAILURE_UNKNOWN
}
