package com.dalvavio.mobilecontrol.migrator.util;

/**
 * Constants used in SMC 4.x  and SMC 5.
 *
 */
public class Constants {

    // modifier is system
    public static final String MODIFIER_SYSTEM = "system";

    // Platforms to support in SMC 4.x
    public static final String PLATFORM_WINPHONE_SMC4 = "windowsphone";
    /**
     * These must equal the platform names stored in SMC 4.x data, since the values are matched as
     * strings.
     */
    public static final String PLATFORM_IOS_SMC4 = "iphone";
    public static final String PLATFORM_ANDROID_SMC4 = "android";

    //SMC 4.x MSSQL properties
    public static final String DRIVER_CLASS_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    // SMC 4.x assigned rcsmo status
    public static final String ASSIGNED_RCS_MO_4_STATUS_INSTALLED = "installed";

    // values for rcsmo action values
    // install rcsmo
    public static final String ASSIGNED_RCS_MO_4_ACTION_INSTALL = "install";
    // remove rcsmo
    public static final String ASSIGNED_RCS_MO_4_ACTION_REMOVE = "remove";
    // verify rcsmo
    public static final String ASSIGNED_RCS_MO_4_ACTION_VERIFY = "verify";

    // compliancerule action column defaults to an empty value when there is no action
    public static final String COMPLIANCE_VIOLATION_ACTION_DEFAULT_EMPTY_VALUE = "---";

    // constant to handle taskbundle as compliance action
    public static final String COMPLIANCE_VIOLATION_TRANSFER_TASKBUNDLE_ACTION_KEY = "transfer_taskbundle";

    // iPhoneProfile: this portion of the url property uniquely identifies the SSW profile
    public static final String SSW_IDENTIFIER = "com.dalvavio.mobile.encryption";

    // SMC4.x status
    public static final String INSTALLED_APP_STATUS_IOS_MANAGED = "Managed";

    /**
     * Holds static constants only, so instances cannot be created.
     */
    private Constants(){}
}
