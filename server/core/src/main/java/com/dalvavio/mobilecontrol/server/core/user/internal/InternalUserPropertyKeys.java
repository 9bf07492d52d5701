package com.dalvavio.mobilecontrol.server.core.user.internal;

public class InternalUserPropertyKeys {

    public static final String PASSWORD_RESET_TOKEN = "resetToken";

    public static final String PWD_NEEDS_CHANGE = "pwd_needs_change";
    
    /**
     * The value is epoch milliseconds as a decimal string, parsed by UserUtils.getPwdLastChange.
     */
    public static final String PWD_LAST_CHANGE = "pwd_last_change";
    
    /**
     * Comma-joined list, newest first, with at most ten entries. Written by
     * UserUtils.addPreviousPassword.
     */
    public static final String PWD_PREVIOUS_PASSWORDS = "pwd_previous_passwords";

    /**
     * user property key to store the login name of the legacy user
     */
    public static final String LEGACY_MIGRATION_LOGIN = "legacy_migration_login";
    
    /**
     * user property key to store the legacy migration salt
     */
    public static final String LEGACY_MIGRATION_SALT = "legacy_migration_salt";

    private InternalUserPropertyKeys() {
        /*
         * Intentionally empty - just for static variables
         */
    }
}
