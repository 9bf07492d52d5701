/*
 * Fetches an aetx document over HTTP or HTTPS from a configured URL, parses it with
 * ApplicationEnrollmentToken.readApplicationEnrollmentTokenFromAETX and caches the token for a
 * configured number of minutes. getToken drops a token whose expiry time has passed, then calls
 * fetchEnrollmentToken whenever no token is cached. invalidateToken only clears the token, which
 * forces a fetch on the next getToken call. Every fetch failure is logged and swallowed, so
 * callers receive null rather than an exception. The bean is a container-managed singleton with no
 * @Lock annotation, so the container's default write lock keeps getToken and invalidateToken from
 * running at the same time on the shared cache fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

/**
 * Retrieves an aetx file from a given url and returns an {@link ApplicationEnrollmentToken}.
 * 
 *
 */
@Singleton
@TransactionAttribute( value = TransactionAttributeType.NOT_SUPPORTED )
@Interceptors( DebugMethodCallInterceptor.class )
@ConcurrencyManagement(value = ConcurrencyManagementType.CONTAINER)
public class DalvavioEnrollmentTokenProvider implements Serializable
{

    private static final long serialVersionUID = -5965834732846889761L;

    @Inject
    private Logger logger;
    
    @Inject
    private MdmSystemConfiguration config;
   
    /** Connection timeout in ms. */
    private int connectTimeout = 30000;

    /** A cached enrollment token. */
    private ApplicationEnrollmentToken enrollmentToken;
    
    /** Until when we cache the enrollmentToken. */
    private Calendar expirationDate;
    
    /**
     * Gets the currently cached enrollment token or fetches a new one, if none is cached or its validity period is over.
     * 
     * @return A cached or fetched enrollment token. Can be null.
     */
    public ApplicationEnrollmentToken getToken()
    {
        
        // expirationDate stays null until the first successful fetch. It is not reset when the
        // token is dropped, so after expiry every call retries the fetch until one succeeds and
        // sets a new date.
        if( expirationDate != null && expirationDate.before( Calendar.getInstance() ) )
        {
            logger.debug( "cached enrollment token is outdated" );
            enrollmentToken = null;
        }
        
        // A failed fetch leaves the token null, so this method returns null and the next call
        // tries again.
        if( enrollmentToken == null )
        {
            fetchEnrollmentToken();
        }
        
        return enrollmentToken;
    }
    
    /**
     * Invalidates the cached enrollment token without checking if it is actually invalid. The next call to {@link #getToken()} will trigger a fetch of a new token.
     */
    public void invalidateToken()
    {
        logger.debug( "token invalidated" );
        
        // expirationDate is left unchanged. The null token alone is enough to make the next
        // getToken call fetch.
        enrollmentToken = null;
    }
    
    /**
     * Sets the connection timeout for the connection used to fetch the token in ms.
     * 
     * @param connectTimeout
     */
    private void setConnectTimeout( int connectTimeout )
    {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Fetch an enrollment token.
     */
    private void fetchEnrollmentToken()
    {
        logger.debug( "fetching enrollment token");

        HttpURLConnection c = null ;
        InputStream in = null;
        
        try
        {            
            // A null URL makes startsWith throw. That exception lands in the catch below, is
            // logged, and no token is cached.
            String tokenUrl = config.getCoreWinPhoneDalvavioEnrollmentTokenUrl();
            
            if( tokenUrl.startsWith( "https://" ) )
            {
                // The key manager built from the configured keystore supplies the client
                // certificate for the TLS handshake. The truststore below decides which server
                // certificates are accepted.
                KeyManagerFactory kmf  = KeyManagerFactory.getInstance( "SunX509" );
                
                kmf.init( config.getCoreSSLKeyStoreKeyStore() 
                        , config.getCoreSSLKeyStorePassword().toCharArray() );
                
                TrustManagerFactory tmf = TrustManagerFactory.getInstance( "SunX509" );
                
                tmf.init( config.getCoreSSLTrustStoreKeyStore() );
                
                SSLContext ssl = SSLContext.getInstance( "TLS" );
                
                ssl.init( kmf.getKeyManagers() , tmf.getTrustManagers() , new SecureRandom() );
                
                // The SSL socket factory must be set before getResponseCode opens the connection,
                // or the default JVM context would be used instead. Both branches route through
                // the configured proxy.
                c = ( HttpsURLConnection ) new URL( tokenUrl ).openConnection( config.getCoreHttpProxy() );
                
                ( ( HttpsURLConnection ) c).setSSLSocketFactory( ssl.getSocketFactory() );
            }
            else
            {
                c = ( HttpURLConnection ) new URL( tokenUrl ).openConnection( config.getCoreHttpProxy() );
            }
    
            // Only the connect timeout is set here, and it is 30000 ms unless changed.
            c.setConnectTimeout( connectTimeout );
            c.setRequestMethod( "GET" );
            c.setDoInput( true );
            c.setUseCaches( false );
            c.setDefaultUseCaches( false );
            // Redirects are not followed, so a 3xx answer falls into the non-200 branch and is
            // logged as an error.
            c.setInstanceFollowRedirects( false );
            c.setAllowUserInteraction( false );
            
            // This call performs the actual connect and GET request.
            int responseCode = c.getResponseCode();
            
            if( responseCode == HttpURLConnection.HTTP_OK )
            {
                in = c.getInputStream();
                
                // Parsing throws IOException if the enrollment token or enterpriseId is missing.
                // It is caught below, and the cache stays empty.
                ApplicationEnrollmentToken ret = ApplicationEnrollmentToken.readApplicationEnrollmentTokenFromAETX( in );
                
                in = null;
                
                logger.info( "fetched new enrollment token" );
                
                enrollmentToken = ret;
                
                // For example, with a cache timeout of 60 minutes and a fetch at 10:00, the token
                // expires at 11:00. The first getToken call after 11:00 then refetches.
                Calendar newExpirationDate = Calendar.getInstance();
                newExpirationDate.add( Calendar.MINUTE , config.getCoreWinPhoneDalvavioEnrollmentTokenCacheTimeout() );
                
                expirationDate = newExpirationDate;
            }
            else
            {
                // fetchEnrollmentToken only runs while no token is cached, so after a non-200
                // answer getToken returns null.
                logger.error( "Could not fetch enrollment token, received HTTP error \"" + responseCode + "\"" );
            }
            
        }
        catch( Exception ex )
        {
            logger.error( "could not fetch enrollment token" , ex );
        }
        finally
        {
            // in is null after a successful parse, so closeQuietly only closes a stream that was
            // left open when parsing threw.
            IOUtils.closeQuietly( in );
        }
    }
    
}
