/*
 * Holds placeholder tokens as public constants, each written as %_NAME_%, and the class cannot be
 * instantiated. Text searched for these tokens must contain them exactly, delimiters included.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

public final class ProfilePersonalizer {

    /**
     * Private so the class is used only through its static constants.
     */
    private ProfilePersonalizer() {
        super();
    }

    public static final String USER_PROP_PLACEHOLDER_EMAIL_ADDRESS = "%_EMAILADDRESS_%";
    public static final String USER_PROP_PLACEHOLDER_USERNAME = "%_USERNAME_%";

    public static final String PLACEHOLDER_SCEP_PROXY_URL = "%_SCEPPROXYURL_%";
    public static final String PLACEHOLDER_CA_CHALLENGE = "%_CACHALLENGE_%";

    public static final String PLACEHOLDER_SME_MCM_USERNAME = "%_SME_MCM_USERNAME_%";
    public static final String PLACEHOLDER_SME_MCM_PASSWORD = "%_SME_MCM_PASSWORD_%";
    public static final String PLACEHOLDER_SME_MCM_URL = "%_SME_MCM_URL_%";

}
