package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dd.plist.NSData;
import com.dd.plist.NSObject;

/**
 * A web clip payload of a macOS profile.
 */
public class MacOsWebclip extends Webclip {

    public void setLabel(String value) { put("Label", value); }
    public void setUrl(String value) { put("URL", value); }
    public boolean getIsRemovable() { return !Boolean.FALSE.equals(bool("IsRemovable")); }

    /** @return the icon (PNG) or null */
    public byte[] getIcon() {
        NSObject icon = value("Icon");
        return icon instanceof NSData ? ((NSData) icon).bytes() : null;
    }

    /** Sets the icon (PNG); null removes it. */
    public void setIcon(byte[] icon) {
        put("Icon", icon == null ? null : new NSData(icon));
    }
}
