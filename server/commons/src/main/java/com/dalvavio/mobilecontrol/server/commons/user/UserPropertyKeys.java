/*
 * Key strings stored in userproperty rows; UserUtils reads GOOGLE_USER_ID and
 * GOOGLE_USER_ACCOUNT_ID to detect AFW-managed accounts.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

public class UserPropertyKeys
{
    public static final String PWD_FAILED_LOGIN_COUNT = "pwd_failed_login_count";
    public static final String SGN_KEYRING_SYNC = "sgn_keyring_sync";
    public static final String GOOGLE_USER_ID = "google_user_id";
    public static final String GOOGLE_USER_ACCOUNT_ID = "google_user_account_identifier";
    public static final String GOOGLE_USER_PRIMARY_EMAIL = "google_user_primary_email";
}
