/*
 * Fixed string constants used as keys. Any stored or compared value that relies on one must change
 * along with it, since these literals are matched exactly.
 */
package com.dalvavio.mobilecontrol.server.assignedobject;

public class AssignedObjectKeys {

    public static final String SMSEC_CONFIG_PROFILE = "smsec config profile";
    public static final String SSE_CONFIG_PROFILE = "sse config profile";
    public static final String SSW_CONFIG_PROFILE = "ssw config profile";
    public static final String COMPONENT_NATIVE_WP_CLIENT = "native windows phone client";
}
