package com.dalvavio.mobilecontrol.server.core.user;

/**
 * Holds user property key names. Each key addresses one stored string value per user.
 */
public class UserPropertyKeys {
    
    /*
     * Failed logins counters
     */
    
    /**
     * user property key to store the count of failed password login
     */
    public static final String PWD_FAILED_LOGIN_COUNT = "pwd_failed_login_count";
}
