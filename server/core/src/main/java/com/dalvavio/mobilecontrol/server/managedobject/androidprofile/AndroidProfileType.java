/*
 * Lists the kinds of Android profile; the constant names are the values the androidprofiletype
 * columns store.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

public enum AndroidProfileType {
    DEVICE_CONFIGURATION, CONTAINER_CONFIGURATION, SMSEC_CONFIGURATION, DALVAVIO_CONTAINER_CONFIGURATION,
    ANDROID_FOR_WORK_CONFIGURATION, ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION
}
