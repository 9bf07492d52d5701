/*
 * Lists the tabs of the Android device page as enum constants, each holding the URL parameter
 * string passed to its constructor. getUrlParam fulfils the TabCalculatorEnum contract, and
 * getViewId gives one fixed page path for every constant.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.tab;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

public enum AndroidDeviceTab implements TabCalculator.TabCalculatorEnum {

   ANDROID_STATUS_TAB("androidStatusTab"),
   INSTALLED_PROFILE("installedAndroidProfilesTab"),
   ASSIGNED_POLICIES("androidPolicies"),
   CLIENT_PROPERTIES("clientPropertiesTab"),
   CUSTOM_PROPERTIES("customPropertiesTab"),
   SERVER_PROPERTIES("serverPropertiesTab"),
   COMLIANCE_VIOLATION("compliance"),
   INSTALLED_APPS("installedAndroidAppsTab"),
   INSTALLED_SYSTEM_APPS("installedSystemAppsTab"),
   INSTALLED_CONTAINER_APPS("installedAndroidContainerAppsTab"),
   INSTALLED_CONTAINER_SYSTEM_APPS("installedAndroidContainerSystemAppsTab"),
   SCAN_RESULT("scanResultTab"),
   INSTALLED_CERTIFICATES("installedCertificatesTab"),
   TASKS("task")
   ;

   private String urlParam;

   AndroidDeviceTab(String urlParam) {
      this.urlParam = urlParam;
   }

   @Override
   public String getUrlParam() {
      return urlParam;
   }

   /**
    * Returned for every constant; parameter values such as "compliance" and "task" recur in the
    * other device tab enums, which differ in this path.
    */
   public String getViewId() {
      return "/content/devices/showDevice/androidDevice.xhtml";
   }
}
