/*
 * Carries a single string for the global device list filter as a mutable property that stays null
 * until its setter is called.
 */
package com.dalvavio.mobilecontrol.server.tools.filter;

public class GlobalFilterSettings {
    private String globalFilterDeviceList;

    public String getGlobalFilterDeviceList() {
        return globalFilterDeviceList;
    }

    public void setGlobalFilterDeviceList(String globalFilterDeviceList) {
        this.globalFilterDeviceList = globalFilterDeviceList;
    }
}
