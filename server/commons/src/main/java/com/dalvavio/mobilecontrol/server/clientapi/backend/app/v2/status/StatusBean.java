/*
 * Handles two signed client API posts from a managed device, each in a new transaction: a status
 * report and a server-information request. For a status post it validates and parses the payload,
 * copies reported values into device properties, and reconciles the scan result, installed apps,
 * certificates and profiles. It also advances enroll or reconfigure transitions, runs a compliance
 * check, and returns a JSON status response. Commands in that response come from
 * StatusCommandPreProcessor methods, which init discovers by annotation and createCommandList
 * invokes reflectively per transition type. Each status post also stores the next app-sync trigger
 * time and may push an APNS or WNS trigger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.DownloadLinkBuilder;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusResponse;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.ServerInformationResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.clientapi.backend.smsec.SmSecEventDataGenerator;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceInformationUpdateDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Stateless bean whose default is no transaction; the two public request handlers override this
 * with REQUIRES_NEW, and every call passes through DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class StatusBean extends BeanBase {
	
	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(StatusBean.class);
	
	/**
	 * delay passed to the apns trigger message
	 */
	private static final int APNS_TRIGGER_DELAY = 5;
	
	// Target instance on which the annotated preprocessor methods collected in init are invoked
	// reflectively.
	@Inject
	private StatusCommandPreProcessor statusCommandProcessor;

	@Inject
	private DeviceInformationUpdateDAO deviceInformationUpdateDAO;

	// Fired once per status post after a successful compliance check, carrying the checker result
	// and the device.
	@Inject
	private Event<ComplianceEvent> complianceCheckEvent;
	
	@Inject
	protected Event<List<EventData>> eventDataListEvents;
	
	// Receives every transition whose state this bean changes, right after updateTransitionState,
	// and also receives each transition a preprocessor handled, whether it succeeded or failed.
	@Inject
	private TransitionStateHandler taskBundleHandler;
	
	// Supplies the Samsung SAFE vendor key, the customer-specific AES key for profile payloads and
	// the customer-facing server URL for download links.
	@Inject
	MdmSystemConfiguration config;
	
	@Inject 
	private Messaging messagingService;
	
	// Turns the previous and the new scan result into the event list fired by
	// detectSmSecStatusChangesAndPostEvents.
	@Inject
	private SmSecEventDataGenerator smSecEventDataGenerator;
	
	// Only its central-backend flag is read here, to construct the ComplianceChecker.
	@Inject
	private SystemProperties systemProperties;
	
	// Maps each transition type to the preprocessor method that builds its command, filled once in
	// init. Being an EnumMap, iteration follows the enum's declaration order, which fixes the
	// order of commands in the response. If two methods carry the same type, the one seen last in
	// getMethods wins.
	private Map<TransitionType, Method> transitonsPreProcessors;

	@PostConstruct
	private void init() {
		LOGGER.debug("init()");
		// getMethods returns only public methods (inherited ones included), so a preprocessor must
		// be public to be found.
		this.transitonsPreProcessors = new EnumMap<TransitionType, Method>(TransitionType.class);
		for(Method m : StatusCommandPreProcessor.class.getMethods()) {
			TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
			if(preProcess != null) {
				this.transitonsPreProcessors.put(preProcess.type(), m);
			}
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handlePostStatusRequest(final Long deviceId, final String signature, final byte [] data) throws ClientApiOperationException {
		// Input checks, device loading and the signature check all run before parsing, so an
		// unsigned or badly signed payload is never parsed into status data.
		validateInput(deviceId, signature, data);

		Device device = loadDevice(deviceId);

		validateSignature(device, data, signature);

		StatusData statusData = parseStatusData(data, device);
		LOGGER.info("validated and parsed post status request of " + device);

		Customer customer = device.getDeviceGroup().getCustomer();
		// Stays null unless the device reports a Knox license checksum; createKnox treats null as
		// "device has no key" and sends the key again.
		String knoxPremiumKeyChecksumDevice = null;
		if(statusData.getDeviceInformation() != null) {
			// Keys are matched case-insensitively and MAC-address keys are checked first. A few
			// keys are renamed, and location also stamps locationSyncDate in epoch milliseconds.
			// The Knox checksum is only remembered, ActiveSync IDs go in as custom properties, and
			// any other key is stored under its own name as a device property.
			for(Entry<String, String> entry : statusData.getDeviceInformation().entrySet()) {
				if(DeviceUtils.isMacAddressKey(entry.getKey()) ){
					DeviceUtils.setProperty(device, entry.getKey(), entry.getValue());
				} else {
					if("root_status".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("Root status", entry.getValue(), DevicePropertyType.device);
					} else if("side_loading_allowed".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("Install non-market apps", entry.getValue(), DevicePropertyType.device);
					} else if("adb_enabled".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("Android Debug Bridge enabled", entry.getValue(), DevicePropertyType.device);
					} else if("location".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("locationSyncDate", String.valueOf(new Date().getTime()), DevicePropertyType.device);
						device.setProperty(entry.getKey(), entry.getValue(), DevicePropertyType.device);
					} else if("knox_premium_license_key_checksum".equalsIgnoreCase(entry.getKey())) {
						knoxPremiumKeyChecksumDevice = entry.getValue();
					} else if("env_activesyncID".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("ActiveSync ID",
								entry.getValue(), DevicePropertyType.custom);
					} else if("env_activesyncID_knox".equalsIgnoreCase(entry.getKey())) {
						device.setProperty("ActiveSync ID KNOX",
								entry.getValue(), DevicePropertyType.custom);
					} else if(DeviceUtils.isMeidOrEmeidKey(entry.getKey())) {
						DeviceUtils.setProperty(device, entry.getKey(), entry.getValue());
					}
					else {
						DeviceUtils.setProperty(device, entry.getKey(), entry.getValue(), DevicePropertyType.device);
					}
				}
			}
		}
		LOGGER.info("updated device information of " + device);

		// Each entry is stored with a prefix, so a key "version" becomes the device property
		// "smc_app.version".
		for(Entry<String, String> entry : statusData.getSmcAppInformation().entrySet()) {
			String key = "smc_app.";
			key = key.concat(entry.getKey());
			device.setProperty(key, entry.getValue(), DevicePropertyType.device);
		}
		LOGGER.info("updated smc app information of " + device);
		
        // Runs before the platform branches, so scan events are produced for every platform
        // whenever a scan result is included.
        handleScanResult(device, statusData.getScanResult());

        //set APNS Token
		if(device.getOs().isIosPlatform() && statusData.getApns() != null) {
			// The token is written before the state check, and a wiped or decommissioned device is
			// then rejected. The error body travels inside the exception with HTTP status 200, not
			// as an error status code.
			device.setProperty("APNS Device Token", statusData.getApns().getDeviceToken(), DevicePropertyType.device);
			if(ManagedState.decommissioned.equals(device.getManagedState()) || 
					ManagedState.wiped.equals(device.getManagedState())) {
				Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON).build();
				throw new ClientApiOperationException("device with id " + deviceId + " seems to be wiped or decommissioned, so status request is not valid", response);				
			}
		}
		
		if(device.getOs().isAndroidPlatform() && statusData.getGcm() != null) {
			device.setProperty("GCM Registration ID", statusData.getGcm().getRegistrationId(), DevicePropertyType.device);
			device.setProperty("GCM Registration Status", statusData.getGcm().getRegistrationStatus(), DevicePropertyType.device);
			// For Android the managed state is taken directly from the client's fully-managed flag
			// on every status post.
			device.setManagedState(statusData.isFullyManaged() ? ManagedState.managed : ManagedState.notManaged);
			if(device.getManagedState().equals(ManagedState.managed) && device.getPropertyValue("unmanaged_reason") != null) {
				device.removeProperty("unmanaged_reason");
			} else if(device.getManagedState().equals(ManagedState.notManaged) && statusData.getUnmanagedReason() != null) {

				// Reasons are joined with commas and the trailing comma is removed, e.g. ["a","b"]
				// becomes "a,b" and an empty list stores "". A null reason list leaves any earlier
				// unmanaged_reason untouched.
				StringBuilder stringBuilder = new StringBuilder();
				for(String unmanagedReason : statusData.getUnmanagedReason()) {
					stringBuilder.append(unmanagedReason);
					stringBuilder.append(",");
				}
				if(stringBuilder.length() > 0) {
					stringBuilder.deleteCharAt(stringBuilder.length()-1);
				}
				device.setProperty("unmanaged_reason", stringBuilder.toString(), DevicePropertyType.device);
			}
			
			// The enroll transition completes only once the device reports itself managed; then
			// the handler is told and the ActiveSync ID may be blanked.
			Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
			if(activeTransition != null && device.getManagedState().equals(ManagedState.managed)) {
				activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
				if (DeviceUtils.isActiveSyncIdReset(device)) {
					device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
				}
				taskBundleHandler.handleTransitionState(activeTransition);
			}
			
			// These build properties may have just been written by the device-information loop.
			// With build_device "Hero2lte", build_model "SM-G935F" and manufacturer "Samsung", the
			// stored values become "hero2lte/sm-g935f" and "samsung", and these lowercase forms
			// are also the lookup keys for updateModelName.
			String modelName = device.getPropertyValue("build_model");
			String deviceName = device.getPropertyValue("build_device");
			String manufacturer = device.getPropertyValue("build_manufacturer");
			if(modelName != null && manufacturer != null && deviceName != null) {
				String modelNormalized = deviceName.toLowerCase() + "/" + modelName.toLowerCase();
				String manufacturerNormalized = manufacturer.toLowerCase();
				device.setProperty("ModelMapperModel", modelNormalized, DevicePropertyType.server);
				device.setProperty("ModelMapperManufacturer", manufacturerNormalized, DevicePropertyType.server);
				updateModelName(device, modelNormalized, manufacturerNormalized);
			}
			String osVersion = device.getPropertyValue("build_version_release");
			if(osVersion != null) {
				updateDeviceOs(device, osVersion, "Android");	
			}
			
			// Apps, certificates and profiles are synchronized only in this Android branch, i.e.
			// only when GCM data was sent.
			syncInstalledApps(device, statusData.getInstalledApps());
			syncInstalledCertificates(device, statusData.getInstalledCertificates());
			syncInstalledProfiles(device, statusData.getInstalledProfiles());
		} else if (device.getOs().isWinPhonePlatform()) {
			
			// A Windows Phone device becomes managed only after OmaDmBootstrapped is true.
			// handleReconfigureSmcAppTransition runs before setManagedState, so the reconfigure
			// transition is completed only if the device was already managed before this request.
			if(BooleanParser.isValueTrue(
					device.getPropertyValue("OmaDmBootstrapped"))) {
				
				Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
				if(activeTransition != null) {
					activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
					taskBundleHandler.handleTransitionState(activeTransition);
				}
				handleReconfigureSmcAppTransition(device);
				device.setManagedState(ManagedState.managed);
			}

		} else if (device.getOs().isIosPlatform() && BooleanParser.isValueTrue(device.getPropertyValue(
				"iOS auto enrolled device needs smc app"))) {
			
			// Same ordering as the Windows branch; the flag property is removed afterwards, so
			// this branch runs at most once per auto-enrolment.
			LOGGER.info("auto enrolled " + device + " is now managed");
			handleReconfigureSmcAppTransition(device);
			device.setManagedState(ManagedState.managed);
			device.removeProperty("iOS auto enrolled device needs smc app");
			
		} else if (device.getOs().isIosPlatform()) {
			
			// Other iOS devices keep their managed state; only a pending reconfigure transition is
			// completed, and only if the device is already managed.
			handleReconfigureSmcAppTransition(device);
			
		}

		device.setLastSeenDate(new Date());
		device.setLastAppSyncDate(new Date());

		// A failed compliance check is logged and reported as an ErrorEvent but does not abort the
		// request. The random id appears in both the log line and the event so they can be
		// matched.
		ComplianceChecker checker = new ComplianceChecker(systemProperties.isCentralBackend());
		try {
			ComplianceCheckerResult complianceResult = checker.checkDevice(device);
			// Pending entity changes are written to the database before observers of the
			// compliance event run.
			em.flush();
			complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));

		} catch (ComplianceCheckException e) {
			String errid = UUID.randomUUID().toString();
			final String msg = "could not check compliance for ";
			LOGGER.error("[id=" + errid + "] " + msg + device);
			errorEvent.fire(new ErrorEvent(e, new Date(), customer.getName(), null,
					device, ErrorEvent.Severity.HIGH, "could not check compliance for "
					+ device, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
		}

		// Commands and apps stay null for devices that are not managed; violations, features, API
		// versions, support and Knox are filled for every device.
		StatusResponse statusResponse = new StatusResponse();

		statusResponse.setComplianceViolations(createComplianceViolationReport(device));
		statusResponse.setFeatures(createFeatureList(device));
		statusResponse.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
		if(ManagedState.managed.equals(device.getManagedState())) {
			statusResponse.setCommands(createCommandList(device));
			statusResponse.setApps(createApplicationList(customer, device));
		}
		statusResponse.setSupport(createSupport(customer));
		statusResponse.setKnox(createKnox(customer, device, knoxPremiumKeyChecksumDevice));

		// Stores the next trigger time and resets the last-trigger marker to "0" on every status
		// post.
		scheduleNextMdmAppSyncTrigger(device);
		device.setProperty("Last MDM App Sync Trigger", "0", DevicePropertyType.server);
		
		
		// The iOS check uses null, not emptiness. createCommandList returns an empty list when an
		// active transition's preprocessor yields nothing or fails, and in that case no APNS
		// trigger is sent; Windows below checks emptiness and so covers both cases.
		if(device.getOs().isIosPlatform() && statusResponse.getCommands() == null &&
				DeviceUtils.isAPNSDataAvailable(device)) {

			TriggerMessage triggerMessage = 
					TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY, true);
			sendTriggerMessage(triggerMessage, device);
		}

		if(device.getOs().isWinPhonePlatform() && CollectionUtils.isEmpty(statusResponse.getCommands()) &&
				DeviceUtils.isWNSDataAvailable(device)) {

			triggerSmcViaWns(device);
		}

		// Runs last so the management type reflects all state changes made during this request.
		DeviceUtils.refreshManagementType(device);
		
		LOGGER.info("successfully created status response for " + device);
		
		return Response.ok(statusResponse, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * triggers the smc app via WNS asynchronously
	 * 
	 * @param device
	 */
	@Asynchronous
	public void triggerSmcViaWns(Device device) {
		// Builds the Windows trigger from the device id only; sending failures are logged by
		// sendTriggerMessage and never reach the caller.
		TriggerMessage triggerMessage = TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId());
		sendTriggerMessage(triggerMessage, device);
	}
	
	/**
	 * sends trigger message
	 * 
	 * @param triggerMessage
	 * @param device
	 */
	private void sendTriggerMessage(TriggerMessage triggerMessage, Device device) {
		// A MessagingException is logged (stack trace only at debug level) and swallowed, so a
		// failed push never fails the status request.
		try {
		messagingService.sendTriggerMessage(triggerMessage);
		} catch(MessagingException e) {
			LOGGER.error(String.format("%s: %s", "could not send " + triggerMessage + " to worker for "
					+ device, e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
		}
	}
	
	/**
	 * handles reconfigure smc app transition if existing
	 * 
	 * @param device
	 */
	private void handleReconfigureSmcAppTransition(Device device) {
		// Completes a pending reconfigure transition only if the device is managed at the moment
		// of the call, which makes call order relative to setManagedState significant.
		Transition reconfigureTransition = findActiveTransition(device, TransitionType.reconfigure_smc_app);
		if(reconfigureTransition != null && device.getManagedState().equals(ManagedState.managed)) {
			reconfigureTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
			taskBundleHandler.handleTransitionState(reconfigureTransition);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handlePostServerInformationRequest(final Long deviceId, final String signature, final byte [] data) throws ClientApiOperationException {
		// Uses the same validation, loading and signature order as the status post; the parse
		// result is not used here.
		validateInput(deviceId, signature, data);

		Device device = loadDevice(deviceId);

		validateSignature(device, data, signature);
		LOGGER.info("validated and parsed server information post request of " + device);
		parseServerInformationData(data, device);

		ServerInformationResponse serverInformationResponse = new ServerInformationResponse();
		// Only Android devices get the Samsung SAFE vendor key; for other platforms an empty
		// server information response is returned.
		if(device.getOs().isAndroidPlatform()) {
			SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
			samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
			serverInformationResponse.setSamsungSafeConfiguration(samsungSafeConfiguration);
			LOGGER.info("successfully created server information response including Samsung save configuration for " + device);
		}
		LOGGER.info("successfully created server information response for " + device);
		
		return Response.ok(serverInformationResponse, MediaType.APPLICATION_JSON).build();
	}

	// A status post without a scan result leaves the stored scan result and its details untouched
	// and fires no events.
	private void handleScanResult(Device device, StatusData.ScanResult scanResultReq) throws ClientApiOperationException {
		LOGGER.debug("handleScanResult()");
		if (scanResultReq != null) {

			List<StatusData.ScanDetail> scanDetailsReq = scanResultReq.getScanDetails();

			ScanResult scanResult = device.getScanResult();
			ScanResult oldResult = null;
			// For a device's first scan oldResult stays null, so the event generator sees no
			// previous state to compare against.
			if(scanResult == null) {
				scanResult = new ScanResult();
				device.setScanResult(scanResult);
			} else {
				// scan result is used to generate events, so save old status before deleting and creating new
                // information do not need to be realoaded in detectSmSecStatusChangesAndPostEvents method
                scanResult.getScanDetails().size();  // initialize list for clone
				// Deep copy via Java serialization, so clearing and refilling the live detail set
				// below does not alter the snapshot used for change detection.
				oldResult = SerializationUtils.clone(scanResult);
			}
			
			scanResult.setScanDate(scanResultReq.getScanDate());
			scanResult.setCleanCount(scanResultReq.getCleanCount());
			scanResult.setSuspiciousCount(scanResultReq.getSuspiciousCount());
			scanResult.setMaliciousCount(scanResultReq.getMaliciousCount());
			scanResult.setPuaCount(scanResultReq.getPuaCount());
			scanResult.setLowReputationCount(scanResultReq.getLowReputationCount());
			// Both detection flags are forced on for every reported scan, whatever the client
			// sent.
			scanResult.getScanSettings().setLowRepAppDetectionEnabled(true);
			scanResult.getScanSettings().setPuaDetectionEnabled(true);

			
			// The existing set is cleared and refilled rather than replaced, so every detail
			// reflects only the latest scan.
			Set<ScanDetail> scanDetails = scanResult.getScanDetails();
			if (scanDetails == null) {
				scanDetails = new HashSet<ScanDetail>();
			} else {
				scanDetails.clear();
			}
			
			if(CollectionUtils.isNotEmpty(scanDetailsReq)) {
				for (StatusData.ScanDetail scanDetailReq : scanDetailsReq) {
					ScanDetail scanDetail = new ScanDetail();
					scanDetail.setName(scanDetailReq.getName());
					scanDetail.setIdentifier(scanDetailReq.getIdentifier());
					scanDetail.setVersion(scanDetailReq.getVersion());
					scanDetail.setThreatName(scanDetailReq.getThreatName());
					scanDetail.setThreatId(scanDetailReq.getThreatId());
					// Matching is exact and case-sensitive: "low_rep" maps to lowrep, while
					// "Threat", null or any other value becomes unknown and is logged as an error.
					ThreatType threatType = ThreatType.unknown;
					if("threat".equals(scanDetailReq.getThreatType())) {
						threatType = ThreatType.threat;
					} else if("suspicious".equals(scanDetailReq.getThreatType())) {
						threatType = ThreatType.suspicious;
					} else if("pua".equals(scanDetailReq.getThreatType())) {
						threatType = ThreatType.pua;
					} else if("low_rep".equals(scanDetailReq.getThreatType())) {
						threatType = ThreatType.lowrep;
					} else {
				    	LOGGER.error("delivered threat type is unknown, that should not happen.");
					}
					scanDetail.setThreatType(threatType);
					scanDetail.setThreatLink(scanDetailReq.getThreatLink());
					scanDetails.add(scanDetail);
					// Each detail points back to its owning scan result as well as being in its
					// detail set.
					scanDetail.setScanResult(scanResult);

				}
			}
			
			scanResult.setScanDetails(scanDetails);

			// Called only after the new values are applied, so the generator compares the snapshot
			// against the final state.
			detectSmSecStatusChangesAndPostEvents(oldResult, scanResult, device);


			LOGGER.info("successfully updated scan result for " + device);
		}
	}
	
	void detectSmSecStatusChangesAndPostEvents(final ScanResult oldResult, 
			final ScanResult newResult, final Device device)
	throws ClientApiOperationException {

		// Each generated event is fired individually and synchronously; the generator may throw
		// ClientApiOperationException, which propagates to the status handler.
		List<EventData> eventDataList = smSecEventDataGenerator.generateDifferenceEventData(oldResult, newResult, device);
		for(EventData eventData : eventDataList) {
			eventDataEvents.fire(eventData);
		}
	}

	private void syncInstalledApps(Device device, List<StatusData.InstalledApp> installedAppsFromStatusData) {
		LOGGER.debug("syncInstalledApps()");
		// When the client sends no app list, an empty list is still handed to the synchronizer.
		List<InstalledApp> installedApps = new ArrayList<InstalledApp>();
		if(installedAppsFromStatusData != null ) {
			LOGGER.debug("synchronizing received apps, quantity: " + installedAppsFromStatusData.size());
			for (StatusData.InstalledApp receivedInstalledApp : installedAppsFromStatusData) {
				InstalledApp installedApp = new InstalledApp();
				installedApp.setIdentifier(receivedInstalledApp.getAppIdentifier());
				installedApp.setName(receivedInstalledApp.getAppName());
				installedApp.setVersion(receivedInstalledApp.getVersion());
				// The size is divided by 1024 with integer division: 5,000,000 becomes 4882,
				// values under 1024 become 0, and a missing or zero size stays 0.
				Long appSize = 0L;
				if(receivedInstalledApp.getAppSize() != null && receivedInstalledApp.getAppSize() != 0) {
				    appSize = receivedInstalledApp.getAppSize() / 1024L; 
				}
				installedApp.setAppSize(appSize);
				installedApp.setStatus(receivedInstalledApp.getStatus());
				installedApps.add(installedApp);
			}	
		}
		DeviceSyncTools.synchronizeInstalledApps(device, installedApps);
		LOGGER.info("successfully synchronized installed apps for " + device);
	}

	// A certificate that cannot be parsed or read is logged and skipped; the remaining ones are
	// still synchronized, and with no list an empty one is passed on.
	private void syncInstalledCertificates(Device device, List<StatusData.InstalledCertificate> installedCertsFromStatusData) throws ClientApiOperationException {
		LOGGER.debug("syncInstalledCertificates()");
		List<InstalledCertificate> installedCertificates = new ArrayList<InstalledCertificate>();
		if(installedCertsFromStatusData != null ) {
			LOGGER.debug("synchronizing received certificates, quantity: " + installedCertsFromStatusData.size());
			for (StatusData.InstalledCertificate receivedInstalledCertificate : installedCertsFromStatusData) {
				
				try {
					X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(receivedInstalledCertificate.getCertificateInformation());
					InstalledCertificate installedCert = new InstalledCertificate();
					// The fingerprint is the lowercase hex SHA-256 of the DER encoding, and the
					// same DER bytes are kept Base64-encoded as X509 data.
					installedCert.setFingerprint(DigestUtils.sha256Hex(cert.getEncoded()));
					installedCert.setSubjectDN(cert.getSubjectX500Principal().toString());
					installedCert.setIssuerDN(cert.getIssuerX500Principal().toString());
					installedCert.setValidFrom(cert.getNotBefore());
					installedCert.setValidTo(cert.getNotAfter());
					installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
					installedCert.setCommonName(CertTools.getSubjectCommonName(cert));
				
					// CertTools decides the type; every certificate it does not class as identity
					// is stored as root.
					if(CertTools.isIdentityCertificate(cert)) {
	                   
	                    installedCert.setCertificateType(CertificateType.identity);
					} else {
						installedCert.setCertificateType(CertificateType.root);
					}
				
					installedCertificates.add(installedCert);
				
				} catch (Exception e) {
					String error = "could not sync delivered certificate for " + device;
					LOGGER.error(error, e);
				}

			}	
		}
		DeviceSyncTools.synchronizeInstalledCertificates(device, installedCertificates);
		LOGGER.info("successfully synchronized installed certificates for " + device);
	}
	
	private void syncInstalledProfiles(Device device, List<StatusData.InstalledProfile> installedProfilesFromStatusData) throws ClientApiOperationException {
		LOGGER.debug("syncInstalledProfiles()");
		List<InstalledProfile> installedProfiles = new ArrayList<InstalledProfile>();
		if(installedProfilesFromStatusData != null ) {
			
			// The XML profile is parsed with Simple XML only to read its metadata. The raw bytes,
			// not the parsed object, are AES-encrypted with a key derived per customer and stored
			// as the payload.
			Serializer serializer = new Persister();

			Customer customer = device.getDeviceGroup().getCustomer();
			byte [] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

			LOGGER.debug("synchronizing received profiles, quantity: " + installedProfilesFromStatusData.size());
			for (StatusData.InstalledProfile receivedInstalledProfile : installedProfilesFromStatusData) {
				
				try {
					SMCProfile smcProfile = null;
					try {
						smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(receivedInstalledProfile.getProfile()));

						String encryptedAndEncodedProfile = AES.encryptAndEncode(receivedInstalledProfile.getProfile(), encryptionKey);
						
						// Description and version default to "" when the profile has no meta
						// section or lacks that parameter.
						String description = "";
						String version = "";
						if(smcProfile.getMeta() != null && smcProfile.getMeta().getParameter("description") != null) {
							description = smcProfile.getMeta().getParameter("description").getValue();
						}
						if(smcProfile.getMeta() != null && smcProfile.getMeta().getParameter("version") != null) {
							version = smcProfile.getMeta().getParameter("version").getValue();
						}
						
						InstalledProfile installedProfile = new InstalledProfile();
						installedProfile.setName(smcProfile.getName());
						installedProfile.setDescription(description);
						installedProfile.setIdentifier(smcProfile.getIdentifier());
						installedProfile.setUuid(smcProfile.getUuid());
						installedProfile.setIsManaged(true);
						installedProfile.setPayload(encryptedAndEncodedProfile);
						installedProfile.setVersion(version);
						installedProfile.setContainerProfile(smcProfile.getIsContainerProfile());
						installedProfile.setDevice(device);
						
						installedProfiles.add(installedProfile);

					} catch (EncryptionException e) {
						String error = "could not encrypt android profile payload for android profile with uuid ";
						if(smcProfile != null) {
						    error = error.concat(smcProfile.getUuid());
						}
						LOGGER.error(error, e);
					} catch (Exception e) {
						// Any parse or other failure here skips this profile without logging a
						// stack trace; only encryption failures log the exception.
						String error = "delivered profile payload could not be parsed";
						LOGGER.error(error);
					}
					
				} catch (Exception e) {
					String error = "could not sync delivered profile " + receivedInstalledProfile + " for " + device;
					LOGGER.error(error, e);
				}
			}
			//overwrite encryptionKey array after use
			Arrays.fill(encryptionKey, (byte) 0);
		}
		DeviceSyncTools.synchronizeInstalledProfiles(device, installedProfiles);
		LOGGER.info("successfully synchronized installed profiles for " + device);
	}

	private void updateDeviceOs(Device device, String version, String osPrefix) {
		LOGGER.debug("updateDeviceOs()");
		// The DAO receives the raw release string together with the "Android" prefix and applies
		// the update itself.
		deviceInformationUpdateDAO.updateDeviceOs(device, version, osPrefix);
		LOGGER.info("OS information updated for " + device);
	}

	// Looks the normalized model up by platform, manufacturer and model. When a match has both
	// names, the display model becomes e.g. "Samsung Galaxy S7". When no row exists, one is
	// inserted without those names, so later requests find it but leave the model name unchanged.
	// Any failure is logged and never reaches the caller.
	private void updateModelName(Device device, String modelName, String manufacturer) {
		LOGGER.debug("updateModelName()");
		try {
			//check if model name exists
			TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
			tq.setParameter("paramPlat", device.getOs().getPlatform());
			tq.setParameter("paramManu", manufacturer);
			tq.setParameter("paramModel", modelName);

			List<DeviceModel> result = tq.getResultList();

			if(CollectionUtils.isNotEmpty(result)) {
				String manufacturerName = result.get(0).getManufacturerName();
				String displayName  = result.get(0).getDisplayName();
				
				if(StringUtils.isNotEmpty(manufacturerName) && StringUtils.isNotEmpty(displayName)) {
					device.setModelName(manufacturerName + " " + displayName);
				}
			    LOGGER.info("Model name updated for " + device);
			} else {
				//if no model name exists than create a new database entry
				DeviceModel deviceModel = new DeviceModel();
				deviceModel.setManufacturer(manufacturer);
				deviceModel.setPlatform(device.getOs().getPlatform());
				deviceModel.setModel(modelName);
				deviceModel.setInsertedBy("system");
				deviceModel.setInsertDate(new Date());
				em.persist(deviceModel);
				LOGGER.info("Recognized a new " + deviceModel);
			}
		} catch (Exception e) {
			LOGGER.error("could not update model name for " + device + " and modelName " + modelName, e);
		}
	}

	private List<StatusResponse.ComplianceViolation> createComplianceViolationReport(Device device) {
		LOGGER.debug("createComplianceViolationReport()");
		// Never returns null: no violations give an empty list, and each violation's insert date
		// is sent as epoch milliseconds in a string.
		if(CollectionUtils.isEmpty(device.getComplianceViolations())) {
			return new ArrayList<StatusResponse.ComplianceViolation>();
		}
		List<StatusResponse.ComplianceViolation> violations = 
				new ArrayList<StatusResponse.ComplianceViolation>(device.getComplianceViolations().size());
		for(ComplianceViolation v : device.getComplianceViolations()) {
			StatusResponse.ComplianceViolation violation = new StatusResponse.ComplianceViolation(v.getType().name(), v.getInfo(),
					String.valueOf(v.getInsertDate().getTime()));
			violations.add(violation);
		}
		LOGGER.info("created compliance violation report for " + device);
		return violations;
	}

	private List<String> createFeatureList(Device device) {
		
		LOGGER.debug("createFeatureList()");
		
		List<String> features = new ArrayList<String>();
		
		// These three features are sent to every device; the three app features are added only for
		// managed devices.
		features.add("support");
		features.add("messages");
		features.add("compliance_violations");
		
		Customer customer = device.getDeviceGroup().getCustomer();
		// Locate is offered when either customer property is true, and only for managed devices.
		boolean locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue(
				"general.allowAdminLocate")) ||
				BooleanParser.isValueTrue(customer.getPropertyValue(
						"general.locate"));
		if(ManagedState.managed.equals(device.getManagedState())) {
			features.add("enterprise_apps");
			features.add("app_protection");
			features.add("app_control");
			if(locateForAdminAllowed) {
				features.add("locate");
			}
		}
		LOGGER.info("created feature list for " + device);
		return features;
	}

	private StatusResponse.Knox createKnox(Customer customer, Device device, String knoxPremiumKeyChecksumDevice) throws ClientApiOperationException {
		LOGGER.debug("createKnox()");
		StatusResponse.Knox knox = null;
		// The Knox section is produced only for Knox-capable devices whose customer has a license
		// key.
		if(DeviceUtils.isKnoxAvailable(device)) {
			String knoxPremiumKey = customer.getPropertyValue("samsung.knox.licenseKey");
			if(knoxPremiumKey != null) {
				String knoxPremiumKeyChecksumCurrent = DigestUtils.sha256Hex(knoxPremiumKey);
				// The key is sent only when the device's checksum is missing or differs from the
				// lowercase hex SHA-256 of the current key; a device already holding this key gets
				// a null Knox section.
				if(knoxPremiumKeyChecksumDevice == null || !knoxPremiumKeyChecksumDevice.equals(knoxPremiumKeyChecksumCurrent)) {
					Certificate clientCert = loadClientCertificate(device);
					byte [] knoxPremiumKeyEncrypted = null;
					try {
						// The key is RSA-encrypted with the public key of the device's client
						// certificate, so only that device can decrypt it.
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
						cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());
						knoxPremiumKeyEncrypted = cipher.doFinal(knoxPremiumKey.getBytes(StandardCharsets.UTF_8));
					} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException e) {
						String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
						LOGGER.error(error, e);
						Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
						throw new ClientApiOperationException(error, response);
					} catch(Exception e) {
						String error = "could not encrypt knox premium license key for device: " + device;  
						LOGGER.error(error, e);
						Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
						throw new ClientApiOperationException(error, response);
					}
					
					knox = new StatusResponse.Knox();
					knox.setPremiumLicenseKey(knoxPremiumKeyEncrypted);
					
                }
				LOGGER.info("created Knox section for " + device);
            }
	    }
		return knox;
	}

	private StatusResponse.Support createSupport(Customer customer) {
		LOGGER.debug("createSupport()");
		StatusResponse.Support support = new StatusResponse.Support();
		// Each field is a customer "tc." property, and any property that is not set is passed on
		// as null.
		support.setFirstName(customer.getPropertyValue("tc.firstName"));
		support.setLastName(customer.getPropertyValue("tc.lastName"));
		support.setEmail(customer.getPropertyValue("tc.email"));
		support.setAdditionalInformation(customer.getPropertyValue("tc.info"));
		support.setPhoneNumber(customer.getPropertyValue("tc.phone"));
		support.setMobileNumber(customer.getPropertyValue("tc.mobile"));
		return support;
	}

	private List<StatusResponse.Application> createApplicationList(Customer customer, Device device) throws ClientApiOperationException {
		LOGGER.debug("createApplicationList()");
		List<StatusResponse.Application> returner = null;
		// A fresh token is made and stored on every call, replacing the previous one. Every
		// download link built below embeds the token, so links from earlier responses carry the
		// old token.
		String securityToken = generateSecurityTokenForDownload();
		device.setProperty("appDownloadSecurtiyToken", securityToken, DevicePropertyType.server);
		Set<App> result = device.getDeviceGroup().getRecommendedApps();
		String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
		// Apps for other platforms, and apps that are neither recommended nor required, are
		// skipped; the method returns null if no app qualifies.
		for(App app : result) {
			if(!ManagedObjectUtils.getOsPlatform(app).equals(device.getOs().getPlatform())) {
				continue;
			}
			AppRecommendedStatus recommendedStatus = ManagedObjectUtils.determineAppRecommendedStatus(app);
			if(AppRecommendedStatus.recommended.equals(recommendedStatus) || 
					AppRecommendedStatus.recommended_managed.equals(recommendedStatus) ||
					AppRecommendedStatus.required.equals(recommendedStatus) || 
					AppRecommendedStatus.required_managed.equals(recommendedStatus)
			){
				
				if(returner == null) {
					returner = new ArrayList<StatusResponse.Application>();
				}
				StatusResponse.Application applicationForResponse = new StatusResponse.Application();
				applicationForResponse.setName(app.getName());
				applicationForResponse.setDescription(app.getDescription());
				applicationForResponse.setVersion(app.getVersion());
				applicationForResponse.setRecommended(AppRecommendedStatus.recommended.equals(recommendedStatus) || AppRecommendedStatus.recommended_managed.equals(recommendedStatus));
				applicationForResponse.setRequired(AppRecommendedStatus.required.equals(recommendedStatus) || AppRecommendedStatus.required_managed.equals(recommendedStatus));
				applicationForResponse.setContainerApp(isContainerOnlyApp(app));


				String url;
				// Managed variants get a managed link except on Windows Phone. Otherwise an
				// explicit file URL wins, iOS files get an install-manifest link, and everything
				// else gets a plain download link.
				if( (AppRecommendedStatus.required_managed.equals(recommendedStatus) || AppRecommendedStatus.recommended_managed.equals(recommendedStatus))
						&& !device.getOs().isWinPhonePlatform()) {
					url = DownloadLinkBuilder.createLinkManagedRequiredApp(customerFqdn, app.getManagedObjectId(), device.getDeviceId(), securityToken);
				} else {
					if(StringUtils.isNotEmpty(app.getFileUrl())) {
						url = app.getFileUrl();
					} else if (AppType.iosFile.equals(app.getAppType())) {
						try {
							url = DownloadLinkBuilder.createLinkForInstallAppManifest(customerFqdn, 
									app.getManagedObjectId(), device.getDeviceId(), securityToken);
						} catch(UnsupportedEncodingException e) {
							String error = "could not create ipa manifest download url";
							LOGGER.error(String.format("%s: %s", error, e.getMessage()));
							throw new ClientApiOperationException(error, e, Response.serverError().build());
						}
					} else {
						url = DownloadLinkBuilder.createLinkForDownloadApp(customerFqdn, 
								app.getManagedObjectId(), device.getDeviceId(), securityToken);
					}
				}
				applicationForResponse.setDownloadLink(url);
				returner.add(applicationForResponse);
			}
		}
		LOGGER.info("created recommended/required app list for " + device);
		return returner;
	}
	
	protected String generateSecurityTokenForDownload() {
		// Produces a 32-character string of decimal digits; being protected, it can be overridden
		// to control the token.
		return SecureRandomStringUtils.randomNumeric(32);
	}
	
	private List<Command> createCommandList(Device device) throws ClientApiOperationException {
        LOGGER.debug("createCommandList()");
		List<Command> commandList = null;
		
		// When the flag is set, a gcmUnregister command with a fixed UUID is queued first and the
		// flag is cleared, so it is sent only once.
		if(device.getOs().isAndroidPlatform() &&
				BooleanParser.isValueTrue(device.getPropertyValue("GCM Re-registration needed"))) {
			commandList = new ArrayList<Command>();
			String commandUUID = new UUID(0L, 1018L).toString();
			Command command = new Command();
			command.setCommand("gcmUnregister");
			command.setCommandUuid(commandUUID);
			command.setReferenceId("ignore-results");
			commandList.add(command);
			device.removeProperty("GCM Re-registration needed");
		}
		
		if(this.transitonsPreProcessors != null && 
				this.transitonsPreProcessors.entrySet() != null &&
				!this.transitonsPreProcessors.isEmpty()) {
			for(Entry<TransitionType, Method> entry : this.transitonsPreProcessors.entrySet()) {
				TransitionType transitionType = entry.getKey();
				Method preProcessTransitionMethod = entry.getValue();
				// A transition type is handled only if its preprocessor is allowed for the
				// device's platform and the device has an active transition whose command was not
				// yet sent.
				if(isMethodAccessibleForOsPlatform(preProcessTransitionMethod, device.getOs().getPlatform())) {
					Transition activeTransition = findActiveCommandNotSentToTheDeviceTransition(device, transitionType);
					if(activeTransition != null) {
						if(commandList == null) {
							commandList = new ArrayList<Command>();
						}
						try {
							// The preprocessor is called with (transition, device) and its
							// exceptions arrive wrapped by reflection. A null result adds nothing
							// but still leaves an empty list behind, and a result that is not a
							// Command is treated as a failure.
							Object resultObj = preProcessTransitionMethod.invoke(statusCommandProcessor, activeTransition, device);
							if(resultObj != null) {
								if(resultObj instanceof Command) {
									commandList.add(Command.class.cast(resultObj));	
								} else {
									throw new CascadedNotRollbackedException("preProcess method returned unexpected type");
								}
							}
						} catch(Exception e) {
							LOGGER.error("could not create command for " + device + " with " + activeTransition +
									" and transitiontype \"" + transitionType + "\"", e);
							// Every failure marks the transition completely failed with code -27
							// unless it already is, and the finally block passes the transition to
							// the handler on success and failure alike.
							if(!activeTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
							    activeTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
							}
						} finally {
							taskBundleHandler.handleTransitionState(activeTransition);
						}
					}
				}
			}
		}
		
		if(LOGGER.isDebugEnabled()) {
			if(commandList != null) {
				// Commands are serialized to JSON only when debug logging is on, and serialization
				// errors never affect the response.
				ObjectMapper jacksonMapper = new ObjectMapper();
				for(Command command : commandList) {
					try {
						LOGGER.debug(jacksonMapper.writeValueAsString(command));
					} catch(JsonProcessingException e) {
						LOGGER.debug("debugging command could not be processed", e);
					}
				}
			} else {
				LOGGER.debug("no commands found to deliver to client side");
			}
		}
        LOGGER.info("created command list for " + device);
		return commandList;
	}
	
	private boolean isContainerOnlyApp(final App app) {
		// The app counts as container-only when its AndroidAppContainerOnlyInstall property parses
		// as true.
		return BooleanParser.isValueTrue(app.getPropertyValue("AndroidAppContainerOnlyInstall"));
	}

	private void scheduleNextMdmAppSyncTrigger(Device device) {
		LOGGER.debug("scheduleNextMdmAppSyncTrigger()");
		// The default offset is 24 hours in milliseconds (86,400,000).
		long offset = 24*60*60*1000;
		
		ComplianceCriteriaSet criteriaSet;
		// The compliance criteria set is chosen by device owner, and the criterion by platform;
		// other platforms keep the default offset.
		if(DeviceOwner.corporate.equals(device.getDeviceOwner())) {
			criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
		} else {
			criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
		}
		ComplianceCriteria criterion = null;
		if(device.getOs().isAndroidPlatform()) {
			criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.android);
		} else if (device.getOs().isIosPlatform()) {
			criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, OsPlatform.ios);
		} else if (device.getOs().isWinPhonePlatform()) {
			criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, OsPlatform.windowsphone);
		}
		// A "-1" or missing value keeps the default. Otherwise 95% of the criterion, read as
		// milliseconds, is used, e.g. "3600000" gives 3420000; an unparsable value is logged and
		// the default is kept.
		if(criterion != null && criterion.getValue() != null && !"-1".equals(criterion.getValue())) {
			try {
				long maxDiff = Long.parseLong(criterion.getValue());
				offset = (long) (maxDiff * 0.95d);
			} catch(NumberFormatException e) {
				LOGGER.error("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
			}
		}
		long nextMdmAppSyncTrigger = System.currentTimeMillis() + offset;
		LOGGER.debug("next scheduled app sync trigger for " + device + " is at " + new Date(nextMdmAppSyncTrigger));
		// The absolute trigger time is stored in epoch milliseconds as a server property.
		device.setProperty("Next MDM App Sync Trigger", String.valueOf(nextMdmAppSyncTrigger), DevicePropertyType.server);
	}
	
	@Override
	protected Logger getLogger() {
		// Supplies this class's logger to the base class.
		return LOGGER;
	}
}
