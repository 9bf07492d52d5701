/*
 * Static checks whether a platform, or a specific Os, appears in a list of supported Os entries; a
 * null or empty list always means unsupported.
 */
package com.dalvavio.mobilecontrol.server.os;

import java.util.List;

public final class OsUtils {

    private OsUtils() {

    }

    /**
     * Returns true at the first entry with an equal platform; osPlatform itself is dereferenced,
     * so it must not be null.
     */
    public static boolean isOsPlatformSupported(OsPlatform osPlatform, List<Os> supportedOsList) {
        if ((supportedOsList == null) || supportedOsList.isEmpty()) {
            return false;
        }

        for (Os os : supportedOsList) {
            if (osPlatform.equals(os.getPlatform())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOsSupported(Os checkedOs, List<Os> supportedOsList) {
        if ((supportedOsList == null) || supportedOsList.isEmpty()) {
            return false;
        }

        // An exact list entry wins first; otherwise a default entry of the same platform also
        // counts.
        if (supportedOsList.contains(checkedOs)) {
            return true;
        }
        
        // a default OS entry supports every version of its platform
        for (Os tmpOs : supportedOsList) {
            if (!tmpOs.isDefaultOs()) {
                continue;
            }

            if (tmpOs.isAndroidPlatform() && checkedOs.isAndroidPlatform()) {
                return true;
            } else if (tmpOs.isIosPlatform() && checkedOs.isIosPlatform()) {
                return true;
            } else if (tmpOs.isWinPhonePlatform() && checkedOs.isWinPhonePlatform()) {
                return true;
            } else if ((tmpOs.getPlatform() != null) && tmpOs.getPlatform().equals(checkedOs.getPlatform())) {
                return true;
            }
        }

        return false;
    }
}
