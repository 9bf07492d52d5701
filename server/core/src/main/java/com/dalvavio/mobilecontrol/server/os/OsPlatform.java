/*
 * Platforms an Os can belong to, persisted by constant name.
 */
package com.dalvavio.mobilecontrol.server.os;

public enum OsPlatform {
    android,
    ios,
    windowsphone,
    windowsdesktop,
    androidiot,
    windowsiot,
    macos
}
