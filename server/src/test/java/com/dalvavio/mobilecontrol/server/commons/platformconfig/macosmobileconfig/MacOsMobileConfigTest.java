/*
 * Checks MacOsMobileConfig, the stored form of a macOS policy. fromPlist parses a profile into
 * payload objects and toPlist writes them back. A dock payload of a type the server does not edit,
 * and a CalDAV key no accessor reads, come back unchanged after a round trip. put keeps one
 * payload per single-instance type, keeps other types by UUID and replaces in place when a UUID
 * matches. A clone from getClone does not touch the stored payload until it is put.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The stored form of a macOS policy: a .mobileconfig plist read into payloads and written back. */
public class MacOsMobileConfigTest {

    /**
     * The dock payload holds a string, an array of nested dictionaries, an integer, a boolean,
     * base64 data and a date, so the round trip covers each plist value kind.
     */
    private static final String UNKNOWN = "<dict><key>PayloadType</key><string>com.apple.dock</string>"
            + "<key>PayloadUUID</key><string>D0C</string><key>orientation</key><string>left</string>"
            + "<key>static-apps</key><array><dict><key>tile-data</key><dict><key>file-label</key><string>Mail</string>"
            + "</dict></dict></array><key>tilesize</key><integer>48</integer><key>magnification</key><true/>"
            + "<key>icon</key><data>AAEC</data><key>since</key><date>2020-01-02T03:04:05Z</date></dict>";

    /**
     * A profile scoped to User with removal allowed; its content is the dock payload followed by a
     * CalDAV payload carrying an extra key, CalDAVFutureKey.
     */
    private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>PayloadType</key><string>Configuration</string><key>PayloadUUID</key><string>P1</string>"
            + "<key>PayloadScope</key><string>User</string><key>PayloadRemovalDisallowed</key><false/>"
            + "<key>PayloadContent</key><array>" + UNKNOWN
            + "<dict><key>PayloadType</key><string>com.apple.caldav.account</string><key>PayloadUUID</key>"
            + "<string>C1</string><key>CalDAVHostName</key><string>cal.example.com</string>"
            + "<key>CalDAVFutureKey</key><string>kept</string></dict></array></dict></plist>";

    // Payloads of types the server does not edit, and keys no accessor names, go back to the device unchanged.
    @Test
    public void unknownPayloadsAndKeysSurviveReadAndWrite() throws Exception {
        MacOsMobileConfig config = MacOsMobileConfig.fromPlist(PROFILE.getBytes(StandardCharsets.UTF_8));
        assertFalse(config.isEmpty());
        // Only the CalDAV payload counts among getPayloads; the dock payload is held apart yet
        // still written out below.
        assertEquals(1, config.getPayloads().size());

        MacOsMobileConfig reread = MacOsMobileConfig.fromPlist(config.toPlist().getBytes(StandardCharsets.UTF_8));
        NSDictionary written = (NSDictionary) PropertyListParser.parse(config.toPlist().getBytes(StandardCharsets.UTF_8));
        // The dock dictionary parsed on its own is the expected value for the one found in the
        // written content.
        NSDictionary original = (NSDictionary) PropertyListParser.parse(
                ("<plist version=\"1.0\">" + UNKNOWN + "</plist>").getBytes(StandardCharsets.UTF_8));
        NSObject[] content = ((NSArray) written.objectForKey("PayloadContent")).getArray();
        // Both payloads, the edited type and the unknown one, are written.
        assertEquals(2, content.length);
        assertEquals(original, Arrays.stream(content)
                .filter(payload -> "com.apple.dock".equals(((NSDictionary) payload).objectForKey("PayloadType").toString()))
                .findFirst().get());
        // Scope and removal flag survive a write and a second read.
        assertEquals("User", reread.getPayloadScope());
        assertEquals(Boolean.FALSE, reread.getPayloadRemovalDisallowed());
        MacOsCalDAV calDav = reread.getCalDAVs().get(0);
        assertEquals("cal.example.com", calDav.getHostName());
        // Converting the CalDAV payload back to a dictionary still yields the key it has no
        // accessor for.
        assertEquals("kept", Payload.toDict(calDav).objectForKey("CalDAVFutureKey").toString());
    }

    // A profile holds each single-instance payload once, however often one is put; the others by UUID.
    @Test
    public void singleInstanceTypesAreReplacedOtherTypesKeptByUuid() {
        MacOsMobileConfig config = new MacOsMobileConfig();
        // Eight single-instance types, each put twice as two separate objects.
        Payload[][] singles = { { new MacOsScep(), new MacOsScep() }, { new MacOsMdm(), new MacOsMdm() },
                { new PasswordPolicy(), new PasswordPolicy() }, { new ManagedDomains(), new ManagedDomains() },
                { new ProfileGlobalProxy(), new ProfileGlobalProxy() }, { new MacOsRestrictions(), new MacOsRestrictions() },
                { new MacOsDirectoryService(), new MacOsDirectoryService() },
                { new MacOsSystemPolicyControl(), new MacOsSystemPolicyControl() } };
        for (Payload[] pair : singles) {
            config.put(pair[0]);
            config.put(pair[1]);
        }
        // Each second put replaced the first, so eight payloads remain, not sixteen.
        assertEquals(singles.length, config.getPayloads().size());
        // The getter returns the later object itself, not an equal copy.
        assertSame(singles[5][1], config.getRestrictions());
        assertSame(singles[2][1], config.getPasswordPolicy());

        MacOsCalDAV first = new MacOsCalDAV();
        MacOsCalDAV second = new MacOsCalDAV();
        config.put(first);
        config.put(second);
        MacOsCalDAV edited = new MacOsCalDAV();
        // The edited payload takes the first one's UUID, so putting it replaces that payload.
        edited.setPayloadUUID(first.getPayloadUUID());
        config.put(edited);
        // The replacement keeps the first payload's position, ahead of the second.
        assertEquals(Arrays.asList(edited, second), config.getCalDAVs());
        // Removal names both type and UUID, and only the matching payload goes.
        config.remove(MacOsCalDAV.PAYLOAD_TYPE, second.getPayloadUUID());
        assertEquals(Arrays.asList(edited), config.getCalDAVs());
    }

    // An edit works on a copy with the same UUID: the stored payload stays as it was until the copy is put back.
    @Test
    public void cloneIsADeepCopyThatReplacesTheStoredPayload() {
        MacOsMobileConfig config = new MacOsMobileConfig();
        MacOsVpn stored = new MacOsVpn();
        stored.setIpSecRemoteAddress("vpn1.example.com");
        config.put(stored);

        // The clone is a separate object; setting its address leaves the stored payload as it was.
        MacOsVpn clone = stored.getClone();
        clone.setIpSecRemoteAddress("vpn2.example.com");
        assertEquals("vpn1.example.com", config.getVpns().get(0).getIpSecRemoteAddress());

        // The clone shares the stored payload's UUID, so put replaces it and the count stays at
        // one.
        config.put(clone);
        assertEquals(1, config.getVpns().size());
        assertEquals("vpn2.example.com", config.getVpns().get(0).getIpSecRemoteAddress());
    }
}
