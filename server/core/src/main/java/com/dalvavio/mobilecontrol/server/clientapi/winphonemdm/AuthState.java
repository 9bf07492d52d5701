/*
 * Declares four distinct integer constants naming authentication states, which callers store and
 * compare against instead of literal numbers.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

public interface AuthState
{

    public static final int AUTH_STATE_UNAUTHENTICATED = 0;
    
    public static final int AUTH_STATE_MISSING_CREDENTIALS = 407;
    
    public static final int AUTH_STATE_INVALID_CREDENTIALS = 401;
    
    public static final int AUTH_STATE_AUTHENTICATED = 212;
    
}
