/*
 * Decides, for an iOS device and an app revision, whether an Apple VPP license is in place, and
 * assigns one on demand when the customer allows it. handleAppleVppLicenseAssignment screens out
 * cases where VPP cannot apply: non-iOS devices, IPA apps, a missing file URL or adam id, and a
 * customer stoken that is missing, cannot be decrypted or cannot be hashed. It then passes the
 * decrypted stoken, its hash, the user id and the serial number to performLicenseAssignment. That
 * method first checks the database for an existing license for the user, then for the device. If
 * neither exists, it calls the VPP web service in the order set by the customer's
 * "apple.vpp.autoassign" property. The result is true only when a license already exists or the
 * assignment succeeded.
 */
package com.dalvavio.mobilecontrol.server.applevpp;

import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * Performs license assignment to user or device if necessary.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class OndemandLicenseAssigner {
	private static final Logger LOGGER = Logger.getLogger(OndemandLicenseAssigner.class);

	// Each log message below is followed directly by the device's string form.
	private static final String LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO = "Successfully assigned license to ";
	private static final String LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF = "Successfully assigned license to user of ";

	private static final String LOG_MSG_ASSIGNMENT_FAILED_TO = "Failed assigning license to ";
	private static final String LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF = "Failed assigning license to user of";

	// Supplies the per-customer AES key, the AES init vector and the VPP service URL.
	@Inject
	private MdmSystemConfiguration config;

	// Handed to every AppleVppWebserviceInterface this class creates.
	@Inject
	private HttpConnectionFactory connectionFactory;

	// Used only for the named queries that look for an existing license.
	@PersistenceContext
	private EntityManager em;

	// SUPPORTS lets this method join a caller's transaction if there is one, while the class
	// default is NOT_SUPPORTED. Returns false for every case where VPP does not apply, so callers
	// can go on without a license.
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean handleAppleVppLicenseAssignment(Device device, Transition transition, AppRevision appRevision) {
		// check os //
		// this code is only needed for ios platforms
		if (!device.getOs().isIosPlatform()) {
			return false;
		}
		// check app type
		if (appRevision.getAppType().equals(AppType.iosFile)) {
			LOGGER.debug(appRevision + " is an IPA. Skip VPP");
			return false;
		}

		// check file url //
		if (StringUtils.isEmpty(appRevision.getFileUrl())) {
			LOGGER.debug(appRevision + " has no file url. Skip VPP");
			return false;
		}

		// check adamid //
		String adamId = String.valueOf(IOSMDMTools.extractAppStoreIdFromLink(appRevision.getFileUrl()));
		// The adam id is the App Store id taken from the revision's store link.
		if (StringUtils.isEmpty(adamId)) {
			LOGGER.debug(appRevision + " has no adamid. Skip VPP");
			return false;
		}

		// check vpp stoken from customer properties //
		String encryptedStoken = transition.getCustomer().getPropertyValue("apple.vpp.stoken");

		// An empty property means the customer has no stoken stored, so there is nothing to
		// authenticate with.
		if (StringUtils.isEmpty(encryptedStoken)) {
			return false;
		}

		// try to decrypt //
		String decryptedStoken = decryptStoken(transition, encryptedStoken);

		// decryptStoken returns null on any decryption error.
		if (StringUtils.isEmpty(decryptedStoken)) {
			return false;
		}

		// hash the stoken
		String stokenHash = hashStoken(decryptedStoken);

		// hashStoken returns null only if SHA-256 is unavailable.
		if (StringUtils.isEmpty(stokenHash)) {
			return false;
		}

		// get user id and serial number
		String clientUserIdStr = null;
		// Stays null without a device user or VPP user, which later skips the user lookup and
		// every user assignment.
		if (device.getUser() != null && device.getUser().getAppleVppUser() != null) {
			clientUserIdStr = device.getUser().getAppleVppUser().getClientUserIdStr();
		}

		String deviceSerialNumber = device.getPropertyValue("SerialNumber");
		// Only a warning: isDeviceAssignmentSupported rejects the device path when the serial
		// number is empty.
		if (StringUtils.isEmpty(deviceSerialNumber)) {
			LOGGER.warn("VPP device assignment will not work, there is no serialNumber for " + device);
		}

		// perform the whole assignment work
		return performLicenseAssignment(decryptedStoken, stokenHash, clientUserIdStr, adamId, deviceSerialNumber, device, transition);
	}

	// Encodes the SHA-256 digest of the UTF-8 stoken as Base64. The 32-byte digest becomes a
	// 44-character string, which the license queries match as sTokenHash.
	protected String hashStoken(String decryptedStoken) {
		try {
			return Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(decryptedStoken.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Could not create stoken hash", e);
			return null;
		}
	}

	// Derives the AES key from the customer id and decrypts the Base64 stoken with the configured
	// init vector. Any exception is logged and turned into null.
	protected String decryptStoken(Transition transition, String encryptedStoken) {

		// Starts as an empty array so the finally block has something to fill even if key
		// generation throws.
		byte[] aesKey = new byte[] {};
		try {
			aesKey = config.generateCustomerSpecificKey(transition.getCustomer().getCustomerId());
			return new String(AES.decodeAndDecrypt(encryptedStoken, aesKey, config.getAesInitVector()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOGGER.error("Could not decrypt stoken", e);
			return null;
		} finally {
			// Zeroes the key bytes after every call, whether decryption succeeded or failed.
			Arrays.fill(aesKey, (byte) 0);
		}
	}

	// Device assignment needs an OS version of at least 9 and a non-empty serial number. For
	// example, "10.3" compares above "9" and passes, while "8.4" fails and logs a warning.
	protected boolean isDeviceAssignmentSupported(Device device) {
		boolean returnValue = false;

		// remove spaces from the os version before parsing it
		DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
		DefaultArtifactVersion minVersion = new DefaultArtifactVersion("9");

		if (actualVersion.compareTo(minVersion) >= 0) {
			returnValue = true;

			// check for serial number //
			// set 'supported' to false if we have no serial number
			returnValue &= StringUtils.isNotEmpty(device.getPropertyValue("SerialNumber"));
		} else {
			LOGGER.warn("Unsupported OS version for VPP of " + device);
		}

		return returnValue;
	}

	// Any exception is logged and gives false. Mode "device" tries the serial number and then the
	// user. Mode "user" tries the user and then the serial number. Error code 9602 on the first
	// attempt stops the fallback.
	protected boolean performLicenseAssignment(String decryptedStoken, String stokenHash, String clientUserIdStr, String adamId, String deviceSerialNumber, Device device, Transition transition) {
		try {
			boolean deviceAssignmentSupported = isDeviceAssignmentSupported(device);

			boolean alreadyAssigned = false;

			// check for existing license //
			if (StringUtils.isNotEmpty(clientUserIdStr)) {
				// The user lookup runs only when a client user id is known.
				TypedQuery<Boolean> tq = em.createNamedQuery("Device.existsLicenseForAdamidAndUser", Boolean.class);
				tq.setParameter("sTokenHash", stokenHash);
				tq.setParameter("adamId", adamId);
				tq.setParameter("clientUserIdStr", clientUserIdStr);
				alreadyAssigned = tq.getSingleResult();

				if (alreadyAssigned) {
					LOGGER.info("License for adamId= " + adamId + " already assigned to user of " + device);
				}
			}

			// The device lookup runs only if no user license was found, and only when device
			// assignment is supported.
			if (!alreadyAssigned && deviceAssignmentSupported) {
				TypedQuery<Boolean> tq = em.createNamedQuery("Device.existsLicenseForAdamidAndDevice", Boolean.class);
				tq.setParameter("sTokenHash", stokenHash);
				tq.setParameter("adamId", adamId);
				tq.setParameter("serialNumber", deviceSerialNumber);
				alreadyAssigned = tq.getSingleResult();

				if (alreadyAssigned) {
					LOGGER.info("License for adamId= " + adamId + " already assigned to " + device);
				}
			}

			if (alreadyAssigned) {
				return true;
			} else {
				// get assignment mode //
				String assignmentMode = transition.getCustomer().getPropertyValue("apple.vpp.autoassign");
				// No mode, or "disabled", means that a missing license is never assigned
				// automatically.
				if (StringUtils.isEmpty(assignmentMode) || "disabled".equals(assignmentMode)) {
					return false;
				}

				// get web service interface //
				AppleVppWebserviceInterface appleVppInterface = new AppleVppWebserviceInterface(connectionFactory,
						config.getCoreAppleVppServiceConfigUrl());

				// get assets //
				List<AssetJson> assets = appleVppInterface.getAssets(decryptedStoken, false);
				// Selects the asset with a matching adam id for its pricing parameter. If there is
				// none, get() throws, and the catch below turns that into false.
				AssetJson vppAsset = assets.stream().filter(asset -> adamId.equals(asset.getAdamIdStr())).findFirst().get();

				// start assignment //

				if ("device".equals(assignmentMode)) {
					if (deviceAssignmentSupported) {
						List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(), AssociationType.SERIAL_NUMBER,
								DisassociationType.NONE, Arrays.asList(deviceSerialNumber), null);
						if (isLicenseAssignmentSuccessful(results)) {
							LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO + device);
							return true;
						}

						LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO + device + results.get(0));

						// With this code, the user fallback is skipped.
						if (results.get(0).getErrorCode() == 9602) {
							return false;
						}
					}

					// fall back to assigning the user
					if (StringUtils.isEmpty(clientUserIdStr)) {
						// The user fallback needs a client user id.
						return false;
					}

					List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(), AssociationType.CLIENT_USER_ID_STR,
							DisassociationType.NONE, Arrays.asList(clientUserIdStr), null);
					if (isLicenseAssignmentSuccessful(results)) {
						LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF + device);
						return true;
					}
					LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF + device + results.get(0));

					if (results.get(0).getErrorCode() == 9602) {
						return false;
					} else {
						return false;
					}
				} else if ("user".equals(assignmentMode)) {
					if (StringUtils.isNotEmpty(clientUserIdStr)) {
						List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(), AssociationType.CLIENT_USER_ID_STR,
								DisassociationType.NONE, Arrays.asList(clientUserIdStr), null);
						if (isLicenseAssignmentSuccessful(results)) {
							LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO_USER_OF + device);
							return true;
						}

						LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO_USER_OF + device + results.get(0));
						// With this code, the device fallback is skipped.
						if (results.get(0).getErrorCode() == 9602) {
							return false;
						}
						// otherwise try to assign directly to the device
					}

					// Reached when there is no user id or the user attempt failed, so the device
					// attempt needs device support.
					if (!deviceAssignmentSupported) {
						return false;
					}

					List<ManageLicenseResult> results = appleVppInterface.manageLicenses(decryptedStoken, adamId, vppAsset.getPricingParam(), AssociationType.SERIAL_NUMBER,
							DisassociationType.NONE, Arrays.asList(deviceSerialNumber), null);
					if (isLicenseAssignmentSuccessful(results)) {
						LOGGER.info(LOG_MSG_ASSIGNMENT_SUCCESSFUL_TO + device);
						return true;
					}

					LOGGER.error(LOG_MSG_ASSIGNMENT_FAILED_TO + device + results.get(0));

					if (results.get(0).getErrorCode() == 9602) {
						return false;
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Catches query, web service and missing-asset failures alike, so this method never
			// throws.
			LOGGER.error("VPP license assignment failed", e);
		}
		// Also reached when the assignment mode is set but is neither "device" nor "user".
		return false;
	}

	// Only the first result is checked. An empty list, or a first error code of 0 or 9616, counts
	// as success.
	protected boolean isLicenseAssignmentSuccessful(List<ManageLicenseResult> results) {
		return (results.isEmpty() || results.get(0).getErrorCode() == 0 || results.get(0).getErrorCode() == 9616);
	}
}
