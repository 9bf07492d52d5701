package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;

/**
 * A web content filter payload of a macOS profile: the built-in filter, or a filter plug-in that filters the traffic of browsers, of sockets or of both.
 */
public class MacOsWebContentFilter extends WebContentFilter {

    public String getFilterType() { return string("FilterType"); }
    public void setFilterType(String value) { put("FilterType", value); }
    public String getUserDefinedName() { return string("UserDefinedName"); }
    public void setUserDefinedName(String value) { put("UserDefinedName", value); }
    public String getPluginBundleID() { return string("PluginBundleID"); }
    public void setPluginBundleID(String value) { put("PluginBundleID", value); }
    public String getServerAddress() { return string("ServerAddress"); }
    public void setServerAddress(String value) { put("ServerAddress", value); }
    public boolean getFilterBrowsers() { return Boolean.TRUE.equals(bool("FilterBrowsers")); }
    public void setFilterBrowsers(boolean value) { put("FilterBrowsers", value); }
    public boolean getFilterSockets() { return Boolean.TRUE.equals(bool("FilterSockets")); }
    public void setFilterSockets(boolean value) { put("FilterSockets", value); }
}
