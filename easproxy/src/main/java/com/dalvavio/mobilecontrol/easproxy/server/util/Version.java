package com.dalvavio.mobilecontrol.easproxy.server.util;

public final class Version {

    private Version() {
    }

    /**
     * The version in the manifest of the proxy's jar; "development" when run from classes.
     */
    public static String getEasProxyVersion() {
        String version = Version.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }
}
