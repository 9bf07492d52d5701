package com.dalvavio.mobilecontrol.server.os;

import java.util.List;

/**
 * This class provides static helper methods for other implementations.
 *
 */
public final class OsUtils {

    private OsUtils() {
        // could only be used as static class
    }

    /**
     * Helper method to check a given {@link OsPlatform} for support. 
     * @param osPlatform The platform to check, not null
     * @param oss The list of OSes
     * @return Returns <code>true</code> if the platform is supported, <code>false</code> otherwise.
     */
    public static boolean isOsPlatformSupported(OsPlatform osPlatform, List<Os> oss) {
        // A null or empty list supports nothing.
        if (oss == null || oss.isEmpty()) {
            return false;
        }
        for (Os os : oss) {
            // Calling equals on osPlatform skips entries with a null platform without error. A
            // null osPlatform throws NullPointerException once the list is non-empty.
            if (osPlatform.equals(os.getPlatform())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given os is supported, either directly or by the default entry of its platform.
     *
     * @param os The operating system, not null
     * @param oss The list of supported operating systems
     * @return Returns <code>true</code> if the given os is supported, <code>false</code> otherwise.
     */
    public static boolean isOsSupported(Os os, List<Os> oss) {
        if (oss == null || oss.isEmpty()) {
            return false;
        }
        if (oss.contains(os)) {
            //exact match
            return true;
        }
        //check for version default and platform based matches
        for (Os compare : oss) {
            //check for *---* (wildcard)
            if (!compare.isDefaultOs()) {
                // Only "---" entries act as wildcards. A "---" entry supports every version
                // of its platform, while any other entry supports only an equal Os.
                continue;
            }
            if (compare.isAndroidPlatform() && os.isAndroidPlatform()) {
                return true;
            }
            if (compare.isIosPlatform() && os.isIosPlatform()) {
                return true;
            }
            if (compare.isWinPhonePlatform() && os.isWinPhonePlatform()) {
                return true;
            }
            if (compare.getPlatform() != null && compare.getPlatform().equals(os.getPlatform())) {
                return true;
            }
        }
        return false;
    }

}
