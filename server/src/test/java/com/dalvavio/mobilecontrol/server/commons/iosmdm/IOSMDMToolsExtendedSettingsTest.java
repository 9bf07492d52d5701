/*
 * Checks that IOSMDMTools.createExtendedSettingsCommand puts a profile's wallpaper into the
 * Settings command. The test writes a configuration profile as an XML property list holding an
 * extended-settings payload and a wallpaper payload, then parses it with MobileConfig.fromPlist.
 * It builds the command from the parsed extended configuration and wallpaper and parses the
 * command text back as a property list to inspect it. Without an extended configuration, the
 * command still carries the wallpaper as its only setting.
 */
package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The iOS MDM install of a profile with extended settings: the wallpaper the profile holds goes to the device in
 * the Settings command, after the roaming and hotspot items.
 */
public class IOSMDMToolsExtendedSettingsTest {

    @Test
    public void wallpaperOfTheProfileIsSentInTheSettingsCommand() throws Exception {
        NSDictionary wallpaper = new NSDictionary();
        wallpaper.put("PayloadType", "com.dalvavio.wallpaper");
        wallpaper.put("image", new NSData(new byte[] { 1, 2, 3 }));
        // The position value 2 must come back unchanged as the Where of the wallpaper item.
        wallpaper.put("where", 2);
        NSDictionary extended = new NSDictionary();
        extended.put("PayloadType", "com.dalvavio.extendedconfig");
        extended.put("dataRoaming", true);
        NSDictionary profile = new NSDictionary();
        profile.put("PayloadType", "Configuration");
        // The extended payload comes first in the profile, and the wallpaper second.
        profile.put("PayloadContent", new NSArray(extended, wallpaper));
        MobileConfig config = MobileConfig.fromPlist(profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        assertNotNull(config.getWallpaper());

        NSDictionary command = (NSDictionary) PropertyListParser.parse(IOSMDMTools.createExtendedSettingsCommand(5L,
                config.getExtendedConfiguration(), config.getWallpaper()).getBytes(StandardCharsets.UTF_8));
        // The reference 5 shows up as 0005 in the third group of the UUID.
        assertEquals("00000000-0000-0005-0000-0000000003f2", command.objectForKey("CommandUUID").toJavaObject());
        NSArray settings = (NSArray) ((NSDictionary) command.objectForKey("Command")).objectForKey("Settings");
        // Four items: three from the extended configuration, and the wallpaper last, at index 3.
        assertEquals(4, settings.count());
        NSDictionary item = (NSDictionary) settings.objectAtIndex(3);
        assertEquals("Wallpaper", item.objectForKey("Item").toJavaObject());
        assertEquals(2, ((Number) item.objectForKey("Where").toJavaObject()).intValue());

        NSDictionary onlyWallpaper = (NSDictionary) PropertyListParser.parse(IOSMDMTools.createExtendedSettingsCommand(5L,
                null, config.getWallpaper()).getBytes(StandardCharsets.UTF_8));
        // A null extended configuration leaves the wallpaper item alone.
        assertEquals(1, ((NSArray) ((NSDictionary) onlyWallpaper.objectForKey("Command")).objectForKey("Settings")).count());
    }
}
