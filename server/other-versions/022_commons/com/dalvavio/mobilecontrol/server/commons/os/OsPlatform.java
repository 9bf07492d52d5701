/*
 * Os stores these constants by name, so renaming one leaves existing rows unreadable.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

public enum OsPlatform {

    android,
    ios,
    windowsphone,
    windowsdesktop,
    androidiot,
    windowsiot,
    macos,
    unknown

}
