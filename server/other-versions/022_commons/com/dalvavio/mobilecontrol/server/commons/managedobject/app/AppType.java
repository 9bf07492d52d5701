/*
 * App kinds, persisted by constant name, so renaming a constant breaks stored rows.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

public enum AppType {
    androidFile,
    androidLink,
    iosFile,
    iosLink,
    winphoneFile,
    winphoneLink,
    windesktopWin32Link,
    windesktopAppStoreLink,
    unknown
}
