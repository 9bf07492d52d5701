/*
 * Integer reason codes and string resource names recording why and where a login failed; the codes
 * match the reasonCode field of FailedLoginEntry.
 */
package com.dalvavio.mobilecontrol.server.tools.login;

/**
 * Constants used for failed login tracking
 */
public class FailedLoginConstants {

    /**
     * Failure reason codes
     */
    public static final int REASON_PASSWORD_WRONG = 1;
    public static final int REASON_USER_DISABLED = 2;
    public static final int REASON_CUSTOMER_DISABLED = 3;
    public static final int REASON_CUSTOMER_UNKNOWN = 4;
    public static final int REASON_USER_UNKNOWN = 5;
    public static final int REASON_MAX_ATTEMPTS_REACHED = 6;
    /**
     * Codes 7 to 9 cover LDAP login failures: no LDAP configured, wrong credentials, or server not
     * reachable.
     */
    public static final int REASON_NO_LDAP_CONFIGURED=7;
    public static final int REASON_LDAP_CREDENTIALS_WRONG=8;
    public static final int REASON_LDAP_NOT_REACHABLE=9;
    
    /**
     * Resource identifiers
     */
    public static final String RESOURCE_ADMINGUI = "admingui";
    public static final String RESOURCE_SSPGUI = "sspgui";
    public static final String RESOURCE_WEBSERVICE = "webservice";

}
