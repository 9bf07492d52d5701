package com.dalvavio.mobilecontrol.server.adminui.devices.tab;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

/**
 * Tabs of the Android IoT device view, in the order of the page's tabs. Each string is the id of
 * its tab; "compliance" and "task" are also used by the other device tab enums.
 */
public enum AndroidIotDeviceTab implements TabCalculator.TabCalculatorEnum {

   STATUS_TAB("statusTab"),
   ASSIGNED_POLICIES("androidIotPolicies"),
   CLIENT_PROPERTIES("clientPropertiesTab"),
   SERVER_PROPERTIES("serverPropertiesTab"),
   COMPLIANCE_VIOLATION("compliance"),
   INSTALLED_APPS("installedAndroidIotAppsTab"),
   INSTALLED_SYSTEM_APPS("installedSystemAppsTab"),
   INSTALLED_CERTIFICATES("installedCertificatesTab"),
   TASKS("task"),
   CUSTOM_PROPERTIES("customPropertiesTab");

   private String urlParam;

   AndroidIotDeviceTab(String urlParam) {
      this.urlParam = urlParam;
   }

   @Override
   public String getUrlParam() {
      return urlParam;
   }

   public String getViewId() {
      return "/content/devices/showDevice/androidIotDevice.xhtml";
   }
}
