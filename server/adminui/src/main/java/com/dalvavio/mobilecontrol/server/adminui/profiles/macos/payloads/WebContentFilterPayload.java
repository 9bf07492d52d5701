package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWebContentFilter;

/**
 * Editor state of a web content filter of a macOS policy: the built-in filter with its blocked URLs, edited one a
 * line, or a filter plug-in.
 */
public class WebContentFilterPayload extends AbstractPayload<MacOsWebContentFilter> {

    public static final String FILTER_TYPE_BUILT_IN = "BuiltIn";
    public static final String FILTER_TYPE_PLUGIN = "Plugin";

    private String blacklistedURLs;

    public WebContentFilterPayload(MacOsMobileConfig mobileConfig, MacOsWebContentFilter webContentFilter) {
        super(mobileConfig, webContentFilter);
    }

    /** A new filter is the built-in one. */
    public void init() {
        if (tmp.getFilterType() == null) {
            tmp.setPayloadDisplayName("Web content filter");
            tmp.setFilterType(FILTER_TYPE_BUILT_IN);
        }
    }

    public void prepareEdit() {
        blacklistedURLs = text(tmp.getBlacklistedURLs());
    }

    public void onSave(boolean modify) {
        tmp.setBlacklistedURLs(lines(blacklistedURLs));
        store();
    }

    public static void removeWebContentFilter(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsWebContentFilter.PAYLOAD_TYPE, uuid);
    }

    public MacOsWebContentFilter getTmpWebContentFilter() {
        return tmp;
    }

    public String getBlacklistedURLs() {
        return blacklistedURLs;
    }

    public void setBlacklistedURLs(String blacklistedURLs) {
        this.blacklistedURLs = blacklistedURLs;
    }
}
