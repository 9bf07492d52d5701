/*
 * Lists the eight tabs of the Windows desktop device page; each constant stores its URL parameter
 * string, returned by getUrlParam, and getViewId gives the one desktop page path common to all.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.tab;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

public enum WinDesktopDeviceTab implements TabCalculator.TabCalculatorEnum {
   
   WINDOWS_DESKTOP_STATUS_TAB("windowsDesktopStatusTab"),
   ASSIGNED_POLICIES("windowsDesktopPolicies"),
   /**
    * Uses devicePropertiesTab and internalPropertiesTab where the Android and iOS enums use client
    * and server properties tabs.
    */
   DEVICE_PROPERTIES("devicePropertiesTab"),
   CUSTOM_PROPERTIES("customPropertiesTab"),
   INTERNAL_PROPERTIES("internalPropertiesTab"),
   COMPLIANCE_VIOLATION("compliance"),
   INSTALLED_CERTIFICATE("installedCertificatesTab"),
   TASK("task");
   
   private String urlParam;
   
   WinDesktopDeviceTab(String urlParam) {
      this.urlParam = urlParam;
   }
   
   public String getUrlParam() {
      return urlParam;
   }

   public String getViewId() {
      return "/content/devices/showDevice/windowsDesktopDevice.xhtml";
   }
   
}
