/*
 * Reads the ServerCapabilities string array on top of the shared MDM payload and writes it back.
 * The superclass handles its own keys first in both directions, and the array is kept as plain
 * strings in between.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * The MDM payload of a macOS profile: the iOS payload plus the server capabilities (e.g. per-user connections).
 */
public class MacOsMdm extends Mdm {

    protected static final String KEY_SERVERCAPABILITIES = "ServerCapabilities";

    private String[] serverCapabilities;

    @Override
    protected void initFromDict(NSDictionary dict) throws Exception {
        super.initFromDict(dict);
        final NSObject capabilities = dict.objectForKey(KEY_SERVERCAPABILITIES);
        // Any other kind of value, or an absent key, leaves the field unchanged, which is null on
        // a new instance.
        if (capabilities instanceof NSArray) {
            final NSObject[] values = ((NSArray) capabilities).getArray();
            serverCapabilities = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                // Each element becomes its Java value and then its string form, so a non-string
                // element is kept as text.
                serverCapabilities[i] = values[i].toJavaObject().toString();
            }
        }
    }

    @Override
    protected NSDictionary toDict() {
        final NSDictionary dict = super.toDict();
        // Null leaves the key out; an empty array still writes an empty ServerCapabilities array.
        if (serverCapabilities != null) {
            dict.put(KEY_SERVERCAPABILITIES, NSArray.fromJavaObject(serverCapabilities));
        }
        return dict;
    }

    public String[] getServerCapabilities() {
        return serverCapabilities;
    }

    public void setServerCapabilities(String[] serverCapabilities) {
        this.serverCapabilities = serverCapabilities;
    }
}
