/*
 * Removes Apple VPP cache rows (since-modified tokens, users and licenses) whose sToken hash no
 * longer matches any customer's configured sToken, after first trying to release at Apple the
 * device-assigned licenses that have no device. cleanUpAppleVppCache decrypts every customer's
 * stored sToken, hashes it, and collects both the hashes and a hash-to-sToken map. The map lets
 * the release step call the web service with the plain sToken, since cached licenses are filed
 * under the hash only. The three executeDelete methods then bulk-delete every row whose key hash
 * is outside the collected set, followed by a named bulk delete of unused licenses. The public
 * method runs in its own new transaction, overriding the class-level NOT_SUPPORTED, and the
 * helpers it calls directly share that transaction.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequestPK_;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequest_;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicensePK_;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense_;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUserPK_;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUser_;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * EJB to clean the Apple VPP cache of none needed customer data (licenses + users)
 *
 */
// not using CDI, because EJBs only
// but inject for resources
@Stateless
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors( { DebugMethodCallInterceptor.class} )
public class AppleVppCacheCleaner implements Serializable
{

    private static final long serialVersionUID = 7900507486359758502L;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;
    
    // Only used to build the web service interface in unmanageDeviceAssignedLicenses.
    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Clean up the Apple VPP cache, which contains all customers with configured users and licenses.
     * It only leaves entries of the currently configured sTokens.
     *
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws DecryptionException
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void cleanUpAppleVppCache()
        throws NoSuchAlgorithmException, UnsupportedEncodingException, DecryptionException
    {
        logger.info( "Cleaning Apple VPP Cache" );

        // Every customer is scanned, and a decryption or digest failure in loadStokenAndHash
        // propagates out of this method, so the release step and all deletes are skipped for the
        // whole run.
        final List<Customer> customerList =
            em.createNamedQuery( "Customer.selectAllCustomers", Customer.class ).getResultList();

        // Both collections are keyed by hash, so customers sharing the same sToken yield one
        // entry; the set decides which cache rows survive, and the map supplies the plain sToken
        // for web service calls.
        Set<String> stokenHashes = new HashSet<>();
        Map<String, String> stokens = new HashMap<>();
        for ( final Customer lazyCustomer : customerList )
        {
            final Customer customer = em.find( Customer.class, lazyCustomer.getCustomerId() );

            loadStokenAndHash( customer, stokenHashes, stokens );
        }

        logger.debug( stokenHashes.size() + " s-token found" );
        
        // find all device assigned licenses without existing device and unassign them at Apple
        final List<VppLicense> corruptLicenses = em.createNamedQuery( "Device.selectAllDeviceAssignedWithoutDevice", VppLicense.class ).getResultList();
        // A web service interface or heavy-load failure while releasing licenses is only logged
        // here, so the deletes below still run; an AppleVPPException for a single license is
        // already handled inside the loop.
        try
        {
            unmanageDeviceAssignedLicenses(corruptLicenses, stokens);
        }
        catch ( Exception e )
        {
            // log & continue
            logger.error( "Failed unassigning vpp licenses of non existent devices", e );
        }
        
        // delete deactivated MTokens
        executeDeleteMtokenQuery(stokenHashes);

        // delete users
        executeDeleteVppUser(stokenHashes);

        // delete licenses
        executeDeleteVppLicense(stokenHashes);

        // delete all licenses for devices, that were not present in the database anymore
        final int deleted = em.createNamedQuery( "Device.deleteAllUnusedLicenses" ).executeUpdate();
        logger.info( "deleted " + deleted + " unused VPP licenses" );

    }

    /**
     * Unassigns the given licenses at Apple and removes them from the cache.
     * @param corruptLicenses
     * @param stokens
     * @throws AppleVPPWebserviceInterfaceException 
     * @throws AppleVPPHeavyLoadException 
     */
    private void unmanageDeviceAssignedLicenses( final List<VppLicense> corruptLicenses,
            Map<String, String> stokens ) throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException
    {
        // One interface is built per call from the configured service URL and is shared by all
        // licenses in the loop.
        final AppleVppWebserviceInterface appleVppInterface = new AppleVppWebserviceInterface( httpConnectionFactory, 
            mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl() );
        
        for ( final VppLicense lic : corruptLicenses )
        {
            try
            {
                // The license's sToken hash selects the plain sToken from the map built in
                // cleanUpAppleVppCache; the call requests no association and a disassociation by
                // serial number, passing this license's serial number as a one-element list.
                final List<ManageLicenseResult> result = appleVppInterface.manageLicenses( stokens.get(lic.getId().getsTokenHash()), lic.getAdamId(), lic.getPricingParam(), AssociationType.NONE, DisassociationType.SERIAL_NUMBER, null, Arrays.asList(new String[]{lic.getSerialNumber()}) );
                // Only a result with error code 0, 9619 or 9602 leads to removing the cached
                // license; any other code is logged and the license stays in the cache.
                for ( final ManageLicenseResult maResult : result ) 
                {
                    // these error codes count as successful disassociation
                    if ( maResult.getErrorCode() == 0 || maResult.getErrorCode() == 9619 || maResult.getErrorCode() == 9602 )
                    {
                        // device was removed successfully
                        try
                        {
                            // remove marks the managed entity for deletion in the transaction of
                            // cleanUpAppleVppCache; an exception thrown by remove itself is logged
                            // without stopping the remaining licenses.
                            em.remove( lic );
                        }
                        catch ( Exception e )
                        {
                            logger.error( "could not remove license from apple vpp cache", e );
                        }
                    }
                    else
                    {
                        logger.error( "Failed unassigning vpp licenses of non existent device. Errorcode: " + maResult.getErrorCode() + " ErrorMessage: " + maResult.getErrorMessage() );
                    }
                }
            }
            catch ( AppleVPPException e )
            {
                // An AppleVPPException for one license is logged with its error code and the loop
                // moves on to the next license.
                logger.error( "Failed unassigning vpp licenses of non existent device. Errorcode: " + e.getErrorCode(), e );
            }
            
        }
        
    }

    /**
     * delete since modified tokens cache
     * @param stokenHashes collection of hashes from sToken
     */
    protected void executeDeleteMtokenQuery(Set<String> stokenHashes)
    {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaDelete<SinceModifiedTokenForRequest> delete = cb.createCriteriaDelete(SinceModifiedTokenForRequest.class);
        final Root<SinceModifiedTokenForRequest> root = delete.from(SinceModifiedTokenForRequest.class);
        
        // One notEqual predicate is built per kept hash; where with several predicates combines
        // them with AND, so with hashes A and B a row is deleted only if its hash differs from
        // both.
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes)
        {
            subPredicates.add(cb.notEqual((Expression) root.get(SinceModifiedTokenForRequest_.id).get(SinceModifiedTokenForRequestPK_.sTokenHash), s));
        }
        // With an empty set no where clause is set, so the delete matches every row of the table;
        // this happens when no customer has a non-empty sToken.
        if (!subPredicates.isEmpty())
        {
            delete.where( subPredicates.toArray( new Predicate[0] ) );
        }
        
        // The bulk delete runs as one statement in the caller's transaction and does not update
        // entities already loaded in the persistence context.
        em.createQuery(delete).executeUpdate();

    }
    
    /**
     * delete users cache
     * @param stokenHashes collection of hashes from sToken
     */
    protected void executeDeleteVppUser(Set<String> stokenHashes)
    {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaDelete<VppUser> delete = cb.createCriteriaDelete( VppUser.class );
        final Root<VppUser> root = delete.from( VppUser.class );
        
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes)
        {
            // Same keep rule as executeDeleteMtokenQuery, applied to the hash inside each
            // VppUser's embedded id; an empty set again removes all users.
            subPredicates.add(cb.notEqual((Expression) root.get(VppUser_.id).get(VppUserPK_.sTokenHash), s));
        }
        if (!subPredicates.isEmpty())
        {
            delete.where( subPredicates.toArray( new Predicate[0] ) );
        }
        
        em.createQuery(delete).executeUpdate();
    }
    

    /**
     * delete licenses cache
     * @param stokenHashes collection of hashes from sToken
     */
    protected void executeDeleteVppLicense(Set<String> stokenHashes)
    {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaDelete<VppLicense> delete = cb.createCriteriaDelete(VppLicense.class);
        final Root<VppLicense> root = delete.from( VppLicense.class );
        
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes)
        {
            // Same keep rule applied to the hash inside each VppLicense's embedded id; an empty
            // set removes all cached licenses.
            subPredicates.add(cb.notEqual((Expression) root.get(VppLicense_.id).get(VppLicensePK_.sTokenHash), s));
        }
        if (!subPredicates.isEmpty())
        {
            delete.where( subPredicates.toArray( new Predicate[0] ) );
        }
        
        em.createQuery(delete).executeUpdate();
    }

    /**
     * Load and add stoken to list.
     * @param customer
     * @param stokenHashes List to return the s token hashes
     * @param stokenByHash map stoken by hash
     * @throws UnsupportedEncodingException
     * @throws DecryptionException
     * @throws NoSuchAlgorithmException if SHA 256 is not supported
     */
    private void loadStokenAndHash( final Customer customer, Set<String> stokenHashes, Map<String, String> stokenByHash )
        throws UnsupportedEncodingException, DecryptionException, NoSuchAlgorithmException
    {
        byte[] aesKey = null;
        String sToken = "";
        try
        {
            // The key is derived per customer, so each stored sToken is decrypted only with its
            // own customer's key together with the shared configured init vector.
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
            sToken = customer
                .getPropertyValue( "apple.vpp.stoken" );

            // A missing or empty property leaves both collections unchanged for this customer.
            if ( sToken != null && !sToken.isEmpty() )
            {
                sToken = new String( AES.decodeAndDecrypt( sToken, aesKey,
                    mdmSystemConfiguration.getAesInitVector() ),
                    "UTF-8" );
                
                // The hash is the Base64 text of the SHA-256 digest of the UTF-8 sToken bytes; the
                // 32-byte digest becomes 44 Base64 characters, the same form AppleVppCacheBuilder
                // computes before writing cache rows, so the delete comparisons match.
                final String stokenHash = Base64.encodeBase64String( MessageDigest
                    .getInstance( "SHA-256" )
                    .digest( StringUtils.getBytesUtf8( sToken ) ) );
                stokenHashes.add( stokenHash );
                // A duplicate hash only overwrites the map entry with the identical sToken.
                stokenByHash.put( stokenHash, sToken );
            }
        }
        finally
        {
            sToken = "";
            // The key bytes are overwritten with zeros in finally, so they are cleared whether
            // decryption succeeds or throws.
            if ( aesKey != null )
            {
                Arrays.fill( aesKey, (byte) 0 );
                aesKey = null;
            }
        }
    }

}
