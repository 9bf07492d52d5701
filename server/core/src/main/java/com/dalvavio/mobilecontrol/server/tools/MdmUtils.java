/*
 * Static helpers that substitute a host name into URLs, load key stores from Base64 text or from
 * the JRE's default trust store, pick a hardware address from the network interfaces, and read
 * values for an about page. For the about page, a Base64 payload is decrypted with a serialized
 * public key. The methods share no state beyond the logger and can be called in any order. The two
 * about-page methods repeat the same decode, decrypt and property-load steps and differ only in
 * what they do with the value read.
 */
package com.dalvavio.mobilecontrol.server.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class MdmUtils
{
    private static final Logger logger = Logger.getLogger( MdmUtils.class );

    //placeholder used for the fqdn in urls
    private static final String PLACEHOLDER_FQDN = "";

    /**
     * this class should never be instantiated
     */
    private MdmUtils()
    {
    }

    /**
     * takes a url and replaces the fqdn placeholders with the customer fqdn if set, the core fqdn otherways
     *
     *
     * @param url the url that may include the fqdn placeholder
     * @param customerFqdn the customer fqdn
     * @param coreServerFqdn the core server fqdn
     * @return the url with the customer fqdn if set or the core server fqdn otherways
     */
    public static String getCustomerizedUrl( String url, String customerFqdn, String coreServerFqdn )
    {

        // A null URL passes through as null before any other check.
        if ( url == null)
        {
            return null;
        }
        if ( !url.contains( PLACEHOLDER_FQDN ) )
        {
            return url;
        }

        // The customer host wins only when it is non-null and non-empty; otherwise the core host
        // is used.
        if ( customerFqdn != null && customerFqdn.length() > 0 )
        {
            return url.replace( PLACEHOLDER_FQDN, customerFqdn );
        }
        else
        {
            // String.replace throws NullPointerException if coreServerFqdn is null here.
            return url.replace( PLACEHOLDER_FQDN, coreServerFqdn );
        }
    }

    /**
     * Takes the trust store from one of three sources. A non-empty Base64 argument is decoded and
     * loaded as PKCS12. If that attempt throws IOException, such as on a wrong password or
     * unexpected format, the argument is decoded again and loaded with a second key store type. An
     * empty or null argument loads the JRE's cacerts file. An empty password is passed to load as
     * null.
     */
    public static KeyStore getCoreSSLTrustStore( String coreSslTrustStore, String coreSslTrustStorePassword  ) throws Exception
    {
        InputStream trustStoreIn = null;
        try
        {
            KeyStore sslTrustStore = null;
            if ( coreSslTrustStore != null && coreSslTrustStore.length() > 0 )
            {
                try
                {
                    trustStoreIn = new ByteArrayInputStream( Base64.decodeBase64( coreSslTrustStore ) );

                    sslTrustStore = KeyStore.getInstance( "pkcs12" );
                    if ( coreSslTrustStorePassword != null && coreSslTrustStorePassword.length() > 0 )
                    {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray() );
                    }
                    else
                    {
                        sslTrustStore.load(trustStoreIn, null );
                    }
                    // Closing here and again in finally is harmless for a ByteArrayInputStream.
                    trustStoreIn.close();
                }
                catch ( IOException e )
                {
                    // A fresh stream is needed because the failed load has already consumed the
                    // first one.
                    trustStoreIn = new ByteArrayInputStream( Base64.decodeBase64( coreSslTrustStore ) );
                    sslTrustStore = KeyStore.getInstance( "" );
                    if ( coreSslTrustStorePassword != null && coreSslTrustStorePassword.length() > 0 )
                    {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray() );
                    }
                    else
                    {
                        sslTrustStore.load(trustStoreIn, null );
                    }
                    trustStoreIn.close();
                }
            }
            else
            {
                sslTrustStore = KeyStore.getInstance( "" );

                File jreDir = new File( System.getProperty( "java.home" ) );
                // The path follows the running JRE's java.home; a missing file makes
                // FileInputStream throw, and since that is outside the inner try the exception
                // leaves the method.
                File systemTrustStore = new File( jreDir,"/lib/security/cacerts" );
                InputStream in = new FileInputStream( systemTrustStore );

                try
                {

                    sslTrustStore.load(in, null );
                }
                catch ( Exception e )
                {
                    // A load failure here is logged and turns into a null result instead of an
                    // exception.
                    logger.error( "could not load system SSL trust store from \"" + systemTrustStore + "\"", e );
                    sslTrustStore = null;
                }
                finally
                {
                    in.close();
                }
            }
            return sslTrustStore;
        }
        catch ( Exception e )
        {
            // Rethrown unchanged, so callers see the original exception while finally still closes
            // the stream.
            throw e;
        }
        finally
        {
            // The stream is null when the system-store branch ran, since that branch uses its own
            // stream.
            if ( trustStoreIn != null)
            {
                try
                {
                    trustStoreIn.close();
                }
                catch ( Exception e )
                {
                    logger.warn( "could not close ssl trust store input stream", e );
                }
            }
        }
    }

    /**
     * Uses the same decode-and-load steps and the same IOException fallback as
     * getCoreSSLTrustStore, but an empty or null argument returns null instead of reading any
     * default store.
     */
    public static KeyStore getCoreSSLKeyStore( String coreSslKeystore, String coreSslKeyStorePassword  ) throws Exception
    {
        InputStream trustStoreIn = null;
        try
        {
            KeyStore sslTrustStore = null;
            if ( coreSslKeystore != null && coreSslKeystore.length() > 0 )
            {
                try
                {
                    trustStoreIn = new ByteArrayInputStream( Base64.decodeBase64( coreSslKeystore ) );

                    sslTrustStore = KeyStore.getInstance( "pkcs12" );
                    if ( coreSslKeyStorePassword != null && coreSslKeyStorePassword.length() > 0 )
                    {
                        sslTrustStore.load(trustStoreIn, coreSslKeyStorePassword.toCharArray() );
                    }
                    else
                    {
                        sslTrustStore.load(trustStoreIn, null );
                    }
                    trustStoreIn.close();
                }
                catch ( IOException e )
                {
                    trustStoreIn = new ByteArrayInputStream( Base64.decodeBase64( coreSslKeystore ) );
                    sslTrustStore = KeyStore.getInstance( "" );
                    if ( coreSslKeyStorePassword != null && coreSslKeyStorePassword.length() > 0 )
                    {
                        sslTrustStore.load(trustStoreIn, coreSslKeyStorePassword.toCharArray() );
                    }
                    else
                    {
                        sslTrustStore.load(trustStoreIn, null );
                    }
                    trustStoreIn.close();
                }
            }
            // Callers must check for null, which is returned whenever the Base64 argument is
            // empty.
            return sslTrustStore;
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            if ( trustStoreIn != null)
            {
                try
                {
                    trustStoreIn.close();
                }
                catch ( Exception e )
                {
                    logger.warn( "could not close ssl trust store input stream", e );
                }
            }
        }
    }

    /**
     * Walks interfaces in the order the platform reports them and returns as soon as a
     * non-loopback interface with a hardware address leaves text in the builder; errors are
     * logged, never thrown, and the text built so far is returned.
     */
    public static String getMacAddress()
    {
        logger.debug( "getMacAddress()" );
        StringBuilder result = new StringBuilder(12);
        try
        {
            for ( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                byte[] hardwareAddress = ni.getHardwareAddress();
                // Interfaces that report no hardware address return null and are skipped.
                if ( hardwareAddress != null )
                {
                    for ( int i = 0; i < hardwareAddress.length; i++ )
                    {
                        result.append( String.format( "", hardwareAddress[i] ) );
                    }

                    if ( result.length() > 0 && !ni.isLoopback() )
                    {
                        logger.debug( "retrieved mac address: \"" + result.toString() + "\"" );
                        return result.toString();
                    }
                }
            }
        }
        catch ( Exception e )
        {
            logger.error( "could not retrieve mac address", e );
        }

        return result.toString();
    }

    /**
     * returns the valid date for the about page, null on error
     * 
     * @param encryptedData
     * @param publicKeyBase64
     * @return
     */
    public static Date getAboutValidDate( String encryptedData, String publicKeyBase64 )
    {
        // Stays null unless every step succeeds: the key is Base64-decoded and deserialized, the
        // payload is Base64-decoded and decrypted with that key, and the result is loaded as
        // properties.
        Date validDate = null;

        try
        {
            ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( Base64
                    .decodeBase64( publicKeyBase64 ) ) );

            // If the serialized object is not a PublicKey, the cast throws ClassCastException,
            // which the catch turns into a null result.
            PublicKey publicKey = (PublicKey) ois.readObject();
            byte[] encryptedBytes = Base64.decodeBase64( encryptedData );
            Cipher cipher = Cipher.getInstance( new String( new byte[] {} ) );
            cipher.init( Cipher.DECRYPT_MODE, publicKey );
            // doFinal throws on a payload that does not decrypt under this key, and the method
            // then returns null.
            byte[] decryptedBytes = cipher.doFinal( encryptedBytes );

            Properties props = new Properties();
            // Properties.load reads the decrypted bytes as ISO 8859-1 key=value lines.
            props.load( new ByteArrayInputStream( decryptedBytes ) );

            String scheduled = (String) props.get( new String( new byte[] {} ) );

            // A missing property gives null here, and parse(null) throws NullPointerException, so
            // the method returns null; the day is read in the default time zone.
            validDate = new SimpleDateFormat( "yyyy-MM-dd" ).parse( scheduled );

            // valid until the end of the last day
            Calendar cal = Calendar.getInstance();
            cal.setTime( validDate );
            // A parsed day starts at 00:00:00.000 local time and becomes 23:59:59.000 of the same
            // day; milliseconds stay zero.
            cal.set( Calendar.HOUR_OF_DAY     , 23 );
            cal.set( Calendar.MINUTE          , 59 );
            cal.set( Calendar.SECOND          , 59 );
            validDate = cal.getTime();

        }
        catch ( Exception e )
        {
            logger.error( "could not get valid date for about page", e );
        }

        return validDate;
    }

    /**
     * returns the number for the about page, null on error
     * 
     * @param encryptedData
     * @param publicKeyBase64
     * @return
     */
    public static String getAboutNumber( String encryptedData, String publicKeyBase64 )
    {
        // Uses the same decode and decrypt steps as getAboutValidDate; the property is returned as
        // raw text, or null when it is absent or any step fails.
        String number = null;

        try
        {
            ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( Base64
                    .decodeBase64( publicKeyBase64 ) ) );

            PublicKey publicKey = (PublicKey) ois.readObject();
            byte[] encryptedBytes = Base64.decodeBase64( encryptedData );
            Cipher cipher = Cipher.getInstance( new String( new byte[] {} ) );
            cipher.init( Cipher.DECRYPT_MODE, publicKey );
            byte[] decryptedBytes = cipher.doFinal( encryptedBytes );

            Properties props = new Properties();
            props.load( new ByteArrayInputStream( decryptedBytes ) );

            number = (String) props.get( new String( new byte[] {} ) );

        }
        catch ( Exception e )
        {
            logger.error( "could not get valid date for about page", e );
        }

        return number;
    }

}
