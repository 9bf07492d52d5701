/*
 * Static helpers for operating-system records: a test for whether a platform appears in a set, and
 * ascending or descending ordering by version string. Versions are compared with Maven's
 * DefaultArtifactVersion, and the placeholder version "---" stays first in both orders. Both sort
 * methods copy the input into a new list, so the caller's collection keeps its order.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class OsUtils {

    private static final String DEFAULT_VERSION = "---";

    private OsUtils() {
    }

    public static boolean isOsPlatformSupported(final OsPlatform platform, final Set<Os> oss) {
        // A null or empty set yields false. A null platform with a non-empty set throws
        // NullPointerException at the equals call.
        if (oss == null || oss.isEmpty()) {
            return false;
        }

        // check if platform is contained in operating system list
        for (Os os : oss) {
            if (platform.equals(os.getPlatform())) {
                return true;
            }
        }

        return false;
    }

    public static List<Os> sort(final Collection<Os> oss) {

        List<Os> osCopy = new ArrayList<>(oss);

        Collections.sort(osCopy, (os1, os2) -> {
            // mind the dummy os
            if (DEFAULT_VERSION.equals(os1.getVersion())) {
                // The placeholder sorts before every real version, and two placeholders compare
                // equal.
                return DEFAULT_VERSION.equals(os2.getVersion()) ? 0 : -1;
            }

            if (DEFAULT_VERSION.equals(os2.getVersion())) {
                return 1;
            }

            // actual version comparison
            return compareVersion(os1, os2);
        });

        return osCopy;
    }

    /**
     * Only the real-version comparison is reversed, so "---", "9.0" and "10.0" come out as "---",
     * "10.0", "9.0".
     */
    public static List<Os> sortDesc(final Collection<Os> oss) {

        List<Os> osCopy = new ArrayList<>(oss);

        // sort descending
        Collections.sort(osCopy, (os1, os2) -> {
            // mind the dummy os
            if (DEFAULT_VERSION.equals(os1.getVersion())) {
                return DEFAULT_VERSION.equals(os2.getVersion()) ? 0 : -1;
            }

            if (DEFAULT_VERSION.equals(os2.getVersion())) {
                return 1;
            }

            // actual version comparison
            return compareVersion(os2, os1);
        });

        return osCopy;
    }

    public static int compareVersion(Os os1, Os os2) {
        return compareVersion(os1.getVersion(), os2.getVersion());
    }

    public static int compareVersion(String versionString1, String versionString2) {

        // Numeric parts are compared as numbers, so "10.0" ranks above "9.0", unlike a plain
        // string comparison.
        DefaultArtifactVersion version1 = new DefaultArtifactVersion(versionString1);
        DefaultArtifactVersion version2 = new DefaultArtifactVersion(versionString2);

        return version1.compareTo(version2);
    }

}
