/*
 * Checks that a supported OS list holding only the Windows desktop default version entry accepts a
 * Windows desktop OS of any version but rejects another platform.
 */
package com.dalvavio.mobilecontrol.server.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class OsUtilsTest {

    private static Os os(OsPlatform platform, String version) {
        Os os = new Os();
        os.setPlatform(platform);
        os.setVersion(version);
        return os;
    }

    @Test
    public void theDefaultEntryOfAWindowsDesktopPlatformSupportsEveryVersion() {
        // Version 10.0 is not listed, so the match can come only from the default entry.
        assertTrue(OsUtils.isOsSupported(os(OsPlatform.windowsdesktop, "10.0"),
                Collections.singletonList(os(OsPlatform.windowsdesktop, Os.DEFAULT_OS_VERSION))));
        assertFalse(OsUtils.isOsSupported(os(OsPlatform.macos, "10.15"),
                Collections.singletonList(os(OsPlatform.windowsdesktop, Os.DEFAULT_OS_VERSION))));
    }
}
