package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools;

/**
 * Converts Java time to a Windows FILETIME (100 ns intervals since 1601-01-01 UTC).
 */
public final class WindowsFileTime {

    /** milliseconds between 1601-01-01 and 1970-01-01 */
    private static final long EPOCH_DIFFERENCE_MILLIS = 11644473600000L;

    private WindowsFileTime() {
    }

    public static long fromJavaTime(long millis) {
        return (millis + EPOCH_DIFFERENCE_MILLIS) * 10000L;
    }
}
