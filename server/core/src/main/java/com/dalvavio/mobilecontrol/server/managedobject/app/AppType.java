package com.dalvavio.mobilecontrol.server.managedobject.app;

/**
 * The list of possible types for an application
 */
public enum AppType {

    /**
     * file of type android (apk-file)
     */
    androidFile,
    /**
     * link for app on googleplay
     */
    androidLink,
    /**
     * file of type ios (ipa-file)
     */
    iosFile,
    /**
     * link to app from itunes-store
     */
    iosLink,
    /**
     * file of type winphone (xap-file)
     */
    winphoneFile,
    /**
     * link to app from windows-phone-store
     */
    winphoneLink;
}
