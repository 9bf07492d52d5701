/*
 * Signals that a device has no client nonce stored; Md5Authenticator throws it during login, and
 * because it extends AuthenticationException, callers catching that type receive it as well.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator;

/**
 * We did not find a client nonce associated with the device.
 * 
 *
 */
public class ClientNonceNotFoundException extends AuthenticationException
{

    private static final long serialVersionUID = 1049701128631277414L;

    public ClientNonceNotFoundException()
    {
    }

    public ClientNonceNotFoundException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public ClientNonceNotFoundException( String message )
    {
        super( message );
    }

    public ClientNonceNotFoundException( Throwable cause )
    {
        super( cause );
    }
    

}
