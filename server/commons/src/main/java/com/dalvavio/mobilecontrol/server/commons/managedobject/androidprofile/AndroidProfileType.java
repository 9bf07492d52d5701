package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

/**
 * AndroidProfileType
 *
 * DEVICE_CONFIGURATION: android device configuration (serialized SMCProfile)
 * CONTAINER_CONFIGURATION: Android container configuration (serialized SMCProfile)
 * SMSEC_CONFIGURATION: JSON serialization
 * DALVAVIO_CONTAINER_CONFIGURATION: Dalvavio Container Android configuration. (JSON serialization)
 * ANDROID_FOR_WORK_CONFIGURATION: Android for Work configuration (serialized SMCProfile)
 * ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION: Android for Work device owner configuration (serialized SMCProfile)
 * UNKNOWN: unknown profile type
 */
public enum AndroidProfileType {
    DEVICE_CONFIGURATION,
    CONTAINER_CONFIGURATION,
    SMSEC_CONFIGURATION,
    DALVAVIO_CONTAINER_CONFIGURATION,
    ANDROID_FOR_WORK_CONFIGURATION,
    ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION,
    UNKNOWN
}
