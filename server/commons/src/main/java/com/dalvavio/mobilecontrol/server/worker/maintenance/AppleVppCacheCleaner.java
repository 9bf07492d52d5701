/*
 * Finds cached VPP licenses that are assigned to devices that no longer exist, asks the Apple VPP
 * service to disassociate them, and then deletes unused licenses from the cache. Each customer's
 * encrypted sToken is decrypted and keyed by the Base64 SHA-256 hash of the plaintext, so
 * customers sharing one sToken collapse into one map entry. Corrupt licenses are grouped by
 * plaintext sToken, adamId and pricing parameter, and each group becomes one manageLicenses call.
 * The licenses the service confirms are collected and passed to the DAO along with the set of
 * known hashes.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicense;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleVppCacheCleaner {
	
	private static final Logger LOGGER = Logger.getLogger(AppleVppCacheCleaner.class);

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private HttpConnectionFactory httpConnectionFactory;

	@Inject
	private VppLicenseDAO vppLicenseDAO;
	
	/**
	 * Grouping key for corrupt licenses. equals and hashCode cover all three fields and accept
	 * nulls, so licenses that share sToken, adamid and pricingParam land in the same group.
	 */
	private static class VppLicenseMapResultDTO {
		String stoken;
		String adamid;
		String pricingParam;
		
		/**
		 * The key argument holds the plaintext sToken looked up from the hash, not the hash
		 * itself; it is null when a license's hash has no entry in the map.
		 */
		public VppLicenseMapResultDTO(String key, String adamid, String pricingParam) {
			this.stoken = key;
			this.adamid = adamid;
			this.pricingParam = pricingParam;
		}

		@Override
		public int hashCode() {
			// The usual 31-multiplier combination; with all three fields null the result is
			// 31*(31*(31*1+0)+0)+0 = 29791.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((adamid == null) ? 0 : adamid.hashCode());
			result = prime * result + ((pricingParam == null) ? 0 : pricingParam.hashCode());
			result = prime * result + ((stoken == null) ? 0 : stoken.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VppLicenseMapResultDTO other = (VppLicenseMapResultDTO) obj;
			if (adamid == null) {
				if (other.adamid != null)
					return false;
			} else if (!adamid.equals(other.adamid))
				return false;
			if (pricingParam == null) {
				if (other.pricingParam != null)
					return false;
			} else if (!pricingParam.equals(other.pricingParam))
				return false;
			if (stoken == null) {
				if (other.stoken != null)
					return false;
			} else if (!stoken.equals(other.stoken))
				return false;
			return true;
		}
		
	}

	/**
	 * Deletes unused licenses.
	 * Checks if there are licenses associated to non-existent devices and unassigns them.
	 * 
	 * @throws DecryptionException 
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void cleanUpAppleVppCache() throws DecryptionException {
		
		LOGGER.info("Cleaning Apple VPP Cache");
		
		// select all sTokenHashes from customer properties
		List<Object[]> customerIdAndtockenHashes = em.createNamedQuery("CustomerProperty.select_all_apple_vpp_stokenhashes", Object[].class).getResultList();
		
		// Map to associate sTokens with its Hashs
		Map<String, String> stokens = new HashMap<>();

		// A DecryptionException on any row propagates out of this method, so the cleanup stops
		// before any license is unassigned or deleted.
		for (Object[] customerIdAndtockenHash : customerIdAndtockenHashes) {
			loadStokenAndHash(customerIdAndtockenHash, stokens);
		}

		// get all corrupt licenses (licenses associated with non existant devices)
		LOGGER.debug(stokens.size() + " s-token found");
		List<VppLicense> corruptLicenses = em.createNamedQuery("Device.selectAllDeviceAssignedWithoutDevice", VppLicense.class).getResultList();
		
		// Remains null if unmanageDeviceAssignedLicenses throws, and that null is what is then
		// handed to deleteUnusedLicenses.
		List<VppLicense> licensesToRemove = null;
		try {
			licensesToRemove = unmanageDeviceAssignedLicenses(corruptLicenses, stokens);
		} catch (Exception e) {
			LOGGER.error("Failed unassigning vpp licenses of non existent devices", e);
		}
		
		// Passes the sToken hashes, not the plaintext sTokens, together with the licenses that the
		// service confirmed as disassociated.
		int deleted = vppLicenseDAO.deleteUnusedLicenses(stokens.keySet(), licensesToRemove);
		LOGGER.info("deleted " + deleted + " unused VPP licenses");
		
	}

	/**
	 * Unassigns these corrupted device assigned licenses (manage licence).
	 * 
	 * @param corruptLicenses to unassign
	 * @param stokens stoken to request devices
	 * @return List of unassigned License
	 * @throws AppleVPPWebserviceInterfaceException
	 * @throws AppleVPPHeavyLoadException 
	 */
	List<VppLicense> unmanageDeviceAssignedLicenses(List<VppLicense> corruptLicenses, Map<String, String> stokens)
			throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
		// Only licenses whose serial number the service reported with an accepted code are added
		// here; all others stay out.
		List<VppLicense> licensesToRemove = new ArrayList<>();
		
		// initialize AppleVppWebserviceInterface
		AppleVppWebserviceInterface appleVppInterface = new AppleVppWebserviceInterface(httpConnectionFactory,
				mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl());
		
		// because manageLicence allows to remove a list of serial number associated to the same Adamid
		// we have to map the licenses by its adamid, pricing and stoken
		Map<VppLicenseMapResultDTO, List<VppLicense>> mappingResult = corruptLicenses.stream()
				.collect(Collectors.groupingBy(
						l -> { return new VppLicenseMapResultDTO(stokens.get(l.getId().getsTokenHash()), l.getAdamId(), l.getPricingParam());}
				));
		
		// Each group gets its own service call. An AppleVPPException is caught per group, so the
		// remaining groups are still processed; any other exception leaves this method.
		for(Map.Entry<VppLicenseMapResultDTO, List<VppLicense>> entry : mappingResult.entrySet()) {
			
			try {
				VppLicenseMapResultDTO mapResult = entry.getKey();
				List<VppLicense> licenses = entry.getValue();
				
				// Several cached licenses in a group can share one serial number, so it is sent
				// only once; addLicenseBySerialNumber later marks every license that carries it.
				List<String> serialNumbers = licenses.stream()
					.map(l -> { return l.getSerialNumber(); })
					.distinct() // serial numbers have to be distinct
					.collect(Collectors.toList());
				
				// AssociationType.NONE combined with DisassociationType.SERIAL_NUMBER only removes
				// associations, for all serial numbers of this sToken, adamid and pricing group at
				// once.
				List<ManageLicenseResult> result = appleVppInterface.manageLicenses(mapResult.stoken, mapResult.adamid, mapResult.pricingParam, AssociationType.NONE, DisassociationType.SERIAL_NUMBER, null, serialNumbers);
				
				// check results
				for(ManageLicenseResult maResult : result) {
					// Error code 0 and the two listed codes count as done; any other code is
					// logged, and those licenses are not removed.
					if(maResult.getErrorCode() == 0 || maResult.getErrorCode() == 9619 || maResult.getErrorCode() == 9602) {
						addLicenseBySerialNumber(maResult.getSerialNumber(), licenses, licensesToRemove);
					} else {
						LOGGER.error("Failed unassigning vpp licenses of non existent device. Errorcode: " + maResult.getErrorCode() + " ErrorMessage: " + maResult.getErrorMessage());
					}
				}
			} catch (AppleVPPException e) {
				// don't throw here due to fault tolerance
				LOGGER.error("Failed unassigning vpp licenses of non existent device. Errorcode: " + e.getErrorCode(), e);
			}


		}
		// May be empty, but is never null when this method returns normally.
		return licensesToRemove;
	}

	/**
	 * Adds all corrupted licenses with the given serialnumber to the list of licenses to remove.
	 * @param serialNumber
	 * @param corruptedLicenses initial list
	 * @param licensesToRemove to add on
	 */
	void addLicenseBySerialNumber(String serialNumber, List<VppLicense> corruptedLicenses, List<VppLicense> licensesToRemove) {
		// Scans only the licenses of the current group. A result with a null serial number adds
		// nothing; a serial "X" shared by two licenses adds both of them.
		for(VppLicense license: corruptedLicenses) {
			if (serialNumber != null && serialNumber.equals(license.getSerialNumber())) {
				licensesToRemove.add(license);
			}
		}
	}

	/**
	 * Decrypt the stoken with the stored aes-key and calculate its hash value.
	 * @param customerIdAndtockenHash
	 * @param stokenByHash
	 * @throws DecryptionException
	 */
	private void loadStokenAndHash(Object[] customerIdAndtockenHash, Map<String, String> stokenByHash) throws DecryptionException {
		// Kept outside the try so the finally block can zero the key bytes even when key
		// generation or decryption fails.
		byte[] aesKey = null;
		String sToken = "";
		try {
			// Element 0 of the query row is the customer id, which is used to derive that
			// customer's AES key; element 1 is the encrypted sToken.
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey((Long) customerIdAndtockenHash[0]);

			sToken = (String) customerIdAndtockenHash[1];
			sToken = new String(AES.decodeAndDecrypt(sToken, aesKey), StandardCharsets.UTF_8);
			
			// The Base64 of the SHA-256 digest is the hash form the cached licenses store, so
			// stokens.get(l.getId().getsTokenHash()) can find the plaintext sToken again.
			stokenByHash.put(Base64.encodeBase64String(DigestUtils.sha256(sToken)), sToken);
		} finally {
			// Drops the local reference to the plaintext sToken; the map entry added above still
			// holds it.
			sToken = "";
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;
			}
		}
	}

}
