/*
 * Refreshes the local cache of Apple VPP licenses and users for every customer that has an sToken
 * stored. buildAppleVppCache decrypts all stored sTokens into a set. For each distinct sToken it
 * takes the Base64 SHA-256 hash, which serves as the database key. It then loads the stored
 * since-modified tokens for the licenses and users requests and hands them to the web-service
 * interface. Finally it fetches licenses and then users, merging each result and persisting the
 * token the interface returns. The instance fields carry state between these steps within one run,
 * so refreshSinceModifiedTokens must run before refreshLicenses and refreshUsers.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestPK;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenRequest;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppUserDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleVppCacheBuilder {

  private static final Logger LOGGER = Logger
      .getLogger(AppleVppCacheBuilder.class);

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  @Inject
  private HttpConnectionFactory httpConnectionFactory;

  @Inject
  private SinceModifiedTokenForRequestDAO mtokenGateway;

  @Inject
  private VppLicenseDAO licenseGateway;

  @Inject
  private VppUserDAO vppUserGateway;

  /**
   * Since-modified token for the licenses request of the sToken being processed; it is set by
   * refreshSinceModifiedTokens and replaced by refreshLicenses.
   */
  private SinceModifiedTokenForRequest mTokenForLicenses;

  private SinceModifiedTokenForRequest mTokenForUsers;

  /**
   * Created only when at least one sToken was found. refreshLicenses and refreshUsers dereference
   * it without a check.
   */
  private AppleVppWebserviceInterface appleVppInterface;

  @PersistenceContext
  private EntityManager em;

  public void buildAppleVppCache() throws NoSuchAlgorithmException, UnsupportedEncodingException, DecryptionException, AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
    LOGGER.info("Building Apple VPP cache");

    /* reset class variables */
    appleVppInterface = null;
    // Clears state left from an earlier call, including one that ended with an exception before
    // the final reset.
    mTokenForUsers = null;
    mTokenForLicenses = null;

    List<Object[]> tockenHashes = em.createNamedQuery(
        "CustomerProperty.select_all_apple_vpp_stokenhashes", Object[].class)
        .getResultList();

    // A set, so an sToken shared by several customers is synced only once.
    Set<String> stokens = new HashSet<>();
    for (Object[] tockenHash : tockenHashes) {
      loadStokenAndHash(tockenHash, stokens);
    }

    // With no sTokens, no web-service interface is built and nothing is fetched.
    if (!stokens.isEmpty()) {
      appleVppInterface = new AppleVppWebserviceInterface(
          httpConnectionFactory,
          mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl());

      for(String sToken : stokens) {
        // The hash is computed the same way as in AppleVppCacheCleaner, so cached rows for one
        // sToken share one key.
        String sTokenHash = Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(StringUtils.getBytesUtf8(sToken)));

        // 1. refresh since modified token for both requests
        // 2. get and merge licenses
        // 3. get and merge users

        try {
          // Stored tokens must be set on the interface before fetching. An exception in any of
          // these three steps is logged and the loop moves on to the next sToken, so one failing
          // key does not stop the others.
          refreshSinceModifiedTokens(sTokenHash);

          refreshLicenses(sToken, sTokenHash); // Get and merge licenses

          refreshUsers(sToken, sTokenHash); // Get and merge users
        } catch(Exception e) {
          // Catch exception. We do not want to prevent the sync of licenses for other keys
          LOGGER.error(e.getMessage());
        }
      }
    }

    // clean up class variables again
    appleVppInterface = null;
    // Drops the decrypted-token state and the interface once all sTokens are processed.
    mTokenForUsers = null;
    mTokenForLicenses = null;

    LOGGER.info("Finished building Apple VPP cache");
  }

  /**
   * Merges the fetched users under the sToken hash. It then persists the since-modified token the
   * interface now holds, so the next run can use it.
   */
  protected void refreshUsers(String sToken, String sTokenHash)
      throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
    vppUserGateway.merge(appleVppInterface.getVppUsers(sToken), sTokenHash);
    mTokenForUsers = appleVppInterface.getmTokenForUsers();
    this.mtokenGateway.merge(mTokenForUsers);
  }

  protected void refreshLicenses(String sToken, String sTokenHash)
      throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
    // Same pattern as refreshUsers for licenses: merge under the hash, then persist the
    // interface's updated licenses token.
    licenseGateway.merge(appleVppInterface.getLicenses(sToken, null, true), sTokenHash);
    mTokenForLicenses   = appleVppInterface.getmTokenForLicenses();
    this.mtokenGateway.merge(mTokenForLicenses);
  }

  /**
   * Looks up one stored token per request type, keyed by request type and sToken hash. If none is
   * stored, a new entity carrying only that key is used, which is the state for a first sync.
   */
  private void refreshSinceModifiedTokens(String sTokenHash) {
    SinceModifiedTokenForRequestPK key = new SinceModifiedTokenForRequestPK();
    key.setSinceModifiedTokenRequest(SinceModifiedTokenRequest.LICENSES);
    key.setsTokenHash(sTokenHash);

    SinceModifiedTokenForRequest token = this.mtokenGateway.find(key);

    if(token!=null) {
      mTokenForLicenses = token;
    } else {
      mTokenForLicenses = new SinceModifiedTokenForRequest();
      mTokenForLicenses.setId(key);
    }

    key = new SinceModifiedTokenForRequestPK();
    key.setSinceModifiedTokenRequest(SinceModifiedTokenRequest.USERS);
    key.setsTokenHash(sTokenHash);

    token = this.mtokenGateway.find(key);

    if(token!=null) {
      mTokenForUsers = token;
    } else {
      mTokenForUsers = new SinceModifiedTokenForRequest();
      mTokenForUsers.setId(key);
    }

    appleVppInterface.setmTokenForLicenses(mTokenForLicenses);
    appleVppInterface.setmTokenForUsers(mTokenForUsers);
  }

  /**
   * Column 0 is cast to Long as the customer id for key generation, and column 1 is the encrypted
   * sToken. Null or empty values are skipped. A decryption failure is thrown out of the loop in
   * buildAppleVppCache and ends the whole build.
   */
  private void loadStokenAndHash(Object[] tockenHash, Set<String> stokens) throws UnsupportedEncodingException, DecryptionException, NoSuchAlgorithmException {
    byte[] aesKey = null;
    String sToken = "";

    try {
      // The key is generated before the empty check, so the finally block zeroes it on every path
      // once it exists.
      aesKey = mdmSystemConfiguration.generateCustomerSpecificKey((Long)tockenHash[0]);

      sToken = (String) tockenHash[1];

      if(sToken == null || sToken.isEmpty()) {
        sToken = "";
        return;
      }

      stokens.add(new String(AES.decodeAndDecrypt(sToken, aesKey), StandardCharsets.UTF_8));
    } finally {
      // Overwrites the key bytes so the customer key does not stay in this array after use.
      sToken = "";
      if (aesKey != null) {
        Arrays.fill(aesKey, (byte) 0);
        aesKey = null;
      }
    }
  }

}
