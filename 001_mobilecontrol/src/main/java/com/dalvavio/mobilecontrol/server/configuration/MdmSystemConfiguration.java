package com.dalvavio.mobilecontrol.server.configuration;

/**
 * Keys and defaults for stored system settings. Changing a key string stops existing stored values
 * from being found.
 */
public class MdmSystemConfiguration
{
    public static final String PROPS_CORE_LICENSE_ID = "config.core.LicenseId";
    public static final String PROPS_CORE_INIT_TIMESTAMP = "config.core.InitTimestamp";

    /**
     * Ten numbered licence slots, 0 to 9, plus one comment entry.
     */
    public static final String CORE_LICENSE_LIC0 = "lic_0";
    public static final String CORE_LICENSE_LIC1 = "lic_1";
    public static final String CORE_LICENSE_LIC2 = "lic_2";
    public static final String CORE_LICENSE_LIC3 = "lic_3";
    public static final String CORE_LICENSE_LIC4 = "lic_4";
    public static final String CORE_LICENSE_LIC5 = "lic_5";
    public static final String CORE_LICENSE_LIC6 = "lic_6";
    public static final String CORE_LICENSE_LIC7 = "lic_7";
    public static final String CORE_LICENSE_LIC8 = "lic_8";
    public static final String CORE_LICENSE_LIC9 = "lic_9";
    public static final String CORE_LICENSE_LICCOMMENT = "lic_comment";    

    /**
     * Audit-log settings: on/off, keys, the cleanup interval and the list of classes.
     */
    public static final String CORE_AUDIT_LOG_ENABLED = "config.core.auditLogEnabled";
    public static final String CORE_AUDIT_LOG_KEY = "config.core.auditLogKey";
    public static final String CORE_AUDIT_LOG_CHECKSUM_KEY = "config.core.auditLogChecksumKey";
    public static final String CORE_AUDIT_LOG_CLEANUP_INTERVAL = "config.core.auditLogCleanupInterval";
    public static final String CORE_AUDIT_LOG_CLASS_LIST = "config.core.auditLogClassList";

    /**
     * Key and trust store locations, each paired with its password key.
     */
    public static final String CORE_SSL_TRUSTSTORE = "config.core.SSLTrustStore";
    public static final String CORE_SSL_TRUSTSTORE_PASSWORD = "config.core.SSLTrustStorePassword";
    public static final String CORE_SSL_KEYSTORE = "config.core.SSLKeyStore";
    public static final String CORE_SSL_KEYSTORE_PASSWORD = "config.core.SSLKeyStorePassword";
    
    public static final String CORE_SMCAAS = "config.core.SMCaaS";
    
    public static final String CORE_ANDROID_CLIENT_URL = "config.core.androidClientUrl";
    public static final String CORE_ANDROID_CLIENT_APK_URL = "config.core.androidClientApkUrl";
    /**
     * Default store page for the Android client. Used as a value, not as a key.
     */
    public static final String CORE_ANDROID_CLIENT_PLAYSTORE_URL_DEFAULT = "https://play.google.com/store/apps/details?id=com.dalvavio.mobilecontrol.client.android";
}
