package com.dalvavio.mobilecontrol.server.commons.managedobject;

/**
 * Enum that represents all possible types for managed objects which are stored in the database
 *
 */
public enum ManagedObjectType {
    /**
     * Renaming a constant changes name() and valueOf(). Adding one before unknown changes the
     * ordinal of unknown.
     */
    app, 
    iosProfile, 
    androidProfile, 
    winphoneProfile, 
    taskbundle, 
    managedDocument, 
    windesktopProfile, 
    afwapprovedapp,
    androidIotPolicy,
    windowsIotPolicy,
    macosPolicy,
    unknown;
}
