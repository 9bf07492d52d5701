/*
 * Handles an app's signed status and server-information posts for a device: it checks and parses
 * the request, writes the reported data onto the Device entity, and answers with JSON. A status
 * post runs in a fixed order: device and SMC-app properties, the malware scan result,
 * platform-specific work (push tokens, managed state, enrollment and reconfigure transitions,
 * model and OS, apps, certificates, profiles), then last-seen dates and a compliance check. The
 * response is then built from the updated device: violations, features, commands and apps for
 * managed devices, support contacts and an optional encrypted Knox key. Commands come from
 * transition pre-processor methods that are found by reflection after construction and invoked on
 * the injected processor. Finally the next sync trigger time is stored, and when no commands go
 * out an APNS or WNS wake-up is started.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceInformationUpdateBean;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.wns.WNSConnectionManager;
import com.dalvavio.mobilecontrol.server.wns.WNSTriggerResult;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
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
import org.apache.commons.lang.RandomStringUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Methods run outside a transaction by default, while the two public request handlers each start a
 * new one. The private helpers are called directly, so they run inside that handler's transaction.
 */
@Stateless
@Interceptors(
        value = {
                DebugMethodCallInterceptor.class
        }
)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class StatusBean extends BeanBase implements Serializable {

    private static final long serialVersionUID = -734230857527727028L;

    // Delay in milliseconds passed to the APNS manager when the MDM push is scheduled at the end
    // of a status request.
    private static final long APNS_TRIGGER_DELAY = 5000l; // 5 sec

    // A single instance is shared by all bean instances and calls, and it is the random source for
    // generateSecurityTokenForDownload.
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Inject
    private Logger logger;

    // Target object for the reflective pre-processor calls in createCommandList.
    @Inject
    private StatusCommandPreProcessor statusCommandProcessor;


    @Inject
    private DeviceInformationUpdateBean deviceInformationUpdateBean;

    @Inject
    private Event<ComplianceEvent> complianceCheckEvent;


    // Receives each transition that this bean completes or that reaches a final state while its
    // command is being created.
    @Inject
    private TransitionStateHandler taskBundleHandler;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private APNSConnectionManager apnsConnectionManager;

    @Inject
    private WNSConnectionManager wnsConnectionManager;

    // Used to obtain this bean's container proxy, so that the asynchronous WNS trigger goes
    // through the container.
    @Resource
    private SessionContext statusSessionContext;

    // Filled once in init and only read afterwards. It maps each transition type to the public
    // StatusCommandPreProcessor method that turns an active transition of that type into a
    // Command, so a type with no annotated method never produces a command here.
    private Map<TransitionType, Method> transitonsPreProcessors;

    // Runs after injection. getMethods lists public methods, inherited ones included, and only
    // those carrying TransitionPreProcessMethod are kept. If two methods declare the same type,
    // the one visited last replaces the earlier one, and getMethods does not specify a visiting
    // order.
    @PostConstruct
    private void init() {
        logger.debug("init()");
        transitonsPreProcessors = new HashMap<>();
        Method[] methods = StatusCommandPreProcessor.class.getMethods();
        for (Method m : methods) {
            TransitionPreProcessMethod preProcess =
                    m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }

    }

    /**
     * Processes posted status data, updates device information and returns list of compliance
     * violations, commands and apps to the client.
     *
     * @param deviceId  The ID of the sending device.
     * @param signature Signature of the post data.
     * @param data      The post data as byte array.
     * @return A response object that includes the status response as application/json string.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        // The device has to be loaded before the signature check because validateSignature takes
        // it. The body is parsed only after both calls have returned.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        StatusData statusData = parseStatusData(data, device);
        logger.info("validated and parsed post status request of " + device);

        // Set or update specific device  properties (non-SMC)
        Customer customer = device.getDeviceGroup().getCustomer();
        // Not stored as a property; it is kept only so that createKnox can compare it with the
        // customer's current key later in this request.
        String knoxPremiumKeyChecksumDevice = null;
        // A null information map skips the whole block. Keys are matched case-insensitively, a few
        // are renamed or routed to other property types, and every unmatched key is stored under
        // its own name as a device property.
        if (statusData.getDeviceInformation() != null) {
            for (Entry<String, String> entry :
                    statusData.getDeviceInformation().entrySet()) {
                if ("Wi-Fi MAC address".equalsIgnoreCase(entry.getKey())) {
                    // Everything except letters and digits is dropped before upper-casing, so
                    // "aa:bb:cc:dd:ee:ff" is stored as "AABBCCDDEEFF".
                    String wifiMac = entry.getValue().toString().replaceAll("[^A-Za-z0-9]", "")
                            .toUpperCase();
                    device.setProperty("Wi-Fi MAC address", wifiMac,
                            DevicePropertyType.device);
                } else if ("root_status".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Root status", entry.getValue(), DevicePropertyType.device);
                } else if ("side_loading_allowed".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Install non-market apps", entry.getValue(),
                            DevicePropertyType.device);
                } else if ("adb_enabled".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Android Debug Bridge enabled", entry.getValue(),
                            DevicePropertyType.device);
                } else if ("location".equalsIgnoreCase(entry.getKey())) {
                    // Besides the location itself, the server time of this request is stored in
                    // epoch milliseconds as locationSyncDate.
                    device.setProperty("locationSyncDate", String.valueOf((new Date()).getTime()),
                            DevicePropertyType.device);
                    device.setProperty(entry.getKey(), entry.getValue(), DevicePropertyType.device);
                } else if ("knox_premium_license_key_checksum".equalsIgnoreCase(entry.getKey())) {
                    knoxPremiumKeyChecksumDevice = entry.getValue();
                } else if ("env_activesyncID".equalsIgnoreCase(entry.getKey())) {
                    // Both ActiveSync IDs are stored as custom properties, not device properties.
                    device.setProperty("ActiveSync ID", entry.getValue(), DevicePropertyType.custom);
                } else if ("env_activesyncID_knox".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("ActiveSync ID KNOX", entry.getValue(),
                            DevicePropertyType.custom);
                } else {
                    device.setProperty(entry.getKey(), entry.getValue(),
                            DevicePropertyType.device);
                }
            }
        }
        logger.info("updated device information of " + device);

        // Set or update smc client properties on the device
        for (Entry<String, String> entry : statusData.getSmcAppInformation().entrySet()) {
            // Each SMC app key is stored with a smc_app. prefix, so a key named version becomes
            // the property smc_app.version.
            String key = "smc_app.";
            key = key.concat(entry.getKey());
            device.setProperty(key, entry.getValue(), DevicePropertyType.device);
        }
        logger.info("updated smc app information of " + device);

        // A null scan result leaves the stored one unchanged.
        handleScanResult(device, statusData.getScanResult());

        // The APNS token is stored before the state check. This check sits outside the platform
        // chain below, so it applies to every iOS post that carries APNS data.
        if (device.getOs().isIosPlatform() && statusData.getApns() != null) {
            device.setProperty("APNS Device Token", statusData.getApns().getDeviceToken(),
                    DevicePropertyType.device);

            // an iOS device may still send a status post request after it was wiped or
            // decommissioned, in that case the request is aborted here.
            if (ManagedState.decommissioned.equals(device.getManagedState())
                    || ManagedState.wiped.equals(device.getManagedState())) {

                // The not-found body is wrapped in a 200 response, and the thrown exception
                // carries this prepared response.
                Response response = Response
                        .ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON)
                        .build();

                throw new ClientApiOperationException("device with id " + deviceId + " seems to be"
                        + " wiped or decommissioned, so status request is not valid",
                        response);
            }
        }
        // Only one branch of this chain runs. The later branches test for Windows Phone or iOS, so
        // an Android post without GCM data matches none of them, and its managed state,
        // transitions, model, OS and installed items are left as they were.
        if (device.getOs().isAndroidPlatform() && statusData.getGcm() != null) {
            device.setProperty("GCM Registration ID", statusData.getGcm().getRegistrationId(),
                    DevicePropertyType.device);
            device.setProperty("GCM Registration Status",
                    statusData.getGcm().getRegistrationStatus(), DevicePropertyType.device);

            // Update the managed state
            device.setManagedState(statusData.isFullyManaged() ? ManagedState.managed
                    : ManagedState.notManaged);

            // Once the state has been set from the post, a managed device drops any stored
            // unmanaged_reason. A not-managed device that reported reasons gets them joined by
            // commas, for example ["a", "b"] becomes "a,b"; an empty reason list stores an empty
            // string.
            if (device.getManagedState().equals(ManagedState.managed) &&
                    device.getPropertyValue("unmanaged_reason") != null) {
                device.removeProperty("unmanaged_reason");
            } else if (device.getManagedState().equals(ManagedState.notManaged) &&
                    statusData.getUnmanagedReason() != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String unmanagedReason : statusData.getUnmanagedReason()) {
                    stringBuilder.append(unmanagedReason);
                    stringBuilder.append(",");
                }
                // Removes the comma added after the last reason. The length check keeps an empty
                // list from failing on deleteCharAt.
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                device.setProperty("unmanaged_reason", stringBuilder.toString(),
                        DevicePropertyType.device);
            }

            // The enroll transition is completed only when the device reports itself fully
            // managed, and handleTransitionState then processes the finished transition.
            Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
            if (activeTransition != null && device.getManagedState().equals(ManagedState.managed)) {
                activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                // When DeviceUtils reports an ActiveSync ID reset for this device, the custom
                // ActiveSync ID is blanked as enrollment completes.
                if (DeviceUtils.isActiveSyncIdReset(device)) {
                    device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
                }
                taskBundleHandler.handleTransitionState(activeTransition);
            }

            // Update the device model
            String modelName = device.getPropertyValue("build_model");
            String deviceName = device.getPropertyValue("build_device");
            String manufacturer = device.getPropertyValue("build_manufacturer");
            if (modelName != null && manufacturer != null && deviceName != null) {
                String modelNormalized = deviceName.toLowerCase() + "/" + modelName.toLowerCase();
                String manufacturerNormalized = manufacturer.toLowerCase();
                device.setProperty("ModelMapperModel", modelNormalized,
                        DevicePropertyType.server);
                device.setProperty("ModelMapperManufacturer",
                        manufacturerNormalized, DevicePropertyType.server);
                updateModelName(device, modelNormalized, manufacturerNormalized);
            }
            // The OS is updated only when the release version was reported.
            String osVersion = device.getPropertyValue("build_version_release");
            if (osVersion != null) {
                updateDeviceOs(device, osVersion, "Android");
            }

            // Sync the various items on the device
            syncInstalledApps(device, statusData.getInstalledApps());
            syncInstalledCertificates(device, statusData.getInstalledCertificates());
            syncInstalledProfiles(device, statusData.getInstalledProfiles());


        } else if (device.getOs().isWinPhonePlatform()) {

            // A Windows Phone device counts as enrolled only once OmaDmBootstrapped is true. At
            // that point the enroll transition completes and the device becomes managed.
            if (BooleanParser.isValueTrue(device.getPropertyValue("OmaDmBootstrapped"))) {
                Transition activeTransition = this.findActiveTransition(device, TransitionType.enroll);
                if (activeTransition != null) {
                    activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                    this.taskBundleHandler.handleTransitionState(activeTransition);
                }
                // The reconfigure check runs before the state is set to managed, so the transition
                // completes here only if the device was already managed before this request.
                handleReconfigureSmcAppTransition(device);
                device.setManagedState(ManagedState.managed);
            }

        } else if (device.getOs().isIosPlatform() && BooleanParser
                .isValueTrue(device.getPropertyValue("iOS auto enrolled device needs smc app"))) {
            // The flag is removed after this post, so later posts take the plain iOS branch unless
            // the flag is set again. As in the Windows Phone branch, the reconfigure check runs
            // before the state is set to managed.
            logger.info("auto enrolled " + device + " is now managed");
            handleReconfigureSmcAppTransition(device);
            device.setManagedState(ManagedState.managed);
            device.removeProperty("iOS auto enrolled device needs smc app");

        } else if (device.getOs().isIosPlatform()) {

            handleReconfigureSmcAppTransition(device);

        }

        // Both dates are set before the compliance check, so they are already current when the
        // device is checked.
        device.setLastSeenDate(new Date());
        device.setLastAppSyncDate(new Date());

        // Check compliance parameters
        ComplianceChecker checker = new ComplianceChecker();
        // A failed check is logged and reported as an error event under the same random id. It
        // does not abort the request, so a response is still built.
        try {
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (ComplianceCheckException e) {
            String errid = UUID.randomUUID().toString();
            final String msg = "could not check compliance for ";
            logger.error("[id=" + errid + "] " + msg + device);
            errorEvent.fire(new ErrorEvent(e, new Date(), customer.getName(), null, device,
                    ErrorEvent.Severity.HIGH, "could not check compliance for " + device,
                    ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
        }

        // create response
        StatusResponse statusResponse = new StatusResponse();
        // The response is built from the device after all the updates above.
        statusResponse.setComplianceViolations(createComplianceViolationReport(device));
        statusResponse.setFeatures(createFeatureList(device));
        statusResponse.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);

        // For a device that is not managed, commands and apps stay unset (null) rather than empty.
        if (ManagedState.managed.equals(device.getManagedState())) {
            // commands are only accepted when the device is managed
            statusResponse.setCommands(createCommandList(device));

            // apps are only returned if the device is managed
            statusResponse.setApps(createApplicationList(customer, device));
        }
        statusResponse.setSupport(createSupport(customer));

        // only when the knox premium key differs from the one on the device the related field
        // in the status response will be filled with the encrypted key. Otherwise the field
        // will contain null.
        statusResponse.setKnox(createKnox(customer, device, knoxPremiumKeyChecksumDevice));

        // calculate and save time stamp for next sync trigger
        scheduleNextMdmAppSyncTrigger(device);


        /*
        * reset the timestamp of the last mdm app sync trigger to 0.
        */
        device.setProperty("Last MDM App Sync Trigger", "0", DevicePropertyType.server);

        // trigger mdm via apns, if no command will be send in the status response.
        if (device.getOs().isIosPlatform() && statusResponse.getCommands() == null &&
                DeviceUtils.isAPNSDataAvailable(device)) {

            // Instead of sending the mpn directly, a delayed push notification is scheduled.
            apnsConnectionManager.scheduleMDMPushNotification(deviceId, true, APNS_TRIGGER_DELAY);
        }

        // The APNS check above needs the command list to be null, but the WNS trigger also fires
        // for an empty list. As a result, an iOS device whose list exists but is empty gets no
        // APNS push.
        if (device.getOs().isWinPhonePlatform()) {
            if ((statusResponse.getCommands() == null ||
                    statusResponse.getCommands().isEmpty()) &&
                    DeviceUtils.isWNSDataAvailable(device)) {
                // Calling through the business object lets the container run triggerSmcViaWns
                // asynchronously. A plain this-call would bypass the container and wait here for
                // the WNS result.
                statusSessionContext.getBusinessObject(StatusBean.class).triggerSmcViaWns(device);
            }
        }


        logger.info("successfully created status response for " + device);
        return Response.ok(statusResponse, MediaType.APPLICATION_JSON).build();
    }

    // Runs on a container thread after the caller has moved on. The outcome is only logged, and
    // any result other than a received notification counts as a failure.
    @Asynchronous
    public void triggerSmcViaWns(Device device) {
        WNSTriggerResult result = wnsConnectionManager.triggerDevice(device);
        if (result != WNSTriggerResult.SUCCESS_NOTIFICATION_RECEIVED) {
            logger.error("could not send SMC wns trigger for " + device + ". Trigger result is " +
                    result);
        }
    }

    // Completes an active reconfigure_smc_app transition only for a device already in the managed
    // state; otherwise the transition is left untouched.
    private void handleReconfigureSmcAppTransition(Device device) {
        Transition reconfigureTransition = findActiveTransition(device,
                TransitionType.reconfigure_smc_app);
        if (reconfigureTransition != null &&
                (device.getManagedState().equals(ManagedState.managed))) {
            reconfigureTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            taskBundleHandler.handleTransitionState(reconfigureTransition);
        }
    }

    /**
     * Processes posted server information request and returns the server information.
     *
     * @param deviceId  The ID of the sending device.
     * @param signature Signature of the post data.
     * @param data      The post data as byte array.
     * @return A response object that includes the server information response as
     * application/json string.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {

        // Uses the same check order as the status request: input, device, signature, then parsing.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        logger.info("validated and parsed server information post request of " + device);

        // parse post data
        parseServerInformationData(data, device);

        // create response
        ServerInformationResponse serverInformationResponse = new ServerInformationResponse();
        // Only Android devices receive the Samsung SAFE license key from the system configuration.
        // For other platforms this code sets no fields on the response.
        if (device.getOs().isAndroidPlatform()) {
            SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            serverInformationResponse.setSamsungSafeConfiguration(samsungSafeConfiguration);
            logger.info("successfully created server information response including Samsung save "
                    + "configuration for " + device);
        }
        logger.info("successfully created server information response for " + device);
        return Response.ok(serverInformationResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Method to handle the received {@link StatusData.ScanResult} object of a post status request.
     *
     * @param device          The affected {@link Device}.
     * @param scanResultReq The received {@link StatusData.ScanResult} wrapper object from a post status
     *                      request.
     */
    private void handleScanResult(Device device, StatusData.ScanResult scanResultReq) {

        logger.debug("handleScanResult()");
        // The posted counts overwrite the stored ones. The existing detail list is cleared and
        // refilled rather than replaced, so the collection already held by the scan result is
        // reused. A null or empty posted detail list therefore leaves the stored details empty.
        if (scanResultReq != null) {
            // get received scan details
            List<StatusData.ScanDetail> scanDetailsReq = scanResultReq.getScanDetails();

            // get real object
            ScanResult scanResult = device.getScanResult();
            if (scanResult == null) {
                // create a new instance and associate to the device
                scanResult = new ScanResult();
                device.setScanResult(scanResult);
            }
            scanResult.setScanDate(scanResultReq.getScanDate());
            scanResult.setCleanCount(scanResultReq.getCleanCount());
            scanResult.setSuspiciousCount(scanResultReq.getSuspiciousCount());
            scanResult.setMaliciousCount(scanResultReq.getMaliciousCount());
            scanResult.setPuaCount(scanResultReq.getPuaCount());
            scanResult.setLowReputationCount(scanResultReq.getLowReputationCount());
            List<ScanDetail> scanDetails = scanResult.getScanDetails();
            if (scanDetails == null) {
                // set associated scan details list
                scanDetails = new ArrayList<>();
            } else {
                // clear existing list
                scanDetails.clear();
            }

            // add all incoming object as associated scan detail entities
            if (scanDetailsReq != null && !scanDetailsReq.isEmpty()) {
                ScanDetail scanDetail = null;
                for (StatusData.ScanDetail scanDetailReq : scanDetailsReq) {
                    scanDetail = new ScanDetail();
                    scanDetail.setName(scanDetailReq.getName());
                    scanDetail.setIdentifier(scanDetailReq.getIdentifier());
                    scanDetail.setVersion(scanDetailReq.getVersion());
                    scanDetail.setThreatName(scanDetailReq.getThreatName());
                    scanDetail.setThreatId(scanDetailReq.getThreatId());
                    // Threat types are matched case-sensitively, and any other value, null
                    // included, is logged and stored as unknown. For example, "low_rep" maps to
                    // lowrep, but "LOW_REP" maps to unknown.
                    ThreatType threatType = ThreatType.unknown;
                    if ("threat".equals(scanDetailReq.getThreatType())) {
                        threatType = ThreatType.threat;
                    } else if ("suspicious".equals(scanDetailReq.getThreatType())) {
                        threatType = ThreatType.suspicious;
                    } else if ("pua".equals(scanDetailReq.getThreatType())) {
                        threatType = ThreatType.pua;
                    } else if ("low_rep".equals(scanDetailReq.getThreatType())) {
                        threatType = ThreatType.lowrep;
                    } else {
                        logger.error("delivered threat type is unknown, that should not happen.");
                    }
                    scanDetail.setThreatType(threatType);
                    scanDetail.setThreatLink(scanDetailReq.getThreatLink());

                    scanDetails.add(scanDetail);
                    // Each detail is added to the list and also given a back reference to its scan
                    // result.
                    scanDetail.setScanResult(scanResult);
                }
            }
            scanResult.setScanDetails(scanDetails);
            logger.info("successfully updated scan result for " + device);
        }
    }

    /**
     * Methode to synchronize the installed apps list on the device with the installed apps list
     * that is delivered by the device with the status request message.
     *
     * @param installedAppsFromStatusData A List containing the installed apps delivered by the
     *                                    device.
     */
    private void syncInstalledApps(Device device, List<StatusData.InstalledApp>
            installedAppsFromStatusData) {
        logger.debug("syncInstalledApps()");
        // The list is rebuilt from the post on every call. When no apps are posted, an empty list
        // is still passed to DeviceSyncTools.
        List<InstalledApp> installedApps = new ArrayList<>();

        if (installedAppsFromStatusData != null) {
            logger.debug("synchronizing received apps, quantity: "
                    + installedAppsFromStatusData.size());

            for (StatusData.InstalledApp receivedInstalledApp : installedAppsFromStatusData) {

                InstalledApp installedApp = new InstalledApp();
                installedApp.setIdentifier(receivedInstalledApp.getAppIdentifier());
                installedApp.setName(receivedInstalledApp.getAppName());
                installedApp.setVersion(receivedInstalledApp.getVersion());
                // The posted size is divided by 1024 with integer division, so 5000 becomes 4 and
                // anything under 1024 becomes 0. A null or zero size is stored as 0.
                Long appSize = 0L;
                if (receivedInstalledApp.getAppSize() != null && receivedInstalledApp
                        .getAppSize() != 0L) {
                    appSize = (receivedInstalledApp.getAppSize() / 1024);
                }
                installedApp.setAppSize(appSize);
                installedApp.setStatus(receivedInstalledApp.getStatus());

                installedApps.add(installedApp);
            }
        }


        DeviceSyncTools.synchronizeInstalledApps(device, installedApps);

        logger.info("successfully synchronized installed apps for " + device);
    }

    private void syncInstalledCertificates(Device device,
                                           List<StatusData.InstalledCertificate> installedCertsFromStatusData)
            throws ClientApiOperationException {

        logger.debug("syncInstalledCertificates()");
        List<InstalledCertificate> installedCertificates = new ArrayList<>();
        if (installedCertsFromStatusData != null) {
            logger.debug("synchronizing received certificates, quantity: "
                    + installedCertsFromStatusData.size());

            for (StatusData.InstalledCertificate receivedInstalledCertificate :
                    installedCertsFromStatusData) {
                // A certificate that fails to parse, cast or hash is logged and skipped, and the
                // remaining certificates are still synced.
                try {
                    X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(
                            receivedInstalledCertificate.getCertificateInformation());
                    // The fingerprint is the SHA-256 digest of the certificate's DER encoding,
                    // stored as hex. The same DER bytes are also kept Base64-encoded as the X.509
                    // data.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(cert.getEncoded());
                    byte[] fingerprint = md.digest();

                    InstalledCertificate installedCert = new InstalledCertificate();
                    installedCert.setFingerprint(StringUtils.byteToHexStr(fingerprint));
                    installedCert.setSubjectDN(cert.getSubjectDN().toString());
                    installedCert.setIssuerDN(cert.getIssuerDN().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    installedCert.setCommonName(CertTools.getCommonName(cert));

                    // Any certificate that CertTools does not classify as an identity certificate
                    // is stored as a root certificate.
                    if (CertTools.isIdentityCertificate(cert)) {
                        installedCert.setCertificateType(CertificateType.identity);
                    } else {
                        installedCert.setCertificateType(CertificateType.root);
                    }

                    installedCertificates.add(installedCert);
                } catch (Exception e) {
                    String error = "could not sync delivered certificate for " + device;
                    logger.error(error, e);
                }
            }

        }

        DeviceSyncTools.synchronizeInstalledCertificates(device, installedCertificates);
        logger.info("successfully synchronized installed certificates for " + device);
    }

    private void syncInstalledProfiles(Device device, List<StatusData.InstalledProfile>
            installedProfilesFromStatusData) throws ClientApiOperationException {
        logger.debug("syncInstalledProfiles()");
        List<InstalledProfile> installedProfiles = new ArrayList<>();

        if (installedProfilesFromStatusData != null) {
            // The XML parser and the customer-specific key are set up once and shared by all
            // posted profiles.
            Serializer serializer = new Persister();
            Customer customer = device.getDeviceGroup().getCustomer();
            byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            logger.debug("synchronizing received profiles, quantity: "
                    + installedProfilesFromStatusData.size());

            for (StatusData.InstalledProfile receivedInstalledProfile :
                    installedProfilesFromStatusData) {
                try {
                    try {
                        // The raw profile bytes are used twice: parsed as XML into an SMCProfile
                        // for the metadata, and encrypted unchanged for storage as the payload.
                        SMCProfile smcProfile = serializer
                                .read(SMCProfile.class, new ByteArrayInputStream(receivedInstalledProfile.getProfile()));

                        String encryptedAndEncodedProfile = null;
                        try {
                            encryptedAndEncodedProfile = AES.encryptAndEncode(
                                    receivedInstalledProfile.getProfile(), encryptionKey, config
                                            .getAesInitVector());
                        } catch (EncryptionException e) {
                            String error = "could not encrypt android profile payload for " +
                                    "android profile with uuid " + smcProfile.getUuid();
                            logger.error(error, e);
                            // This exception is caught by the inner catch below, as is any parse
                            // error. That catch only logs, and the profile is then left out of the
                            // synced list.
                            throw new CascadedNotRollbackedException(error, e);
                        }

                        // Description and version default to empty strings when the profile has no
                        // meta section or lacks the parameter.
                        String description = "";
                        String version = "";
                        if (smcProfile.getMeta() != null && smcProfile.getMeta()
                                .getParameter("description") != null) {
                            description = smcProfile.getMeta().getParameter("description")
                                    .getValue();
                        }
                        if (smcProfile.getMeta() != null && smcProfile.getMeta()
                                .getParameter("version") != null) {
                            version = smcProfile.getMeta().getParameter("version").getValue();
                        }

                        InstalledProfile installedProfile = new InstalledProfile();
                        installedProfile.setName(smcProfile.getName());
                        installedProfile.setDescription(description);
                        installedProfile.setIdentifier(smcProfile.getIdentifier());
                        installedProfile.setUuid(smcProfile.getUuid());
                        // Every profile the device reports is recorded as managed and linked to
                        // the device.
                        installedProfile.setIsManaged(true);
                        installedProfile.setPayload(encryptedAndEncodedProfile);
                        installedProfile.setVersion(version);
                        installedProfile.setContainerProfile(smcProfile.getIsContainerProfile());
                        installedProfile.setDevice(device);

                        installedProfiles.add(installedProfile);
                    } catch (Exception e1) {
                        String error = "delivered profile payload could not be parsed";
                        logger.error(error);
                    }
                } catch (Exception e) {
                    String error = "could not sync delivered profile " + receivedInstalledProfile
                            + " for " + device;
                    logger.error(error, e);
                }

            }
            // wipe the encryption key for security reasons
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // An empty list is passed when nothing was posted or when every profile failed.
        DeviceSyncTools.synchronizeInstalledProfiles(device, installedProfiles);
        logger.info("successfully synchronized installed profiles for " + device);
    }

    /**
     * Methode to update the device properties for operating system.
     *
     * @param version version number of the operating system for example "5.1.1"
     * @param osPrefix informal operating system name for example "Android"
     */
    private void updateDeviceOs(Device device, String version, String osPrefix) {
        logger.debug("updateDeviceOs()");
        // The OS update itself is delegated; osPrefix names the platform, which is always Android
        // from this class.
        deviceInformationUpdateBean.updateDeviceOs(device, version, osPrefix);
        logger.info("OS information updated for " + device);
    }

    /**
     * Methode to update the device properties for model and manufacturer. Checks if the model and
     * manufacturer combination is already known. If not, insert the device model in to the table
     * devicemodel for further analyzes.
     *
     * @param modelName    the model name
     * @param manufacturer the manufacturer
     */
    private void updateModelName(Device device, String modelName, String manufacturer) {
        logger.debug("updateModelName()");
        try {
            // Looks up a known model for the device's platform and the normalized manufacturer and
            // model strings.
            TypedQuery<DeviceModel> tq =
                    em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);

            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", manufacturer);
            tq.setParameter("paramModel", modelName);

            List<DeviceModel> result = tq.getResultList();

            // An unknown combination is inserted for later analysis and leaves the device's model
            // name unchanged. A known combination sets the name from the first match when both
            // names are non-empty, for example "Acme" and "Phone 5" give "Acme Phone 5".
            if (result == null || result.isEmpty()) {
                DeviceModel deviceModel = new DeviceModel();
                deviceModel.setManufacturer(manufacturer);
                deviceModel.setPlatform(device.getOs().getPlatform());
                deviceModel.setModel(modelName);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());

                em.persist(deviceModel);
                logger.info("Recognized a new " + deviceModel);
            } else {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();
                if (manufacturerName != null && !manufacturerName.isEmpty() && displayName !=
                        null && !displayName.isEmpty()) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
                logger.info("Model name updated for " + device);
            }
        } catch (Exception e) {
            // Any failure, including one during the insert, is logged and swallowed, so the status
            // request continues.
            logger.error("could not update model name for " + device +
                    " and modelName " + modelName, e);
        }
    }

    /**
     * Creates the compliance violation report for the status response message.
     *
     * @param device the device in question {@link Device}
     * @return the report which is a List of {@link StatusResponse.ComplianceViolation}.
     */
    private List<StatusResponse.ComplianceViolation> createComplianceViolationReport(Device device) {
        logger.debug("createComplianceViolationReport()");
        // Each violation is sent as its type name, its info and its insert time in epoch
        // milliseconds. With no violations, an empty list is returned rather than null.
        if (device.getComplianceViolations() != null && !device.getComplianceViolations().isEmpty())
        {
            List<StatusResponse.ComplianceViolation> violations = new ArrayList<>(device
                    .getComplianceViolations().size());
            for (ComplianceViolation v : device.getComplianceViolations()) {
                StatusResponse.ComplianceViolation violation = new StatusResponse
                        .ComplianceViolation(v.getType().name(),
                        v.getInfo(),
                        String.valueOf(v.getInsertDate().getTime()));
                violations.add(violation);
            }
            logger.info("created compliance violation report for " + device);
            return violations;
        }
        return new ArrayList<>();
    }

    /**
     * Method to create the feature list for the status Response message.
     *
     * @param device the device in question.
     * @return a list of strings containing the names of the features.
     */
    private List<String> createFeatureList(Device device) {
        logger.debug("createFeatureList()");
        List<String> features = new ArrayList<>();
        features.add("support");
        features.add("messages");

        features.add("compliance_violations");

        Customer customer = device.getDeviceGroup().getCustomer();

        // Locate is offered when either customer flag is true, but only to managed devices.
        boolean locateForAdminAllowed = BooleanParser
                .isValueTrue(customer.getPropertyValue("general.allowAdminLocate"))
                || BooleanParser.isValueTrue(customer.getPropertyValue("general.locate"));

        // Unmanaged devices get only the three base features.
        if (ManagedState.managed.equals(device.getManagedState())) {
            features.add("enterprise_apps");

            features.add("app_protection");
            features.add("app_control");

            if (locateForAdminAllowed) {
                features.add("locate");
            }

            if (device.getOs().isIosPlatform() && BooleanParser.isValueTrue(
                    customer.getPropertyValue("client.ios.forceLegacyLocationMethod"))) {
                features.add("force_legacy_location_method");
            }
        }
        logger.info("created feature list for " + device);
        return features;
    }

    private StatusResponse.Knox createKnox(Customer customer, Device device,
                                           String knoxPremiumKeyChecksumDevice) throws
            ClientApiOperationException {
        logger.debug("createKnox()");
        StatusResponse.Knox knox = null;

        // Returns null when Knox is unavailable, when no license key is set, or when the device's
        // checksum already matches the key. A Knox section is created only when the key has to be
        // delivered.
        if (DeviceUtils.isKnoxAvailable(device)) {

            String knoxPremiumKey = customer.getPropertyValue("samsung.knox.licenseKey");

            byte[] knoxPremiumKeyEncrypted = null;
            // compute a SHA256 checksum of the knox premium license key saved in db in order
            // to compare it to the checksum of the key  already delivered to the client (if
            // existing) to avoid sending the key without any necessity
            String knoxPremiumKeyChecksumCurrent = null;
            if (knoxPremiumKey != null) {

                // The checksum is the lowercase hex SHA-256 of the key string, compared
                // case-sensitively with the value the device posted.
                knoxPremiumKeyChecksumCurrent = DigestUtils.sha256Hex(knoxPremiumKey);

                if (knoxPremiumKeyChecksumDevice == null ||
                        !knoxPremiumKeyChecksumDevice.equals(knoxPremiumKeyChecksumCurrent)) {
                    // the checksum received from the client is missing or differs from the one
                    // of the current key, so the key is encrypted with the client certificate
                    // and sent to the device.
                    Certificate clientCert = loadClientCertificate(device);

                    try {
                        // RSA with PKCS#1 padding limits the plaintext to the key size in bytes
                        // minus 11, for example 245 bytes for a 2048-bit key. A longer license key
                        // fails in doFinal and ends up in the generic catch.
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                        cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());
                        knoxPremiumKeyEncrypted = cipher.doFinal(knoxPremiumKey.getBytes("UTF-8"));
                    } catch (NoSuchAlgorithmException | NoSuchProviderException |
                            NoSuchPaddingException | InvalidKeyException e) {
                        // A missing algorithm, provider or padding, or an unusable public key, is
                        // answered with an internal server error. Any other failure is answered
                        // with an unauthorized error.
                        String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
                        logger.error(error, e);
                        Response response = Response.ok(ClientApiError.buildInternalServerError()
                                , MediaType
                                        .APPLICATION_JSON).build();
                        throw new ClientApiOperationException(error, response);
                    } catch (Exception e) {
                        String error = "could not encrypt knox premium license key for device: " +
                                device;
                        logger.error(error, e);
                        Response response = Response.ok(ClientApiError.buildUnauthorized(),
                                MediaType.APPLICATION_JSON).build();
                        throw new ClientApiOperationException(error, response);
                    }

                    knox = new StatusResponse.Knox();
                    knox.setPremiumLicenseKey(knoxPremiumKeyEncrypted);

                }
                logger.info("created Knox section for " + device);
            }
        }

        return knox;
    }

    /**
     * Method to create the Support section within the status response message.
     *
     * @param customer The customer of the affected device.
     * @return The Support object which includes the technical contact data of the customer.
     */
    private StatusResponse.Support createSupport(Customer customer) {
        logger.debug("createSupport()");
        // Every support field is copied directly from the customer's tc.* properties, with no
        // defaults applied here.
        StatusResponse.Support support = new StatusResponse.Support();
        support.setFirstName(customer.getPropertyValue("tc.firstName"));
        support.setLastName(customer.getPropertyValue("tc.lastName"));
        support.setEmail(customer.getPropertyValue("tc.email"));
        support.setAdditionalInformation(customer.getPropertyValue("tc.info"));
        support.setPhoneNumber(customer.getPropertyValue("tc.phone"));
        support.setMobileNumber(customer.getPropertyValue("tc.mobile"));
        return support;
    }

    /**
     * Helper Method for the creation of the application List in the status response message.
     *
     * @param customer The customer that owns the device.
     * @param device   The affected device.
     * @return The list of {@link StatusResponse.Application}s
     */
    private List<StatusResponse.Application> createApplicationList(Customer customer, Device device)
            throws ClientApiOperationException {
        logger.debug("createApplicationList()");
        List<StatusResponse.Application> returner = null;
        // A fresh token is generated for every request, stored on the device and embedded in each
        // download link built below.
        String securityToken = generateSecurityTokenForDownload();
        device.setProperty("appDownloadSecurtiyToken", securityToken,
                DevicePropertyType.server);


        List<App> result = device.getDeviceGroup().getRecommendedApps();
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue
                ("core.ServerFqdn"));


        Os defaultOs = null;
        // getSingleResult throws when the platform has no default OS or has more than one, and
        // that exception is not caught here.
        TypedQuery<Os> tq = em.createNamedQuery("OS.selectDefaultOs", Os.class);
        tq.setParameter("param1", device.getOs().getPlatform());
        defaultOs = tq.getSingleResult();

        for (App app : result) {
            // filter out app which could not be installed on the device
            if (app.getOss().contains(defaultOs) || app.getOss()
                    .contains(device.getOs())) {
                AppRecommendedStatus recommendedStatus =
                        ManagedObjectUtils.determineAppRecommendedStatus(app);

                if (AppRecommendedStatus.recommended.equals(recommendedStatus) ||
                        AppRecommendedStatus.recommended_managed.equals(recommendedStatus) ||
                        AppRecommendedStatus.required.equals(recommendedStatus) ||
                        AppRecommendedStatus.required_managed.equals(recommendedStatus)) {

                    // The list is created lazily, so the method returns null, not an empty list,
                    // when no app qualifies.
                    if (returner == null) {
                        returner = new ArrayList<>();
                    }
                    StatusResponse.Application applicationForResult = new StatusResponse
                            .Application();
                    applicationForResult.setName(app.getName());
                    applicationForResult.setDescription(app.getDescription());
                    applicationForResult.setVersion(app.getVersion());

                    applicationForResult.setRecommended(
                            AppRecommendedStatus.recommended.equals(recommendedStatus) ||
                                    AppRecommendedStatus.recommended_managed
                                            .equals(recommendedStatus)

                    );
                    applicationForResult.setRequired(
                            AppRecommendedStatus.required.equals(recommendedStatus) ||
                                    AppRecommendedStatus.required_managed
                                            .equals(recommendedStatus)
                    );
                    applicationForResult.setContainerApp(isContainerOnlyApp(app));

                    //build application download link for the specific application
                    String url = "";
                    // Link choice, in order: managed recommended or required apps outside Windows
                    // Phone get a managed-app link. Otherwise an explicit file URL wins, then iOS
                    // file apps get an install manifest link, and all other apps get a plain
                    // download link.
                    if ((AppRecommendedStatus.required_managed.equals(recommendedStatus) ||
                            AppRecommendedStatus.recommended_managed.equals(recommendedStatus)) &&
                            !device.getOs().isWinPhonePlatform()) {
                        // managed apps get a separate link, except on windows phone
                        url = DownloadLinkBuilder.createLinkManagedRequiredApp(
                                customerFqdn, app.getManagedObjectId(), device.getDeviceId(),
                                securityToken);
                    } else {
                        if (app.getFileUrl() != null && !app.getFileUrl().isEmpty()) {
                            // a special URL for the app is set in the app properties
                            url = app.getFileUrl();
                        } else if (AppType.iosFile.equals(app.getAppType())) {

                            try {
                                url = DownloadLinkBuilder.createLinkForInstallAppManifest(
                                        customerFqdn, app.getManagedObjectId(),
                                        device.getDeviceId(), securityToken);

                            } catch (UnsupportedEncodingException e) {
                                throw new ClientApiOperationException(
                                        "could not create ipa manifest download url", e,
                                        Response.serverError().build());
                            }
                        } else {
                            url = DownloadLinkBuilder.createLinkForDownloadApp(
                                    customerFqdn, app.getManagedObjectId(),
                                    device.getDeviceId(), securityToken);
                        }
                    }

                    // set DownloadLink
                    applicationForResult.setDownloadLink(url);

                    returner.add(applicationForResult);
                }
            }

        }
        logger.info("created recommended/required app list for " + device);
        return returner;
    }

    // createApplicationList stores the result on the device and puts it into every download link
    // of the same response.
    protected String generateSecurityTokenForDownload() {
        // 32 numeric characters from a cryptographically strong source
        return RandomStringUtils.random(32, 0, 0, false, true, null, SECURE_RANDOM);
    }

    /**
     * Creates the list of commands that will be sent to the device.
     *
     * @param device the device the commands will be transferred to
     * @return the commandList containing {@link Command}s
     * @throws ClientApiOperationException If a problem occurs.
     */
    private List<Command> createCommandList(Device device)
            throws ClientApiOperationException {
        logger.debug("createCommandList()");
        List<Command> commandList = null;

        // An Android device flagged for GCM re-registration gets a gcmUnregister command first.
        // The flag is removed at once, so the command goes out only in this response, and its UUID
        // is fixed, so it is identical each time.
        if (device.getOs().isAndroidPlatform() &&
                BooleanParser.isValueTrue(device.getPropertyValue("GCM Re-registration needed"))) {
            commandList = new ArrayList<>();
            String commandUUID = new UUID(0, 1018).toString();
            Command command = new Command();
            command.setCommand("gcmUnregister");
            command.setCommandUuid(commandUUID);
            command.setReferenceId("ignore-results");
            commandList.add(command);
            device.removeProperty("GCM Re-registration needed");
        }

        // Each pre-processor applies only if it is allowed for the device's platform and an active
        // transition of its type has not yet had its command sent. Once such a transition is found
        // the list exists even if no command is added, so an iOS device then gets an empty list
        // instead of null.
        if (transitonsPreProcessors != null && transitonsPreProcessors.entrySet() != null &&
                !transitonsPreProcessors.isEmpty()) {

            Transition activeTransition = null;
            for (Entry<TransitionType, Method> entry : transitonsPreProcessors.entrySet()) {
                TransitionType transitionType = entry.getKey();
                Method preProcessTransitionMethod = entry.getValue();

                if (isMethodAccessibleForOsPlatform(preProcessTransitionMethod,
                        device.getOs()
                                .getPlatform())) {
                    activeTransition =
                            findActiveCommandNotSentToTheDeviceTransition(device, transitionType);

                    if (activeTransition != null) {

                        if (commandList == null) {
                            commandList = new ArrayList<>();
                        }

                        // The method is called reflectively on the injected processor with the
                        // transition and the device. A null result adds nothing; a result that is
                        // not a Command throws inside the try and is handled by the catch below
                        // like any other failure.
                        try {
                            Object resultObj =
                                    preProcessTransitionMethod
                                            .invoke(statusCommandProcessor, activeTransition,
                                                    device);

                            if (resultObj != null) {
                                //could be a command or an indication that something went wrong

                                if (resultObj instanceof Command) {

                                    commandList.add(Command.class.cast(resultObj));


                                } else {
                                    logger.error("could not create command for " + device +
                                            ", preProcess method returned unexpected type");
                                    throw new CascadedNotRollbackedException(
                                            "could not create command for " + device +
                                                    " with " + activeTransition +
                                                    " and transitiontype \"" +
                                                    transitionType +
                                                    "\", preProcess method returned unexpected " +
                                                    "" + "type");
                                }
                            }
                        } catch (Exception e) {
                            // A failure marks the transition completely failed unless it already
                            // is, and the loop continues with the next type, so one failing
                            // transition does not block the others.
                            logger.error("could not create command for " + device + " with " +
                                    "transitiontype " + transitionType, e);
                            // update transition, do not exit loop
                            if (!activeTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                                activeTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                            }
                        } finally {
                            // handle transition state
                            if (TransitionUtils.FINAL_TRANSITON_STATES
                                    .contains(activeTransition.getStatus()) &&
                                    activeTransition.getAssociatedTaskBundleTask() != null) {
                                // The finally block runs for successes and failures alike, so a
                                // transition that has just become final, including one marked
                                // failed above, is passed to the task bundle handler when it has a
                                // task.
                                taskBundleHandler.handleTransitionState(activeTransition);
                            }
                        }
                    }
                }
            }
        }

        // Commands are serialized to JSON only when debug logging is on. A serialization failure
        // is only logged and does not change the returned list.
        if (logger.isDebugEnabled()) {
            ObjectMapper jacksonMapper = null;
            if (commandList != null) {
                jacksonMapper = new ObjectMapper();
                for (Command command : commandList) {
                    try {
                        logger.debug(jacksonMapper.writeValueAsString(command));
                    } catch (JsonProcessingException e) {
                        logger.debug("debugging command could not be processed", e);
                    }
                }
            } else {
                logger.debug("no commands found to deliver to client side");
            }
        }

        logger.info("created command list for " + device);
        return commandList;
    }

    private boolean isContainerOnlyApp(App app) {
        // The app counts as container-only when its AndroidAppContainerOnlyInstall property parses
        // as true.
        return BooleanParser.isValueTrue(
                app.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }

    /**
     * Calculates the next app sync time for the mdm server.
     *
     * @param device The affected device as {@link Device}
     */
    private void scheduleNextMdmAppSyncTrigger(Device device) {
        logger.debug("scheduleNextMdmAppSyncTrigger()");
        // The default gap is 86,400,000 ms.
        long offset = 1000l * 60l * 60l * 24l; // 24 h

        ComplianceCriteriaSet criteriaSet = null;
        // Corporate devices use the group's corporate criteria set; any other owner, null
        // included, uses the employee set.
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        } else {
            criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }

        ComplianceCriteria criterion = null;

        // Each platform reads its own gap criterion, and any platform outside these three keeps
        // the 24-hour default.
        if (device.getOs().isAndroidPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType
                    .general_max_client_sync_gap, OsPlatform.android);
        } else if (device.getOs().isIosPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(
                    ComplianceCriteriaType.ios_max_app_sync_gap,
                    OsPlatform.ios);
        } else if (device.getOs().isWinPhonePlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap,
                    OsPlatform.windowsphone);
        }


        // A missing criterion, a null value or "-1" keeps the default. Otherwise the value is read
        // as milliseconds and reduced to 95 percent, so 3600000 (one hour) gives 3420000, about 57
        // minutes; an unparsable value is logged and also keeps the default.
        if (criterion != null && criterion.getValue() != null && !criterion.getValue().equals("-1")) {
            try {
                long maxDiff = Long.parseLong(criterion.getValue()); // max gap in ms
                offset = (long) (maxDiff * 0.95d); // times 0.95 to not exceed max time
            } catch (NumberFormatException e) {
                logger.error("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
            }

        }

        // The trigger time is stored as an epoch-millisecond string in a server property.
        long nextMdmAppSyncTrigger = System.currentTimeMillis() + offset;

        logger.debug("next scheduled app sync trigger for " +
                device + " is at " + new Date(nextMdmAppSyncTrigger));

        device.setProperty("Next MDM App Sync Trigger",
                String.valueOf(nextMdmAppSyncTrigger), DevicePropertyType.server);
    }

    // Hands the injected logger to the base class through its getLogger hook.
    @Override
    protected Logger getLogger() {
        return logger;
    }

}
