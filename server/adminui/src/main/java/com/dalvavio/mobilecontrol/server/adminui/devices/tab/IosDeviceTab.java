/*
 * Lists the tabs of the iOS device page, each constant holding the URL parameter given to its
 * constructor; getUrlParam exposes it and getViewId returns one iOS page path shared by all
 * constants.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.tab;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

public enum IosDeviceTab implements TabCalculator.TabCalculatorEnum {
   
   IOS_STATUS_TAB("iosStatusTab"),
   IOS_PROFILE("installedIosProfilesTab"),
   ASSIGNED_POLICIES("iosPolicies"),
   CLIENT_PROPERTIES("clientPropertiesTab"),
   CUSTOM_PROPERTIES("customPropertiesTab"),
   SERVER_PROPERTIES("serverPropertiesTab"), 
   COMPLIANCE_VIOLATION("compliance"),
   INSTALLED_SOFTWARE("installedIosSoftwareTab"),
   INSTALLED_CERTIFICATE("installedCertificatesTab"),
   TASK("task");
   
   private String urlParam;
   
   IosDeviceTab(String urlParam) {
      this.urlParam = urlParam;
   }
   
   /**
    * Only the constructor assigns this value, so it stays fixed per constant.
    */
   public String getUrlParam() {
      return urlParam;
   }

   public String getViewId() {
      return "/content/devices/showDevice/iosDevice.xhtml";
   }
   
}
