package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.device.Device;

/**
 * Basic class for different authentication methods supported by the OMA-DM protocol for the authentication stage.
 * 
 * 
 */
public abstract class Authenticator
{
    /**
     * Joins username and password in both schemes, and the hash and the nonce in MD5 auth.
     */
    public static final String SEPARATOR = ":";
    
    public static final String AUTH_TYPE_BASIC = "syncml:auth-basic";
    
    public static final String AUTH_TYPE_MD5 = "syncml:auth-md5";
    
    public static final String AUTH_FORMAT_BASE64 = "b64";
    
    public static final String AUTH_FORMAT_CLEAR = "clear";

    /**
     * Return the correct authenticator based on the authentication type given in the provided credential data.
     * 
     * @param cred The data received in the syncml message with the username, password and auth-type.
     * @return A {@link BasicAuthenticator} if basic auth is used, {@link Md5Authenticator} if MD5 auth is used.
     * @throws AuthenticationException If no auth type was provided at all or it is not supported by this server.
     */
    public static Authenticator getInstance( Cred cred ) throws AuthenticationException
    {
        // Type strings are matched exactly, and case-sensitively, against the constants below.
        String type = cred.getMeta().getType();
        
        if( type == null)
        {
            throw new AuthenticationException( "credentials don't contain auth-type information" );
        }
        
        if( type.equals( AUTH_TYPE_BASIC ) )
        {
            return new BasicAuthenticator();
        }
        else if( type.equals( AUTH_TYPE_MD5 ) )
        {
            return new Md5Authenticator();
        }
        
        // Unknown types are rejected; there is no fallback to basic auth.
        throw new AuthenticationException( "no Authenticator found for type=" + type );
    }
    
    /**
     * Try to authenticate the provided device against a username/password stored in this server.
     * 
     * @param cred The data received in the syncml message with the username, password and auth-type.
     * @param device The device that tries to register with the MDMC.
     * @return true, iff authentication was successful.
     * @throws AuthenticationException If there was a problem authenticating.
     */
    public abstract boolean login( Cred cred, Device device ) throws AuthenticationException;
    
}
