package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Implements BASIC authentication, where the user and pass is simply base64 encoded and compared to user and password stored by this server.
 * 
 *
 */
public class BasicAuthenticator extends Authenticator
{

    private static Logger logger = Logger.getLogger( BasicAuthenticator.class );
    
    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator.Authenticator#login(com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred, com.dalvavio.mobilecontrol.server.device.Device)
     */
    @Override
    public boolean login( Cred cred, Device device ) throws AuthenticationException
    {
        String data = cred.getData().getContent();
        
        // A missing format is treated as base64. Only an explicit different format, such as clear,
        // is rejected.
        if( cred.getMeta().getFormat() != null && !cred.getMeta().getFormat().equals( AUTH_FORMAT_BASE64 ) )
        {
            throw new AuthenticationException( "format of credential must be \"" 
                    + AUTH_FORMAT_BASE64 
                    + "\", but is \"" 
                    + cred.getMeta().getFormat() 
                    + "\"" );
        }
        
        try
        {
            data = new String( Base64.decodeBase64( data ) , "UTF-8" );
        }
        catch( IOException e)
        {
            throw new AuthenticationException( "could not base64 decode credentials, data=\"" + data + "\"" );
        }
                
        // The decoded text is split at the first separator into user and password, so the password
        // may itself contain the separator. Text without a separator fails without an exception.
        String tokens[] = data.split( SEPARATOR, 2 );
        
        if( tokens.length != 2 )
        {
            return false;
        }
        
        try
        {
            String expectedUsername = device.getPropertyValue( "OmaDmClientUsername" );
            String expectedPassword = device.getPropertyValue( "OmaDmClientPassword" );
            
            logger.debug( "received user:" + tokens[0] );
            logger.debug( "database user:" + expectedUsername );
            
            // Plain equality with the stored device properties; a null stored value never matches.
            return tokens[0].equals( expectedUsername ) && tokens[1].equals( expectedPassword );
        }
        catch( Exception e)
        {
            // Any failure reading the device properties is reported as an authentication error
            // rather than a false result.
            throw new AuthenticationException( "could not query credentials from database" , e );
        }
        
    }

}
