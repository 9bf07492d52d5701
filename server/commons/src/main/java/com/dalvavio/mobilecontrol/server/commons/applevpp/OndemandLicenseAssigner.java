/*
 * Assigns and revokes Apple VPP app licenses for iOS devices through the VPP web service, and
 * keeps a local license cache in step with it. Each public entry point reads the customer's
 * encrypted sToken property and decrypts it with a customer-specific key. It hashes the token as
 * the lookup key for the cache and the named queries, and returns quietly as soon as any of these
 * steps yields an empty value. Assignment first looks for an existing license by client user id or
 * by serial number. It then uses the customer's auto-assign mode to pick a primary association and
 * a fallback. Unassignment deletes cache rows only after the service reports success.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp;

import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicense;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * By default this runs outside any container transaction. The public entry points are marked
 * SUPPORTS, so they join a caller's transaction if one exists and run without one otherwise.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class OndemandLicenseAssigner {
    private static final Logger LOGGER = Logger.getLogger(OndemandLicenseAssigner.class);

    /**
     * Log prefixes for assignment attempts; the device, and on failure the first result, are
     * concatenated directly after them.
     */
    private static final String LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO = "Successfully assigned license to ";
    private static final String LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF = "Successfully assigned license to user of ";
    private static final String LOG_MSG_ASSIGNMENT_FAILED_TO = "Failed assigning license to ";
    private static final String LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF = "Failed assigning license to user of";

    /**
     * Supplies both the customer-specific decryption key and the VPP service configuration URL.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Handed to every AppleVppWebserviceInterface created by getAppleVppWebServiceInterface.
     */
    @Inject
    private HttpConnectionFactory connectionFactory;

    /**
     * Local record of assigned licenses, keyed by sToken hash, serial number and adamId; rows are
     * deleted here after a successful revoke.
     */
    @Inject
    private VppLicenseDAO vppLicenseDAO;

    /**
     * Used only to map an app identifier to the customer's store-link apps.
     */
    @Inject
    private AppDAO appDAO;

    /**
     * Runs the named existence queries that decide whether an assignment can be skipped.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Revokes every cached license recorded for this device's serial number under the customer's
     * current sToken. It stops without error when the device is not iOS, or when the serial,
     * token, decrypted token or hash is empty.
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void unassignAllAppleVppDeviceLicenses(final Device device, final Transition transition) {
        if (!device.getOs().isIosPlatform()) {
            return;
        }

        final String deviceSerialNumber = device.getPropertyValue("SerialNumber");
        if (StringUtils.isEmpty(deviceSerialNumber)) {
            return;
        }

        final String encryptedStoken = transition.getCustomer().getPropertyValue("apple.vpp.stoken");
        if (StringUtils.isEmpty(encryptedStoken)) {
            return;
        }

        final String decryptedStoken = decryptStoken(transition, encryptedStoken);
        if (StringUtils.isEmpty(decryptedStoken)) {
            return;
        }

        final String stokenHash = hashStoken(decryptedStoken);
        if (StringUtils.isEmpty(stokenHash)) {
            return;
        }

        // Filtering by the token hash limits the revoke to licenses recorded under this customer's
        // current token. An empty list returns before any web service object is built.
        final List<VppLicense> listBySerialNumber = vppLicenseDAO.listBySerialNumber(stokenHash, deviceSerialNumber);
        if (listBySerialNumber.isEmpty()) {
            return;
        }

        try {
            // One interface instance serves every license in the loop.
            final AppleVppWebserviceInterface appleVppInterface = getAppleVppWebServiceInterface();

            for (final VppLicense vppLicense : listBySerialNumber) {
                // Disassociates by serial number only and associates nothing; adamId and pricing
                // param come from the cached row rather than from the live asset list.
                final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, vppLicense.getAdamId(),
                        vppLicense.getPricingParam(), AssociationType.NONE, DisassociationType.SERIAL_NUMBER, null,
                        Arrays.asList(deviceSerialNumber));

                // The row is deleted only on success, so a failed revoke leaves it in the cache
                // and a later call can try it again.
                if (isLicenseUnassignmentSuccessful(results)) {
                    LOGGER.info("Successfully unassigned license for adamId=" + vppLicense.getAdamId() + " of " + device);
                    vppLicenseDAO.deleteBySerialNumberAndAdamId(stokenHash, deviceSerialNumber, vppLicense.getAdamId());
                } else {
                    LOGGER.error("Failed unassigning license for adamId=" + vppLicense.getAdamId() + " of " + device + " Error: " + results.get(0));
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Failed unassigning vpp licenses of " + device, e);
        }
    }

    /**
     * Revokes the device-based license of a single app, identified by its app identifier. It needs
     * iOS 9 or later and a serial number, and a lookup that resolves to exactly one adamId.
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void handleAppleVppLicenseUnassignment(final Device device, final Transition transition, final String appIdentifier) {
        if (!device.getOs().isIosPlatform() || StringUtils.isBlank(appIdentifier)) {
            return;
        }

        final String deviceSerialNumber = device.getPropertyValue("SerialNumber");
        if (StringUtils.isEmpty(deviceSerialNumber)) {
            return;
        }

        // Besides the OS check, this fails when the serial number is empty, and it logs a warning
        // for OS versions below 9.
        if (!isDeviceAssignmentSupported(device)) {
            return;
        }

        final Set<String> adamIdsToCheck = getAdamIdsByIdentifier(transition.getCustomer().getCustomerId(), appIdentifier);

        if (adamIdsToCheck.isEmpty()) {
            return;
        }

        // Two store links with different ids under the same identifier make the target ambiguous,
        // so nothing is revoked.
        if (adamIdsToCheck.size() > 1) {
            LOGGER.error("Can't proceed to unassign device based license. There is more than one adamId for the same identifier");
            return;
        }

        final String encryptedStoken = transition.getCustomer().getPropertyValue("apple.vpp.stoken");
        if (StringUtils.isEmpty(encryptedStoken)) {
            return;
        }

        final String decryptedStoken = decryptStoken(transition, encryptedStoken);
        if (StringUtils.isEmpty(decryptedStoken)) {
            return;
        }

        final String stokenHash = hashStoken(decryptedStoken);
        if (StringUtils.isEmpty(stokenHash)) {
            return;
        }

        try {
            final AppleVppWebserviceInterface appleVppInterface = getAppleVppWebServiceInterface();

            // The set holds exactly one element at this point.
            final String adamId = adamIdsToCheck.iterator().next();
            // The pricing param comes from the account's live asset list, so an app that is no
            // longer an asset of the account is skipped and not revoked.
            final List<AssetJson> assets = appleVppInterface.getAssets(decryptedStoken, false);
            final Optional<AssetJson> optionalVppAsset = assets.stream().filter(asset -> adamId.equals(asset.getAdamIdStr())).findFirst();
            if (!optionalVppAsset.isPresent()) {
                LOGGER.debug("AdamId " + adamId + " is not an asset of the VPP account of " + transition.getCustomer());
                return;
            }

            final AssetJson vppAsset = optionalVppAsset.get();

            final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(),
                    AssociationType.NONE, DisassociationType.SERIAL_NUMBER, null, Arrays.asList(deviceSerialNumber));

            if (isLicenseUnassignmentSuccessful(results)) {
                LOGGER.info("Successfully unassigned license for adamId=" + adamId + " of " + device);
                vppLicenseDAO.deleteBySerialNumberAndAdamId(stokenHash, deviceSerialNumber, adamId);
            } else {
                LOGGER.error("Failed unassigning license for adamId=" + adamId + " of " + device + " Error: " + results.get(0));
            }
        } catch (final Exception e) {
            LOGGER.error("VPP license assignment failed", e);
        }
    }

    /**
     * Collects the store ids of the customer's iosLink apps that match the identifier. Apps with
     * an empty file URL, or whose link yields no id, are skipped. The set removes duplicates: two
     * apps that both link to store id 12345 give {"12345"}, which counts as a single adamId for
     * the caller.
     */
    Set<String> getAdamIdsByIdentifier(final Long customerId, final String appIdentifier) {
        final Set<String> adamIdsToCheck = new HashSet<>();

        for (final App app : appDAO.listByCustomerAndIdentifier(customerId, appIdentifier)) {
            if (app.getAppType().equals(AppType.iosLink) && !StringUtils.isEmpty(app.getFileUrl())) {
                Long adamIdAsLong = IOSMDMTools.extractAppStoreIdFromLink(app.getFileUrl());
                if (adamIdAsLong != null) {
                    adamIdsToCheck.add(String.valueOf(adamIdAsLong));
                }
            }
        }
        return adamIdsToCheck;
    }

    /**
     * Request a license to be assigned to the given device
     * @param device Device to which the license should be assigned
     * @param transition Transition providing the customer and its VPP settings
     * @return true if a license is assigned or was already assigned, false otherwise
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public boolean handleAppleVppLicenseAssignment(final Device device, final Transition transition, final AppRevision appRevision) {
        if (!device.getOs().isIosPlatform()) {
            return false;
        }

        // IPA apps are installed from a file and take no VPP license.
        if (appRevision.getAppType().equals(AppType.iosFile)) {
            LOGGER.debug(appRevision + " is an IPA. Skip VPP");
            return false;
        }

        if (StringUtils.isEmpty(appRevision.getFileUrl())) {
            LOGGER.debug(appRevision + " has no file url. Skip VPP");
            return false;
        }
        // The adamId comes from the App Store link; a link without a recognisable id ends the
        // attempt.
        final Long adamIdAsLong = IOSMDMTools.extractAppStoreIdFromLink(appRevision.getFileUrl());
        if (adamIdAsLong == null) {
            LOGGER.debug(appRevision + " has no adamid. Skip VPP");
            return false;
        }

        final String adamId = String.valueOf(adamIdAsLong);

        final String encryptedStoken = transition.getCustomer().getPropertyValue("apple.vpp.stoken");
        if (StringUtils.isEmpty(encryptedStoken)) {
            return false;
        }

        final String decryptedStoken = decryptStoken(transition, encryptedStoken);
        if (StringUtils.isEmpty(decryptedStoken)) {
            return false;
        }

        final String stokenHash = hashStoken(decryptedStoken);
        if( StringUtils.isEmpty(stokenHash)) {
            return false;
        }

        // Stays null when the device has no user or the user has no VPP user record, and in that
        // case every user-based check and assignment is skipped.
        String clientUserIdStr = null;
        if (device.getUser() != null) {
            if (device.getUser().getAppleVppUser() != null) {
                clientUserIdStr = device.getUser().getAppleVppUser().getClientUserIdStr();
            }
        }

        // A missing serial number only logs a warning. isDeviceAssignmentSupported then returns
        // false, so the device paths are skipped while a user-based assignment can still go ahead.
        final String deviceSerialNumber = device.getPropertyValue("SerialNumber");
        if (StringUtils.isEmpty(deviceSerialNumber)) {
            LOGGER.warn("VPP device assignment will not work, there is no serialNumber for " + device);
        }

        return performLicenseAssignment(decryptedStoken, stokenHash, clientUserIdStr, adamId, deviceSerialNumber, device, transition);
    }

    /**
     * SHA-256 digest of the decrypted token, Base64-encoded. The cache and the named queries are
     * keyed by this string, so it must stay stable for the same token.
     */
    protected String hashStoken(final String decryptedStoken) {
        return Base64.encodeBase64String(DigestUtils.sha256(decryptedStoken));
    }

    /**
     * Returns null on any failure, and callers treat null the same as an empty token.
     */
    protected String decryptStoken(final Transition transition, final String encryptedStoken) {
        // Starting with an empty array lets the finally block run even when key generation throws.
        byte[] aesKey = new byte[0];
        try {
            aesKey = config.generateCustomerSpecificKey(transition.getCustomer().getCustomerId());
            return new String(AES.decodeAndDecrypt(encryptedStoken, aesKey), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            LOGGER.error("Could not decrypt stoken", e);
            return null;
        } finally {
            // The key bytes are overwritten after use, on both the success and the failure path.
            Arrays.fill(aesKey, (byte) 0);
        }
    }

    /**
     * There are two possible ways to assign an app license: by user-id or by device-id.
     * Assignment by device id is ONLY available on IOS 9 or higher!
     */
    protected boolean isDeviceAssignmentSupported(final Device device) {
        boolean returnValue = false;
        // Spaces are removed before parsing. Versions are compared numerically, so "10.3.1" is at
        // least "9" and "8.4" is below it.
        final DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        final DefaultArtifactVersion minVersion = new DefaultArtifactVersion("9");
        if (actualVersion.compareTo(minVersion) >= 0) {
            returnValue = true;
            // License assignment by device won't work without a serial number.
            returnValue &= StringUtils.isNotEmpty(device.getPropertyValue("SerialNumber"));
        } else {
            LOGGER.warn("Unsupported OS version for VPP of " + device);
        }

        return returnValue;
    }

    /**
     * Tries steps in a fixed order: existing-license check, mode check, asset lookup, then the
     * primary assignment and its fallback. A license found already assigned returns true even when
     * auto-assign is disabled.
     */
    protected boolean performLicenseAssignment(final String decryptedStoken, final String stokenHash, final String clientUserIdStr,
            final String adamId, final String deviceSerialNumber, final Device device, final Transition transition) {

        try {
            final boolean deviceAssignmentSupported = isDeviceAssignmentSupported(device);

            // Check if this app is already assigned to this device (clientUserIdStr or at least serialNumber)
            boolean alreadyAssigned = false;
            // The user-level query runs only when a client user id is known.
            if(StringUtils.isNotEmpty(clientUserIdStr)) {
                TypedQuery<Boolean> tq = em.createNamedQuery("Device.existsLicenseForAdamidAndUser", Boolean.class);
                tq.setParameter("sTokenHash", stokenHash);
                tq.setParameter("adamId", adamId);
                tq.setParameter("clientUserIdStr", clientUserIdStr);
                alreadyAssigned = tq.getSingleResult();
                if(alreadyAssigned) {
                    LOGGER.info("License for adamId= " + adamId + " already assigned to user of " + device);
                }
            }
            // The device-level query runs only when no user license was found and device
            // assignment is supported. This keeps the serial-number parameter non-empty.
            if(!alreadyAssigned && deviceAssignmentSupported) {
                TypedQuery<Boolean> tq = em.createNamedQuery("Device.existsLicenseForAdamidAndDevice", Boolean.class);
                tq.setParameter("sTokenHash", stokenHash);
                tq.setParameter("adamId", adamId);
                tq.setParameter("serialNumber", deviceSerialNumber);
                alreadyAssigned = tq.getSingleResult();
                if(alreadyAssigned) {
                    LOGGER.info("License for adamId= " + adamId + " already assigned to " + device);
                }
            }
            if(alreadyAssigned) {
                return true;
            }

            // Recognised values are "device" and "user". An empty value or "disabled" ends the
            // attempt here, and any other value fetches the assets and then reaches the final
            // return false.
            final String assignmentMode = transition.getCustomer().getPropertyValue("apple.vpp.autoassign");
            if (StringUtils.isEmpty(assignmentMode) || "disabled".equals(assignmentMode)) {
                return false;
            }

            final AppleVppWebserviceInterface appleVppInterface = getAppleVppWebServiceInterface();
            final List<AssetJson> assets = appleVppInterface.getAssets(decryptedStoken, false);
            // The adamId must be one of the account's assets, and that asset supplies the pricing
            // param and the device-assignable flag.
            final Optional<AssetJson> optionalVppAsset = assets.stream().filter(asset -> adamId.equals(asset.getAdamIdStr())).findFirst();
            if (!optionalVppAsset.isPresent()) {
                LOGGER.debug("AdamId " + adamId + " is not an asset of the VPP account of " + transition.getCustomer());
                return false;
            }

            final AssetJson vppAsset = optionalVppAsset.get();

            // Device mode: try the serial number first when both the OS and the asset allow it,
            // then fall back to the client user id.
            if ("device".equals(assignmentMode)) {
                if (deviceAssignmentSupported && vppAsset.isDeviceAssignable()) {
                    // First try device based assignment
                    final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(),
                            AssociationType.SERIAL_NUMBER, DisassociationType.NONE, Arrays.asList(deviceSerialNumber), null);
                    // An empty result list, or a first result with code 0 or 9616, counts as
                    // assigned.
                    if (isLicenseAssignmentSuccessful(results)) {
                        LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO + device);
                        return true;
                    }

                    LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO + device + results.get(0));
                    // Error 9602: skip the user based fallback.
                    if (results.get(0).getErrorCode() == 9602) {
                        return false;
                    }
                }

                // try user based fallback
                if(StringUtils.isEmpty(clientUserIdStr)) {
                    return false;
                }

                final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(),
                        AssociationType.CLIENT_USER_ID_STR, DisassociationType.NONE, Arrays.asList(clientUserIdStr), null);
                if (isLicenseAssignmentSuccessful(results)) {
                    LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF + device);
                    return true;
                }
                LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF + device + results.get(0));
                if (results.get(0).getErrorCode() == 9602) {
                    return false;
                }

                return false;
            }

            // User mode mirrors device mode: client user id first when one is known, then serial
            // number as the fallback.
            if("user".equals(assignmentMode)) {
                // first try user based assignment
                if(StringUtils.isNotEmpty(clientUserIdStr)) {
                    final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(),
                            AssociationType.CLIENT_USER_ID_STR, DisassociationType.NONE, Arrays.asList(clientUserIdStr), null);
                    if (isLicenseAssignmentSuccessful(results)) {
                        LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF + device);
                        return true;
                    }
                    LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF + device + results.get(0));
                    // Error 9602: skip the device based fallback.
                    if (results.get(0).getErrorCode() == 9602) {
                        return false;
                    }
                }

                // The device fallback needs iOS 9 or later, a serial number and a
                // device-assignable asset; otherwise the attempt ends with false.
                if (!deviceAssignmentSupported || !vppAsset.isDeviceAssignable()) {
                    return false;
                }

                // Try device based fallback
                final List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(),
                        AssociationType.SERIAL_NUMBER, DisassociationType.NONE, Arrays.asList(deviceSerialNumber), null);
                if (isLicenseAssignmentSuccessful(results)) {
                    LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO + device);
                    return true;
                }

                LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO + device + results.get(0));
                if (results.get(0).getErrorCode() == 9602) {
                    return false;
                }
                return false;
            }

            // Reached only for a mode value other than "device" or "user".
            return false;
        } catch (final Exception e) {
            LOGGER.error("VPP license assignment failed", e);
        }
        return false;
    }

    /**
     * Builds a fresh interface on each call from the configured service URL. Its checked
     * exceptions are caught by the callers' catch blocks.
     */
    AppleVppWebserviceInterface getAppleVppWebServiceInterface() throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
        return new AppleVppWebserviceInterface(connectionFactory, config.getCoreAppleVppServiceConfigUrl());
    }

    /**
     * Only the first result is inspected. For example, a first result with code 9616 returns true,
     * and the caller then logs success and reports the license as assigned.
     */
    protected boolean isLicenseAssignmentSuccessful(final List<ManageLicenseResult> results) {
        return results.isEmpty() || results.get(0).getErrorCode() == 0 || results.get(0).getErrorCode() == 9616;
    }

    /**
     * Codes 0, 9619, 9610 and 9602 in the first result, or an empty list, count as revoked, and
     * each of them leads the callers to delete the cache row.
     */
    protected boolean isLicenseUnassignmentSuccessful(final List<ManageLicenseResult> results) {
        return results.isEmpty() || results.get(0).getErrorCode() == 0 || results.get(0).getErrorCode() == 9619 || results.get(0).getErrorCode() == 9610
                || results.get(0).getErrorCode() == 9602;
    }
}
