/*
 * Enumerates the kinds of managed object, stored as each object's managedObjectType attribute.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

public enum ManagedObjectType
{
    app, iosProfile, androidProfile, winphoneProfile, taskbundle, managedDocument, windesktopProfile, afwapprovedapp,
    androidIotPolicy, windowsIotPolicy, macosPolicy
}
