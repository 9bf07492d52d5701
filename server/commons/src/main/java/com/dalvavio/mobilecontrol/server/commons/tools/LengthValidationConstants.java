/*
 * Defines shared maximum text lengths as static constants; PropertyValidator's shorter validate
 * overload checks each value's String length against MAX_DEFAULT_CLOB.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

public class LengthValidationConstants {

    /**
     * Private so the class is never instantiated.
     */
    private LengthValidationConstants() { //NOPMD

    }

    /**
     * Maximum length.
     */
    public static final int MAX_DEFAULT_CLOB = 100_000;
    public static final int MAX_DEFAULT_CLOB_LARGE = 500_000;
    public static final int MAX_DEVICEPROPERTY_VALUE = 4000;
    public static final int MAX_DEVICE_SEND_MESSAGE = 500;
    public static final int MAX_CUSTOM_APP_TITLE = 100;
    public static final int MAX_SSP_AGREEMENT_TEXT = 100_000;
    public static final int MAX_SSP_POST_INSTALL_TEXT = 100_000;
}
