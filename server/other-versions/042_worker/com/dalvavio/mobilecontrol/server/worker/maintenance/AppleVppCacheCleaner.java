/*
 * Removes cached Apple VPP licenses that are still assigned to devices that no longer exist, and
 * prunes unused licenses. cleanUpAppleVppCache decrypts every stored sToken into a map from its
 * Base64 SHA-256 hash to the sToken. It then loads the orphaned device-assigned licenses and
 * passes them to unmanageDeviceAssignedLicenses. That method groups them by sToken, adamId and
 * pricing parameter, asks the web service to disassociate each group by serial number, and returns
 * the licenses whose serials came back with an accepted result code. The returned list and the set
 * of known hashes then go to vppLicenseDAO.deleteUnusedLicenses.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicense;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.commons.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.commons.applevpp.json.entities.ManageLicenseResult;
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
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleVppCacheCleaner {

  private static final Logger LOGGER = Logger
      .getLogger(AppleVppCacheCleaner.class);

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  @PersistenceContext
  private EntityManager em;

  @Inject
  private HttpConnectionFactory httpConnectionFactory;

  @Inject
  private VppLicenseDAO vppLicenseDAO;

  /**
   * Grouping key for orphaned licenses. Every license in one group can be released with a single
   * manageLicenses call.
   */
  private static class VppLicenseMapResultDTO {
    String stoken;
    String adamid;
    String pricingParam;

    public VppLicenseMapResultDTO(String stoken, String adamid,
        String pricingParam) {
      this.stoken = stoken;
      this.adamid = adamid;
      this.pricingParam = pricingParam;
    }

    /**
     * Combines all three fields with the usual 31 multiplier, treating null as 0, so it stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((adamid == null) ? 0 : adamid.hashCode());
      result = prime * result + ((pricingParam == null) ? 0
          : pricingParam.hashCode());
      result = prime * result + ((stoken == null) ? 0 : stoken.hashCode());
      return result;
    }

    /**
     * Two keys are equal when all three fields match, with two nulls counting as equal. Licenses
     * whose hash has no known sToken therefore still fall into one group per adamId and pricing
     * parameter.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      VppLicenseMapResultDTO other = (VppLicenseMapResultDTO) obj;
      if (adamid == null) {
        if (other.adamid != null) {
          return false;
        }
      } else if (!adamid.equals(other.adamid)) {
        return false;
      }
      if (pricingParam == null) {
        if (other.pricingParam != null) {
          return false;
        }
      } else if (!pricingParam.equals(other.pricingParam)) {
        return false;
      }
      if (stoken == null) {
        if (other.stoken != null) {
          return false;
        }
      } else if (!stoken.equals(other.stoken)) {
        return false;
      }
      return true;
    }
  }

  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void cleanUpAppleVppCache() throws NoSuchAlgorithmException, UnsupportedEncodingException, DecryptionException {
      LOGGER.info("Cleaning Apple VPP Cache");

      List<Object[]> tockenHashes = em.createNamedQuery(
          "CustomerProperty.select_all_apple_vpp_stokenhashes", Object[].class)
          .getResultList();

      // Keyed by hash, so duplicate sTokens collapse into one entry. The keys also tell
      // deleteUnusedLicenses which hashes still belong to a customer.
      Map<String, String> stokens = new HashMap<>();
      for (Object[] tockenHash : tockenHashes) {
        loadStokenAndHash(tockenHash, stokens);
      }

      LOGGER.debug(stokens.size() + " s-token found");

      // Licenses still assigned to a device that is gone; these are the ones to disassociate at
      // Apple.
      List<VppLicense> corruptLicenses =
          em.createNamedQuery(
              "Device.selectAllDeviceAssignedWithoutDevice", VppLicense.class)
              .getResultList();

      // Stays null when unmanaging fails, and null is still passed on to deleteUnusedLicenses.
      List<VppLicense> licensesToRemove = null;
      try {
        licensesToRemove = unmanageDeviceAssignedLicenses(corruptLicenses,
            stokens);
      } catch (Exception e) {
        LOGGER.error("Failed unassigning vpp licenses of non existent devices",
            e);
      }

      // Runs even when unmanaging failed, so the pruning of unused licenses does not depend on the
      // web-service step.
      int deleted = vppLicenseDAO.deleteUnusedLicenses(stokens.keySet(),
          licensesToRemove);

      LOGGER.info("deleted " + deleted + " unused VPP licenses");


  }

  /**
   * Returns only licenses that Apple reported as released, or as a code treated like release.
   * Licenses in a failed group or with another error code stay in the cache for a later run.
   */
  List<VppLicense> unmanageDeviceAssignedLicenses(
      List<VppLicense> corruptLicenses,
      Map<String, String> stokens)
          throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {

    List<VppLicense> licensesToRemove = new ArrayList<>();

    AppleVppWebserviceInterface appleVppInterface =
        new AppleVppWebserviceInterface(
            this.httpConnectionFactory,
            this.mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl());

    // The sToken comes from the hash map and is null when a license's hash has no stored sToken.
    // Example: three licenses for one app and pricing parameter under one hash form one group,
    // which needs one call.
    Map<VppLicenseMapResultDTO, List<VppLicense>> grouped_licenses = corruptLicenses
        .stream().collect(Collectors.groupingBy(
            l -> new VppLicenseMapResultDTO(
                    stokens.get(l.getId().getsTokenHash()), l.getAdamId(),
                    l.getPricingParam())));

    for (Map.Entry<VppLicenseMapResultDTO,List<VppLicense>> group : grouped_licenses
        .entrySet()) {

      try {
        VppLicenseMapResultDTO vLMap = group.getKey();

        List<VppLicense> licenses = group.getValue();

        // distinct, because several cached licenses can carry the same serial number and Apple
        // needs each serial only once.
        List<String> serialNumbers = licenses.stream()
            .map(l -> l.getSerialNumber()).distinct().collect(Collectors.toList());

        // No association is requested, and disassociation is by the serial number list, under this
        // group's sToken, adamId and pricing parameter.
        List<ManageLicenseResult> result = appleVppInterface
            .manageLicenses(vLMap.stoken,
                vLMap.adamid,
                vLMap.pricingParam,
                AssociationType.NONE,
                DisassociationType.SERIAL_NUMBER, null,
                serialNumbers);

        for (ManageLicenseResult maResult : result) {
          // Error code 0 and the two listed codes are all treated as done, and that serial's
          // licenses are queued for removal.
          if (maResult.getErrorCode() == 0
              || maResult.getErrorCode() == 9619
              || maResult.getErrorCode() == 9602) {
            addLicenseBySerialNumber(maResult.getSerialNumber(), licenses,
                licensesToRemove);
          } else {
            LOGGER.error(
                "Failed unassigning vpp licenses of non existent device. Errorcode: "
                + maResult.getErrorCode() + " ErrorMessage: "
                + maResult.getErrorMessage());
          }
        }
      } catch (AppleVPPException e) {
        // Only AppleVPPException is handled per group; any other exception leaves the loop and
        // reaches the catch in cleanUpAppleVppCache.
        LOGGER.error(
            "Failed unassigning vpp licenses of non existent device. Errorcode: "
                + e.getErrorCode(), e);

      }
    }

    return licensesToRemove;
  }
  /**
   * Adds every license in the group whose serial equals the result's serial: two cached licenses
   * with serial X both get queued for X. A null serial adds nothing.
   */
  void addLicenseBySerialNumber(String serialNumber,
      List<VppLicense> corruptedLicenses, List<VppLicense> licensesToRemove) {
    for (VppLicense license : corruptedLicenses) {
      if (serialNumber != null
          && serialNumber.equals(license.getSerialNumber())) {
        licensesToRemove.add(license);
      }
    }
  }

  /**
   * Column 0 is the customer id for the key, and column 1 is the encrypted sToken. A row with a
   * null or empty sToken is skipped; a row that fails to decrypt ends the whole clean-up. The key
   * is zeroed in finally.
   */
  private void loadStokenAndHash(Object[] tockenHash,
      Map<String, String> stokenByHash)
          throws UnsupportedEncodingException, DecryptionException, NoSuchAlgorithmException {
    byte[] aesKey = null;
    String sToken = "";

    try {
      aesKey = mdmSystemConfiguration
          .generateCustomerSpecificKey((Long) tockenHash[0]);

      sToken = (String) tockenHash[1];
      if (sToken == null || sToken.isEmpty()) {
        return;
      }

      sToken = new String(AES.decodeAndDecrypt(sToken, aesKey),
          StandardCharsets.UTF_8);

      // The hash is built the same way as the stored sTokenHash, so map keys match license ids. A
      // later row with the same sToken overwrites the same entry.
      String stokenHash = Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(StringUtils.getBytesUtf8(sToken)));
      stokenByHash.put(stokenHash, sToken);
    } finally {
      // Drops the reference to the decrypted sToken string and zeroes the key bytes on every exit
      // path.
      sToken = "";
      if (aesKey != null) {
        Arrays.fill(aesKey, (byte) 0);
        aesKey = null;
      }
    }

  }

}
