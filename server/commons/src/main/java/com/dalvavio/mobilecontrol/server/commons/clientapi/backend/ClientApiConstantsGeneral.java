/*
 * Holds string constants shared by the client API backend: a content type for configuration
 * profiles, the prefix of the enrollment server version and short identifiers for client apps.
 */
package com.dalvavio.mobilecontrol.server.commons.clientapi.backend;

public abstract class ClientApiConstantsGeneral {

    /**
     * With a private constructor on an abstract class, the class can be neither created nor
     * subclassed from outside.
     */
    private ClientApiConstantsGeneral() {
    }

    /**
     * This is the MIME type for Apple configuration profiles.
     */
    public static final String CONTENT_TYPE_MOBILECONFIG = "application/x-apple-aspen-config";
    /**
     * prefix of the enrollment server version
     */
    public static final String ENROLLMENT_SERVER_VERSION_PREFIX = "SMC ";

    public static final String APP_IDENTIFIER_SMC = "smc";
    public static final String APP_IDENTIFIER_MDM_AGENT = "mdm_agent";
    public static final String APP_IDENTIFIER_DALVAVIO_CONTAINER = "dalvavio_container";
    public static final String APP_IDENTIFIER_SMSEC = "smsec";
    public static final String APP_IDENTIFIER_SSW = "ssw";
    public static final String APP_IDENTIFIER_SSE = "sse";
    public static final String APP_IDENTIFIER_3RD_PARTY = "3rd";
}
