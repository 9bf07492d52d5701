/*
 * Handles status reports from the security app on Android and iOS devices and builds the reply
 * that tells the app which features and commands apply. A status request is checked for its
 * signature, parsed into a platform-specific JSON type, and then passed through the inherited
 * status handling and the app-specific enrollment handling. Next it updates the device's app
 * properties and its scan result from the reported quarantine. The reply carries the feature list,
 * server details and commands, and a compliance check runs last. Changes to the scan result are
 * turned into events through the event data generator and fired one by one.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.QuarantineItemJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.QuarantineJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecAppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status.json.SmSecStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.smsec.SmSecEventDataGenerator;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean whose default of NOT_SUPPORTED runs methods outside a transaction; methods that
 * need one override it with REQUIRES_NEW or MANDATORY.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecBean extends StatusBean {
    private static final Logger LOGGER = Logger.getLogger(SmSecBean.class);

    /**
     * Prefix for every device property this bean writes or reads for the app, so "enrolled" is
     * stored under the key "smsec_app.enrolled".
     */
    private static final String APP_INFORMATION_PREFIX = "smsec_app.";

    /**
     * Injected under its own name and copied into the inherited handler field by init(), because
     * the base class works only through that field.
     */
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

    /**
     * Serves both as the inherited command pre-processor and as the source of annotated transition
     * pre-processing methods scanned in init().
     */
    @Inject
    private SmSecCommandPreProcessor smSecCommandPreProcessor;

    @Inject
    private SmSecEventDataGenerator smSecEventDataGenerator;

    /**
     * Initializes internal fields with the correct subclass.
     */
    @SuppressWarnings("unused")
    @PostConstruct
    void init() {
        // Runs once after injection and before any business method, so the inherited fields are
        // set before a status request uses them.
        LOGGER.debug("init()");
        transitionStateHandler = transitionStateHandlerSub;
        commandPreProcessor = smSecCommandPreProcessor;

        // Builds the transition lookup from every public method of the pre-processor that carries
        // the pre-process annotation, keyed by its transition type. If two methods declare the
        // same type, the one reached later overwrites the first, and getMethods gives no fixed
        // order.
        transitonsPreProcessors = new EnumMap<>(TransitionType.class);
        for (Method m : SmSecCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess
                    = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(final Long deviceId,
            final String signature, final byte[] data)
            throws ClientApiOperationException {
        // Input and signature are checked before any parsing, so a request with a bad signature
        // never reaches the JSON or the device state.
        validateInput(deviceId, signature, data);
        final Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        Response response;
        StatusRequestJson<? extends SmSecAppDataJson<? extends PushInformationJson>> statusReqJson;
        final Map<String, String> informationToCheck = new HashMap<>();
        // Only Android and iOS are accepted; any other platform stops here with an exception that
        // carries a bad-body-parameter error response.
        if (device.getOs().isAndroidPlatform()) {
            statusReqJson = parseData(data, 
                    device, SmSecStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, 
                    device, SmSecStatusRequestIosJson.class);
        } else {
            response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
            String msg = "platform not supported";
            LOGGER.error(msg);
            throw new ClientApiOperationException(msg, response);
        }
        // A null parse result is treated the same as an unsupported platform and ends the request
        // with the bad-body-parameter response.
        if (statusReqJson == null) {
            response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
            String msg = "request could not be parsed";
            LOGGER.error(msg);
            throw new ClientApiOperationException(msg, response);
        }
        processInitialInformationForAllPlatforms(device, statusReqJson,
                informationToCheck, APP_INFORMATION_PREFIX);
        // Fires the enrollment event only when the enrolled flag is not yet true and the reporting
        // app is not the primary app. Because the flag is set to true right after, only the first
        // such request fires the event while the property stays set.
        if (!BooleanParser.isValueTrue(device.getPropertyValue(APP_INFORMATION_PREFIX + "enrolled"))
                && !statusReqJson.getAppIdentifier().equals(device.getPropertyValue("primaryAppIdentifier")))
        {
            // Generate enrollment event data if app is not marked as enrolled and is not the primary app.
            eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device,
                            "smsec", false));
        }
        device.setProperty(APP_INFORMATION_PREFIX + "enrolled", BooleanParser.parseStringText(true),
                DevicePropertyType.server);
        // Unsupported platforms have already thrown above, so exactly one of these two branches
        // runs, and each cast matches the class used for parsing.
        if (device.getOs().isAndroidPlatform()) {
            SmSecStatusRequestAndroidJson statusReqJsonAnd = (SmSecStatusRequestAndroidJson) 
                    statusReqJson;
            handlePostStatusRequestForAndroidSmSec(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SmSecStatusRequestIosJson statusReqJsonIos = (SmSecStatusRequestIosJson) 
                    statusReqJson;
            handlePostStatusRequestForIosSmSec(device, statusReqJsonIos);
        }

        final SmSecStatusResponseJson responseJson
                = new SmSecStatusResponseJson();

        setAppVersion(device, statusReqJson, APP_INFORMATION_PREFIX);

        // A null quarantine block is passed on as well, and handleQuarantineStatus then removes
        // the device's scan result.
        handleQuarantineStatus(device, statusReqJson.getAppData().getQuarantine());
        // The VDL timestamp is stored only when reported, so a request without it keeps the
        // earlier stored value.
        if (statusReqJson.getAppData().getLastVdlUpdate() != null) {
            device.setProperty(APP_INFORMATION_PREFIX + "lastVdlUpdate", statusReqJson.getAppData().
                            getLastVdlUpdate().
                    toString(), DevicePropertyType.device);
        }
        // One Date feeds both the last_sync property (stored as epoch milliseconds) and the
        // device's last-seen date, so the two always agree.
        final Date lastSeen = new Date();
        device.setProperty(APP_INFORMATION_PREFIX + "last_sync",
                String.valueOf(lastSeen.
                        getTime()),
                DevicePropertyType.device);
        device.setLastSeenDate(lastSeen);

        // Set response data
        responseJson.setDeviceManaged(true);
        responseJson.setAppIdentifier(statusReqJson.getAppIdentifier());

        responseJson.setAppResponse(new SmSecAppResponseJson());
        responseJson.getAppResponse().setFeatures(createFeatureList(device));
        // The version string is the server version prefixed with "SMC ", and the last argument
        // reports whether the device's container is locked.
        responseJson.getAppResponse().
                setServerDeviceInformation(new ServerDeviceInformationJson(device.getName(), null, null, 
                        "SMC " + serverInformation.getServerVersion(),
                        DeviceUtils.
                                isContainerLocked(device)));

        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);

        // Configuration profile sync commands are listed before the app commands, which is the
        // order the app receives them in.
        final List<CommandJson> commandList = new ArrayList<>();
        commandList.addAll(syncConfigProfiles(device));
        commandList.addAll(createCommandList(device, APP_INFORMATION_PREFIX));

        responseJson.getAppResponse().setCommands(commandList);

        // The management type is refreshed after all property updates so the compliance check
        // below sees the current state.
        DeviceUtils.refreshManagementType(device);
        
        // make compliance check
        ComplianceChecker checker = 
                new ComplianceChecker(systemProperties.isCentralBackend());

        // The flush writes the pending device changes before the compliance event fires, so
        // observers that read the database see the new state.
        try {
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            
            // flush changes to database
            em.flush();
            complianceCheckEvent.fire(
                    new ComplianceEvent(complianceResult, device));
       } catch (ComplianceCheckException e) {
           // A random id ties the log line to the fired ErrorEvent. The failure is not rethrown,
           // so the status response is still returned.
           String errid = UUID.randomUUID().toString();
           String msg = "could not check compliance for ";
           LOGGER.error("[id=" + errid + "] " + msg + device);
           errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(),
                        null, device,
                        ErrorEvent.Severity.HIGH,
                        "could not check compliance for " + device, 
                        ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
       }
        LOGGER.info("successfully created status response for " + device);

        return Response.ok(responseJson, "application/json").build();
    }

    /**
     * Returns the same four features for every device; the device is used only in the log message.
     */
    @Override
    public List<String> createFeatureList(Device device) {
        final List<String> features = new ArrayList<>();
        features.add("scanner");
        features.add("spam_protection");
        features.add("privacy_advisor");
        features.add("web_filtering");
        LOGGER.info("created feature list for " + device);
        return features;
    }

    /**
     * MANDATORY means a container-invoked call without an active transaction fails. The primary
     * app takes the primary-app enrollment step with the enroll transition first and then the
     * generic Android handling with the same transition. Any other app gets only the generic
     * handling, with no transition.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroidSmSec(final Device device,
            SmSecStatusRequestAndroidJson statusReqJson)
            throws ClientApiOperationException {
        if (statusReqJson.getAppIdentifier().equals(device.getPropertyValue("primaryAppIdentifier"))) {
            handlePostStatusRequestForAndroidPrimaryEnrolledApp(device, statusReqJson,
                    TransitionType.enroll, APP_INFORMATION_PREFIX, true);
        }
        if (statusReqJson.getAppIdentifier().equals(device.getPropertyValue("primaryAppIdentifier"))) {
            super.handlePostStatusRequestForAndroid(device, statusReqJson, TransitionType.enroll,
                    APP_INFORMATION_PREFIX, false);
        } else {
            super.handlePostStatusRequestForAndroid(device, statusReqJson, null,
                    APP_INFORMATION_PREFIX, false);
        }
    }

    /**
     * Unlike the Android path, the generic iOS handling runs first and the primary-app step
     * second, and the step runs only when the reporting app is the primary app.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIosSmSec(final Device device,
            SmSecStatusRequestIosJson statusReqJson)
            throws ClientApiOperationException {
        super.handlePostStatusRequestForIos(device, statusReqJson, APP_INFORMATION_PREFIX);

        if (statusReqJson.getAppIdentifier().equals(device.getPropertyValue("primaryAppIdentifier"))) {
            handlePostStatusRequestForIosPrimaryEnrolledApp(device, statusReqJson, APP_INFORMATION_PREFIX);
        }
    }

    /**
     * Replaces the device's scan result with the reported quarantine state instead of merging into
     * it, then fires difference events between the previous and the new state.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleQuarantineStatus(final Device device,
            final QuarantineJson quarantine)
            throws ClientApiOperationException {
        if (quarantine != null) {
            // update the existing scan result (or create one) and replace its quarantine items
            final List<QuarantineItemJson> scanDetailsReq = quarantine.getItems();

            // oldResult stays null when the device had no scan result, which the event generator
            // receives as the state before any scan.
            ScanResult oldResult = null;
            ScanResult scanResult = device.getScanResult();
            if (scanResult == null) {
                scanResult = new ScanResult();
                device.setScanResult(scanResult);
            } else {
                // The details collection is accessed before the deep copy, so the snapshot used as
                // the old state includes its items. The copy is needed because the live object is
                // changed in place below.
                scanResult.getScanDetails().size();
                oldResult = SerializationUtils.clone(scanResult);
            }

            // When the app sends no scan date, the time of this request is used.
            Date lastScanDate = new Date();
            if (quarantine.getLastScanDate() != null) {
                lastScanDate = new Date(quarantine.getLastScanDate().longValue());
            }
            scanResult.setScanDate(lastScanDate);

            // Missing counts default to zero.
            Long cleanCount = 0l;
            Long supsCount = quarantine.getSuspiciousCount() != null ? quarantine.getSuspiciousCount().longValue() : 0l;
            Long malCount = quarantine.getMaliciousCount() != null ? quarantine.getMaliciousCount().longValue() : 0l;
            Long puaCount = quarantine.getPuaCount() != null ? quarantine.getPuaCount().longValue() : 0l;
            Long lowRepCount = quarantine.getLowReputationCount() != null ? quarantine.getLowReputationCount().longValue() : 0l;
            // The clean count is derived as the number of reported items minus the four threat
            // counts. For example, 5 items with 1 suspicious, 2 malicious, 0 PUA and 1
            // low-reputation give 1 clean. With no items the clean count stays 0.
            if (CollectionUtils.isNotEmpty(scanDetailsReq)) {
                cleanCount = scanDetailsReq.size() - supsCount - malCount - puaCount - lowRepCount;
            }
            scanResult.setCleanCount(cleanCount);
            scanResult.setSuspiciousCount(supsCount);
            scanResult.setMaliciousCount(malCount);
            scanResult.setPuaCount(puaCount);
            scanResult.setLowReputationCount(lowRepCount);
            scanResult.getScanSettings().setLowRepAppDetectionEnabled(quarantine.getLowRepAppDetectionEnabled());
            scanResult.getScanSettings().setPuaDetectionEnabled(quarantine.getPuaDetectionEnabled());

            // Previous items are always discarded, so the stored details equal exactly the items
            // in this request.
            Set<ScanDetail> scanDetails = scanResult.getScanDetails();
            if (scanDetails == null) {
                scanDetails = new HashSet<>();
            } else {
                // drop the previous items
                scanDetails.clear();
            }

            if (CollectionUtils.isNotEmpty(scanDetailsReq)) {
                for (QuarantineItemJson scanDetailReq : scanDetailsReq) {
                    LOGGER.debug("Adding quarantine item: " + scanDetailReq);

                    ScanDetail scanDetail = new ScanDetail();
                    scanDetail.setName(scanDetailReq.getName());
                    scanDetail.setIdentifier(scanDetailReq.getIdentifier());
                    scanDetail.setVersion(scanDetailReq.getVersion());
                    scanDetail.setThreatName(scanDetailReq.getThreatName());
                    scanDetail.setThreatId(scanDetailReq.getThreatId());
                    scanDetail.setAddedToQuarantine(scanDetailReq.getAddedToQuarantineDate() != null
                            ? new Date(scanDetailReq.getAddedToQuarantineDate().longValue()) : null);
                    // Maps the wire strings "threat", "suspicious", "pua" and "low_rep" to their
                    // enum values; any other value, including null, is stored as unknown and
                    // logged as an error.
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
                        LOGGER.error("delivered threat type is unknown, that should not happen.");
                    }
                    scanDetail.setThreatType(threatType);
                    scanDetail.setThreatLink(scanDetailReq.getThreatLink());
                    scanDetails.add(scanDetail);
                    // Sets the back-reference from each detail to its owning scan result.
                    scanDetail.setScanResult(scanResult);
                }
            }
            // Needed when the set was created fresh above, because it is not yet attached to the
            // scan result.
            scanResult.setScanDetails(scanDetails);
            detectSmSecStatusChangesAndPostEvents(oldResult, scanResult, device);
            LOGGER.info("successfully updated scan result for " + device);
        } else {
            // The details are accessed before the old result is handed to the event generator and
            // detached from the device.
            if (device.getScanResult() != null) {
                device.getScanResult().getScanDetails().size();
            }
            // A null new result tells the generator the scan result was removed; the device's
            // result is cleared only after the events are computed from it.
            detectSmSecStatusChangesAndPostEvents(device.getScanResult(), null, device);
            device.setScanResult(null);
        }
    }

    /*
     * Generate events on scan result changes.
     */
    void detectSmSecStatusChangesAndPostEvents(final ScanResult oldResult,
            final ScanResult newResult, final Device device)
            throws ClientApiOperationException {

        // The generator decides which changes produce events, and each returned event is fired in
        // list order. Either argument may be null, meaning no previous result or a removed result.
        List<EventData> eventDataList = smSecEventDataGenerator.generateDifferenceEventData(oldResult, newResult, device);
        for (EventData eventData : eventDataList) {
            eventDataEvents.fire(eventData);
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response handlePostServerInformationRequest(final Long deviceId, final String signature, final byte[] data) throws ClientApiOperationException {
        return null;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Returns the same key for every platform; checkIfAssignmentShouldBeRemoved uses it to look up
     * the app's active assignment.
     */
    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        return "smsec config profile";
    }

    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        return ManagedObjectUtils.containsSmsecSpecificPayload(managedObject);
    }

    /**
     * An assignment is removed only when its object has no app-specific payload and an active
     * object is still registered under this app's key. Both conditions must hold, so a relevant
     * object or a missing active entry keeps it.
     */
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
        boolean status = false;
        if (!checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())
                && assignedObject.getActiveAssignedObjects().get(getAssignedObjectKey(assignedObject.getDevice().getOs().getPlatform())) != null) {
            status = true;
        }
        return status;
    }
    
    /**
     * Parses the stored profile into the Android app configuration container and serializes it
     * again, so the payload is in that type's JSON form; no platform check is made here.
     */
    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply)
            throws CascadedNotRollbackedException {
        AppConfigurationContainerAndroid tmp
                = JSONTools.fromJson(loadConfigProfile(toApply), AppConfigurationContainerAndroid.class);
        return JSONTools.toJsonAsByteArray(tmp);
    }

    /**
     * Starts from the inherited command list and appends the SMC activation command only when the
     * device needs activation. The URL, id and title come from the server configuration.
     */
    @Override
    public List<CommandJson> createCommandList(final Device device, final String appPrefix)
            throws ClientApiOperationException {
        final List<CommandJson> commandList
                = super.createCommandList(device, appPrefix);
        if (DeviceUtils.isSmcActivationNeeded(device)) {
            CommandJson command = smSecCommandPreProcessor.createActivateDalvavioAppCommand(
                    CommandConstants.COMMAND_REFERENCE_ID_SMC,
                    config.getAndroidSmcUrl(),
                    config.getAndroidSmcId(),
                    config.getAndroidSmcTitle(), false, "activate");
            commandList.add(command);
            LOGGER.info("created activate SMC command for " + device);
        }
        return commandList;
    }
}
