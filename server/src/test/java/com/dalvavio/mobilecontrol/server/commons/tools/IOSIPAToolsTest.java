/*
 * Checks the plist text that createDownloadPlist returns as UTF-8 bytes. A bundle name containing
 * $ and a backslash, both special in Java regex replacement text, must appear unchanged in the
 * title string, and a null bundle name must give an empty title.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IOSIPAToolsTest {

    @Test
    public void insertsDollarSignAndBackslashLiterally() {
        String plist = new String(new IOSIPATools().createDownloadPlist("https://apps.example/a.ipa",
                "com.example.app", "Budget $1 \\ Pro", "1.0"), StandardCharsets.UTF_8);

        assertTrue(plist.contains("<string>Budget $1 \\ Pro</string>"));
    }

    @Test
    public void leavesTheTitleEmptyWithoutABundleName() {
        String plist = new String(new IOSIPATools().createDownloadPlist("https://apps.example/a.ipa",
                "com.example.app", null, "1.0"), StandardCharsets.UTF_8);

        // The expected text includes the exact spaces between the key and string elements.
        assertTrue(plist.contains("<key>title</key>    <string></string>"));
    }
}
