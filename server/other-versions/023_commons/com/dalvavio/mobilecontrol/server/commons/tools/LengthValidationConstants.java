/*
 * Upper length limits for validated text fields: generic and large CLOBs, device property values,
 * sent messages, custom app titles, and SSP agreement and post-install texts.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

public class LengthValidationConstants
{
    public static final int MAX_DEFAULT_CLOB = 100000;
    public static final int MAX_DEFAULT_CLOB_LARGE = 500000;
    public static final int MAX_DEVICEPROPERTY_VALUE = 4000;
    public static final int MAX_DEVICE_SEND_MESSAGE = 500;
    public static final int MAX_CUSTOM_APP_TITLE = 100;
    public static final int MAX_SSP_AGREEMENT_TEXT = 100000;
    public static final int MAX_SSP_POST_INSTALL_TEXT = 100000;
}
