package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWebclip;

/**
 * Editor state of a web clip of a macOS policy. Its icon is kept as the web clip had it.
 */
public class WebclipPayload extends AbstractPayload<MacOsWebclip> {

    private final byte[] icon;

    public WebclipPayload(MacOsMobileConfig mobileConfig, MacOsWebclip webclip) {
        this(mobileConfig, webclip, null);
    }

    public WebclipPayload(MacOsMobileConfig mobileConfig, MacOsWebclip webclip, byte[] icon) {
        super(mobileConfig, webclip);
        this.icon = icon;
    }

    /** A new web clip may be removed by the user. */
    public void init() {
        tmp.setPayloadDisplayName("Web clip");
        tmp.setIsRemovable(true);
    }

    public void onSave(boolean modify) {
        tmp.setIcon(icon);
        store();
    }

    public static void removeWebclip(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsWebclip.PAYLOAD_TYPE, uuid);
    }

    public MacOsWebclip getTmpWebclip() {
        return tmp;
    }
}
