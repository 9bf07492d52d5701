package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequestGateway;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequestPK;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenRequest;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicenseGateway;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUserGateway;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Base64;
import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

/**
 * EJB to rebuild Apple VPP cache (licenses + users of all customers)
 *
 */
// not using CDI, because EJBs only
// but @Inject for resources
@Stateless
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors( { DebugMethodCallInterceptor.class} )
@SuppressWarnings( "squid:S134" )
public class AppleVppCacheBuilder implements Serializable
{

    private static final long serialVersionUID = 8674483244721032926L;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private Logger logger;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    @EJB
    private SinceModifiedTokenForRequestGateway mtokenGateway;

    @EJB
    private VppLicenseGateway licenseGateway;

    @EJB
    private VppUserGateway vppUserGateway;

    // Per-call working state: refreshSinceModifiedTokens sets these for each sToken, and the
    // tokens the service returns after each fetch then replace them.
    private SinceModifiedTokenForRequest mTokenForLicenses;

    private SinceModifiedTokenForRequest mTokenForUsers;

    // Created only when at least one sToken exists. The protected refresh methods use it, so
    // buildAppleVppCache must set it before they run.
    private AppleVppWebserviceInterface appleVppInterface;

    @PersistenceContext
    private EntityManager em;

    /**
     * Builds the cache, which contains all customers with configured VPP user
     * and contains all license files of the customer
     *
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws DecryptionException
     * @throws AppleVPPWebserviceInterfaceException
     * @throws AppleVPPException
     * @throws AppleVPPHeavyLoadException
     */
    @TransactionTimeout( value = 2, unit = TimeUnit.HOURS )
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    // squid:S1193 - Exceptions should always be checked using instanceof.
    // in this scenario there is no need to check explicitly with instanceof, because it does not matter what kind of exception it is. An error message is logged
    @SuppressWarnings( "squid:S1193" )
    public void buildAppleVppCache()
        throws NoSuchAlgorithmException, UnsupportedEncodingException, DecryptionException,
        AppleVPPWebserviceInterfaceException,
        AppleVPPException, AppleVPPHeavyLoadException
    {
        // Everything below runs in one new transaction with a two-hour timeout, and the database
        // writes for all sTokens share it.
        logger.info( "Building Apple VPP cache" );

        final List<Customer> customerList =
            em.createNamedQuery( "Customer.selectAllCustomers", Customer.class ).getResultList();

        // A set, so customers sharing the same sToken are fetched from the Apple VPP service only
        // once.
        Set<String> stokens = new HashSet<>();
        // This loop has no catch, so a key or decryption error for any customer ends the whole
        // build here, before any service call.
        for ( final Customer lazyCustomer : customerList )
        {
            final Customer customer = em.find( Customer.class, lazyCustomer.getCustomerId() );

            loadAndAddStoken( customer, stokens );
        }

        if ( !stokens.isEmpty() )
        {

            appleVppInterface = new AppleVppWebserviceInterface( httpConnectionFactory,
                mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl() );
            for ( final String sToken : stokens )
            {
                // Cache rows are keyed by this hash, not by the raw token. A 32-byte SHA-256
                // digest becomes a 44-character Base64 string.
                final String sTokenHash = Base64.encodeBase64String( MessageDigest.getInstance( "SHA-256" )
                    .digest( StringUtils.getBytesUtf8( sToken ) ) );

                // Order matters: the stored since-modified tokens are put on the interface before
                // licenses and users are fetched. The catch keeps one failing sToken from stopping
                // the rest.
                try
                {
                    // load last modified mToken out of the database
                    refreshSinceModifiedTokens( sTokenHash );

                    // load licenses & refresh licenses in database
                    refreshLicenses( sToken, sTokenHash );

                    // load & refresh users in database
                    refreshUsers( sToken, sTokenHash );
                }
                catch ( Exception e )
                {
                    // the error is only logged and not distinguished, processing continues with the next sToken
                    logger.error( e.getMessage() );
                }

            }
        }
    }

    /**
     * loads users out of the Apple VPP service and updates them in the database
     * @param sToken
     * @param sTokenHash
     * @throws AppleVPPWebserviceInterfaceException
     * @throws AppleVPPException
     * @throws AppleVPPHeavyLoadException
     */
    protected void refreshUsers( final String sToken, String sTokenHash )
        throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException
    {
        // merge the users of the Apple VPP service into the database
        vppUserGateway.merge( appleVppInterface.getVppUsers( sToken ), sTokenHash );

        // retrieve the mToken of the last retrieved users
        mTokenForUsers = appleVppInterface.getmTokenForUsers();

        // save or update mToken in database
        mtokenGateway.merge( mTokenForUsers );

    }


    /**
     * loads licenses out of the Apple VPP service and updates them in the database.
     *
     * @param sToken
     * @param sTokenHash
     * @throws AppleVPPWebserviceInterfaceException
     * @throws AppleVPPException
     * @throws AppleVPPHeavyLoadException
     **/
    protected void refreshLicenses( final String sToken, String sTokenHash )
        throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException
    {
        // merge the licenses of the Apple VPP service into the database
        licenseGateway
            .merge( appleVppInterface.getLicenses( sToken, null, true ), sTokenHash );

        // retrieve the mToken of the last retrieved licenses
        mTokenForLicenses = appleVppInterface.getmTokenForLicenses();

        // save or update mToken in database
        mtokenGateway.merge( mTokenForLicenses );

    }

    /**
     * set both since modified tokens for users and licenses from underlying cache
     * @param sTokenHash {String} hash of the s token
     */
    private void refreshSinceModifiedTokens( String sTokenHash )
    {
        // Each token is keyed by request type plus sToken hash, so licenses and users of one
        // sToken are tracked separately.
        SinceModifiedTokenForRequestPK key;

        // try to load licenses sTokenForRequest
        key = new SinceModifiedTokenForRequestPK();
        key.setSinceModifiedTokenRequest( SinceModifiedTokenRequest.LICENSES );
        key.setsTokenHash( sTokenHash );

        SinceModifiedTokenForRequest token = mtokenGateway.find( key );

        // No row means this sToken has no stored token yet. The new token then carries only its
        // key.
        if ( token != null )
        {
            mTokenForLicenses = token;
        }
        else
        {
            // no token was found, so create it
            mTokenForLicenses = new SinceModifiedTokenForRequest();
            mTokenForLicenses.setId( key );
        }


        // try to load users sTokenForRequest
        key = new SinceModifiedTokenForRequestPK();
        key.setSinceModifiedTokenRequest( SinceModifiedTokenRequest.USERS );
        key.setsTokenHash( sTokenHash );

        token = mtokenGateway.find( key );

        if ( token != null )
        {
            mTokenForUsers = token;
        }
        else
        {
            // no token was found, so create it
            mTokenForUsers = new SinceModifiedTokenForRequest();
            mTokenForUsers.setId( key );
        }

        // Installed on the interface before refreshLicenses and refreshUsers run for this sToken.
        appleVppInterface.setmTokenForLicenses( mTokenForLicenses );
        appleVppInterface.setmTokenForUsers( mTokenForUsers );
    }

    /**
     * Load and add stoken to list.
     * @param customer
     * @param stokens List to return the s tokens
     * @throws UnsupportedEncodingException
     * @throws DecryptionException
     * @throws NoSuchAlgorithmException
     */
    private void loadAndAddStoken( final Customer customer, Set<String> stokens )
        throws UnsupportedEncodingException, DecryptionException, NoSuchAlgorithmException
    {
        // The key is derived per customer and wiped in the finally block, whether decryption
        // succeeds or throws.
        byte[] aesKey = null;
        String sToken = "";
        try
        {
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
            sToken = customer
                .getPropertyValue( "apple.vpp.stoken" );

            // Customers without a stored sToken (null or empty) add nothing.
            if ( sToken != null && !sToken.isEmpty() )
            {

                // The stored property is encrypted with the customer key; only the decrypted token
                // goes into the set.
                stokens.add( new String( AES.decodeAndDecrypt( sToken, aesKey,
                    mdmSystemConfiguration.getAesInitVector() ),
                    "UTF-8" ) );
            }
        }
        finally
        {
            // Clears only the local reference; the decrypted string already added to the set stays
            // there.
            sToken = "";
            if ( aesKey != null )
            {
                Arrays.fill( aesKey, (byte) 0 );
                aesKey = null;
            }
        }
    }



}
