/*
 * Prints numbered progress lines for a migration run to standard output. The string constants are
 * display names for the kinds of object being migrated, meant to be passed as the object argument
 * of log. logInit prints a fixed first step that loads the MDM system properties. Both methods
 * build the same "[step/total] " prefix, where total is always NUMBER_OF_SERVICES, so every line
 * shows the same denominator whatever step number the caller passes.
 */
package com.dalvavio.mobilecontrol.migrator.util;

public class SetupLogger {

    public static final String SERVICE_MDMSYSTEM = "MDM system properties";
    public static final String SERVICE_COMPLIANCE_RULES = "compliance rules";
    public static final String SERVICE_CUSTOMER = "customer";
    public static final String SERVICE_MDM_RIGHTS = "MDM roles";
    public static final String SERVICE_MDM_USER = "MDM user";
    public static final String SERVICE_OS = "operating systems";
    public static final String SERVICE_DEVICE_GROUPS = "device groups";
    public static final String SERVICE_DELETED_DEVICES = "deleted devices";
    public static final String SERVICE_INTERNAL_USER = "internal user";
    public static final String SERVICE_DEVICE = "devices";
    public static final String SERVICE_DEVICE_PROPERTY = "device properties";
    public static final String SERVICE_USER = "external user";
    public static final String SERVICE_SCAN_RESULTS = "scan results";
    public static final String SERVICE_INSTALLED_PROFILES = "installed profiles";
    public static final String SERVICE_INSTALLED_PROV_PROFILES = "installed provisioning profiles";
    public static final String SERVICE_INSTALLED_APPS = "installed apps";
    public static final String SERVICE_INSTALLED_CERTIFICATES = "installed certificates";
    public static final String SERVICE_ANDROID_PROFILES = "android profiles";
    public static final String SERVICE_IOS_PROFILES = "ios profiles";
    public static final String SERVICE_WINPHONE_PROFILES = "windows phone profiles";
    public static final String SERVICE_APP = "apps";
    public static final String SERVICE_USER_PROPERTIES = "user properties";
    public static final String SERVICE_TASK_BUNDLES = "task bundles";
    public static final String SERVICE_TRANSITIONS = "transitions";
    public static final String SERVICE_USER_CERTIFICATES = "user certificates";
    public static final String SERVICE_APPLE_VPP_USER = "apple vpp user";
    public static final String SERVICE_REDIRECT_RULE = "redirect rules";
    public static final String SERVICE_ASSIGNED_OBJECTS = "assigned objects";
    public static final String SERVICE_SMSEC_SETTINGS= "smsec settings";
    public static final String SERVICE_MANAGED_OBJECT = "managed objects";
    public static final String SERVICE_MANAGED_OBJECT_REVISION = "managed object revisions";

    /**
     * This is the denominator printed after the slash in every progress line; the step number
     * comes from the caller and is never checked against it.
     */
    private static final int NUMBER_OF_SERVICES = 6;

    /**
     * numberOfService is taken as text and printed unchanged, so any label works. For example
     * log("3", 120, SERVICE_DEVICE) prints "[3/6] Migrating 120 devices", and with a null count it
     * prints "[3/6] Migrating devices". A null object is appended as the text "null".
     */
    public static void log(String numberOfService, Integer numberOfObjects, String object) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(numberOfService);
        sb.append("/");
        sb.append(NUMBER_OF_SERVICES);
        sb.append("] ");
        sb.append("Migrating ");
        // The count and its trailing space are dropped together when the count is null, so the
        // output never has a double space.
        if (numberOfObjects != null) {
            sb.append(numberOfObjects);
            sb.append(" ");
        }
        sb.append(object);
        System.out.println(sb.toString());
    }

    /**
     * Always reports step 1, and its label text matches SERVICE_MDMSYSTEM; for example logInit(40)
     * prints "[1/6] Load 40 MDM system properties".
     */
    public static void logInit(Integer numberOfObjects) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("1");
        sb.append("/");
        sb.append(NUMBER_OF_SERVICES);
        sb.append("] ");
        sb.append("Load ");
        if (numberOfObjects != null) {
            sb.append(numberOfObjects);
            sb.append(" ");
        }
        sb.append("MDM system properties");
        System.out.println(sb.toString());
    }
}
