/*
 * Checks MD5 credentials against the username, password and client nonce stored as device
 * properties. It rebuilds the expected digest as B64(MD5(B64(MD5(user:password)) + ":" +
 * nonceBytes)) and compares it with the received credential text. A missing nonce raises
 * ClientNonceNotFoundException, while missing user or password simply fails the login.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Implements the MD5 authentication. The MD5 digest of the stored username and password is combined with the client nonce,
 * hashed again and compared to the received credential.
 * 
 *
 */
public class Md5Authenticator extends Authenticator
{
    private static Logger logger = Logger.getLogger( Md5Authenticator.class );
    
    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator.Authenticator#login(com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred, com.dalvavio.mobilecontrol.server.device.Device)
     */
    @Override
    public boolean login( Cred cred, Device device ) throws AuthenticationException
    {
        String data = cred.getData().getContent();
        
        // A null format is accepted as base64; any other format value is rejected before the
        // database is queried.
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
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            
            String expectedUsername = device.getPropertyValue( "OmaDmClientUsername" );
            String expectedPassword = device.getPropertyValue( "OmaDmClientPassword" );
            String clientNonce = device.getPropertyValue( "OmaDmClientNonce" );
            
            if( clientNonce == null )
            {
                // This exception is rethrown unchanged below instead of being wrapped, so callers
                // can tell a missing nonce apart from other failures.
                throw new ClientNonceNotFoundException( "could not find client nonce in database for device=\"" + device + "\"" );
            }
            
            // The stored nonce is base64 text, and its decoded raw bytes, not the text, are
            // appended to the hash input.
            byte[] expectedNonce = Base64.decodeBase64( clientNonce );
            // The nonce check runs first, so a missing nonce is reported even when the username or
            // password is also missing.
            if( expectedUsername == null || expectedPassword == null )
            {
                return false;
            }
            byte[] userAndPwd = ( expectedUsername + SEPARATOR + expectedPassword ).getBytes( "UTF-8" );
            
            // MD5 gives 16 bytes, which base64 encodes to 24 characters; with the separator
            // appended this prefix is 25 bytes long.
            byte[] userAndPwdHashB64 = ( Base64.encodeBase64String( md5.digest( userAndPwd ) ) + SEPARATOR ).getBytes( "UTF-8" );
            
            // For example, a 16-byte nonce gives 25 + 16 = 41 bytes, and those bytes are hashed
            // again.
            byte[] completed = new byte[userAndPwdHashB64.length + expectedNonce.length];
            System.arraycopy( userAndPwdHashB64 , 0 , completed , 0, userAndPwdHashB64.length );
            System.arraycopy( expectedNonce , 0, completed , userAndPwdHashB64.length , expectedNonce.length );
            
            String computed = Base64.encodeBase64String( md5.digest( completed ) );
            
            logger.debug( "computed cred: " + computed + " , received cred: " + data );
            
            // The received data is compared as base64 text without decoding, so the match is exact
            // and case-sensitive.
            return computed.equals( data );
        }
        catch( ClientNonceNotFoundException e)
        {
            throw e;
        }
        catch( Exception e)
        {
            // Any other failure, such as a property lookup or digest error, is wrapped with the
            // original cause attached.
            throw new AuthenticationException( "could not query credentials from database" , e );
        }
    }

}
