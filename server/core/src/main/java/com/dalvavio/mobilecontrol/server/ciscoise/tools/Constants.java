/*
 * Holds the shared strings: the API version names, the response name, the attribute keys that
 * filter requests use, and fixed values reported for devices.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.tools;

/**
 * This class contains default constants of this module.
 */
public abstract class Constants {
    public static final String UTF_8 = "UTF-8";
    public static final String XML_UTF_8_ENCODING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * API_VERSION is written into every response, while API_VERSION_2 only decides whether the
     * default filters add MEID and UDID.
     */
    public static final String API_VERSION = "1";
    public static final String API_VERSION_2 = "2";
    public static final String PRODUCT_NAME = "Dalvavio Mobile Control";

    public static final String NAME_ATTRIBUTES = "attributes";

    /**
     * Attribute keys are compared exactly with contains, so request filters must use these
     * lowercase spellings.
     */
    public static final String ATTRIBUTE_KEY_PHONE_NUMBER = "phone_number";
    public static final String ATTRIBUTE_KEY_OS_VERSION = "os_version";
    public static final String ATTRIBUTE_KEY_SERIAL_NUMBER = "serial_number";
    public static final String ATTRIBUTE_KEY_IMEI = "imei";
    public static final String ATTRIBUTE_KEY_MEID = "meid";
    public static final String ATTRIBUTE_KEY_UDID = "udid";
    public static final String ATTRIBUTE_KEY_MODEL = "model";
    public static final String ATTRIBUTE_KEY_MANUFACTURER = "manufacturer";
    public static final String ATTRIBUTE_KEY_JAIL_BROKEN = "jail_broken";
    public static final String ATTRIBUTE_KEY_PIN_LOCK_ON = "pin_lock_on";
    public static final String ATTRIBUTE_KEY_DISK_ENCRYPTION_ON = "disk_encryption_on";
    public static final String ATTRIBUTE_KEY_COMPLIANCE = "compliance";
    public static final String ATTRIBUTE_KEY_REGISTER_STATUS = "register_status";

    /**
     * Reported as the manufacturer of every iOS device.
     */
    public static final String APPLE_MANUFACTURER = "Apple";

    public static final String AUTH_HEADER = "Authorization";
}
