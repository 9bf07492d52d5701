/*
 * Names seven kinds of Windows configuration payload in lower camel case.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

public enum WindowsConfigType {
    passwordPolicy, restrictions, easAccount, certificate, wifi, scep, appRestrictions
}
