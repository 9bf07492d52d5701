package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestPK;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenRequest;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppUserDAO;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean running outside a transaction. The interface and both since-modified tokens are
 * fields that live for one buildAppleVppCache run. They are cleared at its start and end, so a
 * pooled instance never starts a run with the previous call's values.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleVppCacheBuilder {

	private static final Logger LOGGER = Logger.getLogger(AppleVppCacheBuilder.class);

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

	private SinceModifiedTokenForRequest mTokenForLicenses;
	private SinceModifiedTokenForRequest mTokenForUsers;

	private AppleVppWebserviceInterface appleVppInterface;

	@PersistenceContext
	private EntityManager em;

	/**
	 * For every unique VPP-Token-Hash, get the assigned sTokens from the customer properties and build the Apple-VPP Cache 
	 * @throws DecryptionException 
	 * @throws AppleVPPHeavyLoadException 
	 * @throws AppleVPPWebserviceInterfaceException 
	 */
	public void buildAppleVppCache() throws DecryptionException, AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
		
		LOGGER.info("Building Apple VPP cache");

		appleVppInterface = null;
		
		mTokenForUsers = null;
		mTokenForLicenses = null;

		// select all sTokenHashes from customer properties
		List<Object[]> customerIdAndtockenHashes = em.createNamedQuery("CustomerProperty.select_all_apple_vpp_stokenhashes", Object[].class).getResultList();
		// Keyed by customer id, so two customers sharing one sToken give two entries. They are
		// skipped by hash below, not here.
		Map<Long, String> stokens = new HashMap<>();
		// A hash is added only after a fully successful refresh. If one customer's attempt fails,
		// the same sToken is tried again for the next customer that uses it.
		Set<String> doneStokenHashes = new HashSet<>();

		// This loop is outside the per-token try, so a DecryptionException for any one customer
		// ends the whole build before any token is refreshed.
		for (Object[] customerIdAndtockenHash : customerIdAndtockenHashes) {
			loadStokenAndHash(customerIdAndtockenHash, stokens);
		}

		if (!stokens.isEmpty()) {

			// Only created when at least one customer has a decrypted sToken.
			appleVppInterface = new AppleVppWebserviceInterface(httpConnectionFactory, mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl());

			for (Map.Entry<Long, String> sToken : stokens.entrySet()) {
				
				// The Base64 form of the SHA-256 digest is always 44 characters. It must match the
				// sTokenHash the cache rows are stored under.
				String sTokenHash = Base64.encodeBase64String(DigestUtils.sha256(sToken.getValue()));

				// if the same sToken is used for multiple customers then don't process the sToken more than once
				if (doneStokenHashes.contains(sTokenHash)) {
					LOGGER.info("Skip for customerId=" + sToken.getKey() + " because sTokenHash=" + sTokenHash + " is already processed for different customer that is using the same sToken");
				} else {
					try {
						// Must run first: it puts the stored since-modified tokens on the
						// interface that getLicenses and getVppUsers then use.
						refreshSinceModifiedTokens(sTokenHash);
						refreshLicenses(sToken.getValue(), sTokenHash);
						refreshUsers(sToken.getValue(), sTokenHash);
						
						// the sToken is processed successfully
						doneStokenHashes.add(sTokenHash);
					} catch (Exception e) {
						// catch exceptions, because if one token isn't processable, we can't stop here 
						// => the remaining tokens must be processed here anyway
						LOGGER.error("Failed building cache for sTokenHash=" + sTokenHash + " for customerId=" + sToken.getKey() + ". " + e.getMessage());
						// Only the message is logged at error level; the full stack trace only
						// appears at trace level.
						LOGGER.trace("Stacktrace of caught error", e);
					}
				}
			}

		}

		// reset
		appleVppInterface = null;
		mTokenForUsers = null;
		mTokenForLicenses = null;

		LOGGER.info("Finished building Apple VPP cache");

	}

	/**
	 * Read all vpp users for a stoken and store in into db
	 * @param sToken
	 * @param sTokenHash
	 * @throws AppleVPPWebserviceInterfaceException
	 * @throws AppleVPPException
	 * @throws AppleVPPHeavyLoadException 
	 */
	protected void refreshUsers(String sToken, String sTokenHash) throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
		// The data is merged before the new since-modified token is stored. If the merge throws,
		// the stored token is not advanced, and the next run asks again from the old token.
		vppUserGateway.merge(appleVppInterface.getVppUsers(sToken), sTokenHash);
		// use returned token when calling next time
		mTokenForUsers = appleVppInterface.getmTokenForUsers();
		mtokenGateway.merge(mTokenForUsers);
	}

	/**
	 * Read all vpp licenses for a stoken and store in into db
	 * @param sToken
	 * @param sTokenHash
	 * @throws AppleVPPWebserviceInterfaceException
	 * @throws AppleVPPException
	 * @throws AppleVPPHeavyLoadException 
	 */
	protected void refreshLicenses(String sToken, String sTokenHash) throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
		licenseGateway.merge(appleVppInterface.getLicenses(sToken, null, true), sTokenHash);
		// use returned token when calling next time
		mTokenForLicenses = appleVppInterface.getmTokenForLicenses();
		mtokenGateway.merge(mTokenForLicenses);
	}

	/**
	 * Read since modified token for users and licenses
	 * @param sTokenHash
	 */
	private void refreshSinceModifiedTokens(String sTokenHash) {
		
		// Looked up by request type plus sTokenHash, so licenses and users each keep their own
		// token per sToken.
		SinceModifiedTokenForRequestPK key = new SinceModifiedTokenForRequestPK();
		key.setSinceModifiedTokenRequest(SinceModifiedTokenRequest.LICENSES);
		key.setsTokenHash(sTokenHash);
		SinceModifiedTokenForRequest token = mtokenGateway.find(key);

		if (token != null) {
			mTokenForLicenses = token;
		} else {
			// this is the first service call for this stoken
			mTokenForLicenses = new SinceModifiedTokenForRequest();
			// Only the id is set, which marks this as the first request for this sToken and type.
			mTokenForLicenses.setId(key);
		}

		key = new SinceModifiedTokenForRequestPK();
		key.setSinceModifiedTokenRequest(SinceModifiedTokenRequest.USERS);
		key.setsTokenHash(sTokenHash);
		token = mtokenGateway.find(key);

		if (token != null) {
			mTokenForUsers = token;
		} else {
			// this is the first service call for this stoken
			mTokenForUsers = new SinceModifiedTokenForRequest();
			mTokenForUsers.setId(key);
		}

		appleVppInterface.setmTokenForLicenses(mTokenForLicenses);
		appleVppInterface.setmTokenForUsers(mTokenForUsers);
	}

	/**
	 * Decrypt the stoken with the customer specific aes-key and store it by customer id.
	 * @param customerIdAndtockenHash
	 * @param stokens
	 * @throws DecryptionException
	 */
	private void loadStokenAndHash(Object[] customerIdAndtockenHash, Map<Long, String> stokens) throws DecryptionException {
		byte[] aesKey = null;
		String sToken = "";
		try {
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey((Long) customerIdAndtockenHash[0]);

			sToken = (String) customerIdAndtockenHash[1];
			// A null or empty stored value skips the customer, so it gets no map entry.
			if (StringUtils.isEmpty(sToken)) {
				sToken = "";
				return;
			}
			// UTF-8 text of the decrypted bytes. A repeated customer id replaces the earlier
			// entry.
			stokens.put((Long) customerIdAndtockenHash[0], new String(AES.decodeAndDecrypt(sToken, aesKey), StandardCharsets.UTF_8));
		} finally {
			sToken = "";
			// The key is zeroed in finally, so it is wiped even when decryption throws.
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;
			}
		}
	}

}
