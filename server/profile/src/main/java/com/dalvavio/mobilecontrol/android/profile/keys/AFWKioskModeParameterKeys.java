/*
 * Names the kiosk mode section and its parameters as string constants; the class holds only static
 * final strings, so it needs no instance.
 */
package com.dalvavio.mobilecontrol.android.profile.keys;

/**
 * Kiosk mode parameter keys
 */
public class AFWKioskModeParameterKeys {

    /*
     *   NON restrictions
     */

    public static final String SECTION_TYPE_KIOSKMODE = "kioskmode";

    public static final String PARAM_KIOSKMODE_PACKAGE = "kioskPackage";
    public static final String PARAM_KIOSKMODE_APP_GROUP = "kioskAppGroup";
    public static final String PARAM_KIOSKMODE_ALLOW_VOLUME_CHANGE = "kioskAllowVolumeChange";
    public static final String PARAM_KIOSKMODE_DISABLE_KEYGUARD = "kioskDisableKeyguard";
    public static final String PARAM_KIOSKMODE_STAY_ON_WHILE_PLUGGED_IN = "kioskStayOnWhilePluggedIn";


}
