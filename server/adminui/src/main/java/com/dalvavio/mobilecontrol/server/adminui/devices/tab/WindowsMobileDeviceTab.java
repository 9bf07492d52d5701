/*
 * Lists the eight tabs of the Windows mobile device page; six URL parameters match the desktop
 * enum, and only the status and policy parameters differ.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.tab;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

public enum WindowsMobileDeviceTab implements TabCalculator.TabCalculatorEnum {
   
   WINDOWS_MOBILE_STATUS_TAB("windowsMobileStatusTab"),
   ASSIGNED_POLICIES("windowsMobilePolicies"),
   DEVICE_PROPERTIES("devicePropertiesTab"),
   CUSTOM_PROPERTIES("customPropertiesTab"), 
   INTERNAL_PROPERTIES("internalPropertiesTab"), 
   COMLIANCE_VIOLATION("compliance"),
   INSTALLED_CERTIFICATE("installedCertificatesTab"),
   TASK("task");
   
   private String urlParam;
   
   WindowsMobileDeviceTab(String urlParam) {
      this.urlParam = urlParam;
   }
   
   public String getUrlParam() {
      return urlParam;
   }

   /**
    * Same path for every constant, whichever tab it stands for.
    */
   public String getViewId() {
      return "/content/devices/showDevice/windowsMobileDevice.xhtml";
   }
   
}
