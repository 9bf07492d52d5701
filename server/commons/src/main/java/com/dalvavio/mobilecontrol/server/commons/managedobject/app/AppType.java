/*
 * Lists the app kinds, one file and one link kind per platform, plus unknown. The two static lists
 * group file kinds and link kinds; winphoneFile and unknown belong to neither list.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum AppType {

  // android
  androidFile,
  androidLink,

  // iOS
  iosFile,
  iosLink,

  // WinPhone
  winphoneFile,
  winphoneLink,

  // Windesktop
  windesktopWin32Link,
  windesktopAppStoreLink,

  // MacOS
  macosLink,
  macosPkgFile,

  unknown;

  public final static List<AppType> APP_FILE_TYPES;
  public final static List<AppType> APP_LINK_TYPES;

  static {
    // Both lists are read-only, so add, remove or set on them throws
    // UnsupportedOperationException.
    APP_FILE_TYPES = Collections.unmodifiableList(Arrays.asList(androidFile, iosFile, macosPkgFile));
    APP_LINK_TYPES = Collections.unmodifiableList(Arrays.asList(androidLink, iosLink, macosLink,
        windesktopAppStoreLink, windesktopWin32Link, winphoneLink));
  }
}
