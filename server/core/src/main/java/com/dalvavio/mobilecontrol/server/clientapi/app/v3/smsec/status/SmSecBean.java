/*
 * Answers status posts from the SMSec app on Android devices. A request is validated, the device
 * is loaded and the signature is checked against it. The body is parsed and the device is marked
 * enrolled, then the shared Android handling runs. The app version, quarantine scan result, VDL
 * update time and sync time are stored on the device. The response lists fixed features, server
 * information, supported API versions, and commands from config profile sync plus pending
 * transitions. A compliance check fires an event at the end. init wires the preprocessor and
 * transition handlers that the base StatusBean uses to turn transitions into commands.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.QuarantineItemJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.QuarantineJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecAppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecBean extends StatusBean implements Serializable {

    private static final long serialVersionUID = -7201108604259830264L;

    /**
     * Prefix passed to the inherited helpers such as setAppVersion and createCommandList.
     */
    private static final String APP_INFORMATION_PREFIX = "smsec_app.";

    @Inject
    private Logger logger;

    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

    @Inject
    private SmSecCommandPreProcessor smSecCommandPreProcessor;

    @Inject
    private Event<ComplianceEvent> complianceCheckEvent;

    /**
     * Fills the fields the base StatusBean reads: the transition state handler, the command
     * preprocessor, and a map from transition type to preprocessing method.
     */
    @PostConstruct
    private void init() {
        logger.debug("init()");

        // init transitionStateHandler
        transitionStateHandler = transitionStateHandlerSub;

        // init commandPreProcessor
        commandPreProcessor = smSecCommandPreProcessor;

        // init all preProcessMethods
        transitonsPreProcessors = new HashMap<>();
        // Every public method of SmSecCommandPreProcessor that carries TransitionPreProcessMethod
        // is registered under its transition type. Methods without the annotation are ignored, and
        // a repeated type keeps the last method found.
        for (Method m : SmSecCommandPreProcessor.class.getMethods()) {

            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        validateInput(deviceId, signature, data);

        // The device is loaded before the signature check because validateSignature needs it.
        Device device = loadDevice(deviceId);

        validateSignature(device, data, signature);

        StatusRequestJson<? extends SmSecAppDataJson<? extends PushInformationJson>> statusReqJson = null;

        // Only Android is accepted. Other platforms get a bad-body-parameter error, sent with
        // status 200 inside the exception.
        if (device.getOs().isAndroidPlatform()) {

            statusReqJson = parseData(data, device, SmSecStatusRequestAndroidJson.class);
            if (statusReqJson == null) {
                Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON)
                        .build();
                throw new ClientApiOperationException("request could not be parsed", response);
            }

            // add smsec_app.enrolled = true property to the device
            device.setProperty("smsec_app.enrolled", BooleanParser.parseStringText(true),
                    DevicePropertyType.server);
        } else {
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("platform not supported", response);
        }

        // Always true here, since other platforms already threw above, and the cast matches the
        // class used for parsing.
        if (device.getOs().isAndroidPlatform()) {
            SmSecStatusRequestAndroidJson statusReqJsonAnd = (SmSecStatusRequestAndroidJson) statusReqJson;
            handlePostStatusRequestForAndroidSmSec(device, statusReqJsonAnd);
        }

        SmSecStatusResponseJson responseJson = new SmSecStatusResponseJson();

        // Records the app version under the SMSec prefix. Next the quarantine report is stored; a
        // missing quarantine block removes the device's scan result.
        setAppVersion(device, statusReqJson, APP_INFORMATION_PREFIX);

        // handle scanner result
        handleQuarantineStatus(device, statusReqJson.getAppData().getQuarantine());

        // set lastVdlUpdate property
        if (statusReqJson.getAppData().getLastVdlUpdate() != null) {
            // Stored as the string form of the value the client sent. If the field is absent, the
            // previous property value stays as it was.
            device.setProperty("smsec_app.lastVdlUpdate", statusReqJson.getAppData().getLastVdlUpdate().toString(), DevicePropertyType.device);
        }

        // set last_sync property with current millis as "last successful connect to the server"
        Date currentSyncDate = new Date();
        // Written on every accepted request, as epoch milliseconds from the server clock rather
        // than client time.
        device.setProperty("smsec_app.last_sync", String.valueOf(currentSyncDate.getTime()), DevicePropertyType.device);

        // create SmSecStatusResponseJson
        responseJson.setDeviceManaged(true);
        // The response echoes the app identifier from the request.
        responseJson.setAppIdentifier(statusReqJson.getAppIdentifier());
        responseJson.setAppResponse(new SmSecAppResponseJson());

        responseJson.getAppResponse().setFeatures(createFeatureList(device));

        // Device name, two null fields, and "SMC " followed by the server version.
        responseJson.getAppResponse().setServerDeviceInformation(
                new ServerDeviceInformationJson(device.getName(), null, null, "SMC " + serverInformation.getServerVersion()));
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);

        List<CommandJson> commandList = new ArrayList<>();
        // Config profile sync commands come first, followed by those built by createCommandList
        // with the SMSec prefix; the client receives them in this order.
        commandList.addAll(syncConfigProfiles(device));

        commandList.addAll(createCommandList(device, APP_INFORMATION_PREFIX));

        responseJson.getAppResponse().setCommands(commandList);

        // test compliance. check the device and fire event
        ComplianceChecker checker = new ComplianceChecker();

        // The check runs after this request's scan result and properties were set on the same
        // device object, so it sees the new data. Exceptions other than ComplianceCheckException
        // propagate.
        try {
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (ComplianceCheckException e) {
            // A random id ties the log line to the fired error event. A failed compliance check is
            // reported with HIGH severity, but the status response is still returned.
            String errid = UUID.randomUUID().toString();
            String msg = "could not check compliance for ";
            logger.error("[id=" + errid + "] " + msg + device);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device,
                    ErrorEvent.Severity.HIGH, "could not check compliance for " + device, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
        }

        logger.info("successfully created status response for " + device);
        return Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
    }

    @Override
    public List<String> createFeatureList(Device device) {
        // A fixed list of four features, the same for every device; the device is only used in the
        // log line.
        List<String> features = new ArrayList<>();

        features.add("scanner");

        features.add("spam_protection");

        features.add("privacy_advisor");

        features.add("web_filtering");

        logger.info("created feature list for " + device);
        return features;
    }

    /**
     * Passes the SMSec prefix, null and false to the base Android handling. It is declared to
     * require a running transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroidSmSec(Device device,
                                                       SmSecStatusRequestAndroidJson statusReqJson) throws ClientApiOperationException {
        super.handlePostStatusRequestForAndroid(device, statusReqJson, null, APP_INFORMATION_PREFIX, false);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleQuarantineStatus(Device device, QuarantineJson quarantine) {

        if (quarantine != null) {
            List<QuarantineItemJson> scanDetailsReq = quarantine.getItems();

            ScanResult scanResult = device.getScanResult();
            if (scanResult == null) {
                scanResult = new ScanResult();
                device.setScanResult(scanResult);
            }

            // Client dates arrive as epoch milliseconds; without one, the current server time is
            // used.
            Date lastScanDate = new Date(); // use current date as default
            if (quarantine.getLastScanDate() != null) {
                lastScanDate = new Date(quarantine.getLastScanDate().longValue());
            }
            scanResult.setScanDate(lastScanDate);

            // use counts from client - everything else is 0
            Long cleanCount = 0L;

            // Missing counts become zero.
            Long supsCount = quarantine.getSuspiciousCount() != null ? quarantine.getSuspiciousCount().longValue() : 0L;
            Long malCount = quarantine.getMaliciousCount() != null ? quarantine.getMaliciousCount().longValue() : 0L;
            Long puaCount = quarantine.getPuaCount() != null ? quarantine.getPuaCount().longValue() : 0L;
            Long lowRepCount = quarantine.getLowReputationCount() != null ? quarantine.getLowReputationCount().longValue() : 0L;

            // only compute the clean count if quarantine items were delivered
            if (scanDetailsReq != null && !scanDetailsReq.isEmpty()) {
                // Clean count is the number of items minus the four reported counts. For example,
                // 5 items with 1 suspicious, 2 malicious, 0 pua and 1 low reputation give 5 - 1 -
                // 2 - 0 - 1 = 1. With no items it stays 0, whatever counts were sent.
                cleanCount = scanDetailsReq.size() - supsCount - malCount - puaCount - lowRepCount;
            }

            scanResult.setCleanCount(cleanCount);
            scanResult.setSuspiciousCount(supsCount);
            scanResult.setMaliciousCount(malCount);
            scanResult.setPuaCount(puaCount);
            scanResult.setLowReputationCount(lowRepCount);

            List<ScanDetail> scanDetails = scanResult.getScanDetails();
            if (scanDetails == null) {
                scanDetails = new ArrayList<>();
            } else
                // if there is already a list clear it. this has to be done explicitly as the list was probably loaded from the db and
                // to have a complete 1:1 mapping (delete orphans) we have to use the existing list.
                // if there's a new list, all entries get added and then the list gets persisted anyway.
                scanDetails.clear();

            if (scanDetailsReq != null && !scanDetailsReq.isEmpty()) {
                // there is quarantine data, update it on the server
                for (QuarantineItemJson scanDetailReq : scanDetailsReq) {
                    logger.debug("Adding quarantine item: " + scanDetailReq);
                    ScanDetail scanDetail = new ScanDetail();
                    scanDetail.setName(scanDetailReq.getName());
                    scanDetail.setIdentifier(scanDetailReq.getIdentifier());
                    scanDetail.setVersion(scanDetailReq.getVersion());
                    scanDetail.setThreatName(scanDetailReq.getThreatName());
                    scanDetail.setThreatId(scanDetailReq.getThreatId());
                    // The quarantine time is optional; an absent value becomes null, not the
                    // current time.
                    scanDetail.setAddedToQuarantine(scanDetailReq.getAddedToQuarantineDate() != null
                            ? new Date(scanDetailReq.getAddedToQuarantineDate().longValue()) : null);

                    // Strings map by exact, case-sensitive match: "threat", "suspicious", "pua"
                    // and "low_rep", the last stored as lowrep. Any other value, null included,
                    // stays unknown and is logged as an error.
                    ThreatType threatType = ThreatType.unknown; // use this as default for now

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
                    // create the 1:1 mapping for both sides in the only cascading direction (ScanResult#scanDetails <-> ScanDetail#scanResult)
                    scanDetail.setScanResult(scanResult);
                }
            }

            // Sets back either the cleared existing list or the new one built above.
            scanResult.setScanDetails(scanDetails);

            logger.info("successfully updated scan result for " + device);
        } else // scan should be removed from the server
        {
            device.setScanResult(null);
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {

        return null;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    @Override
    public String getAssignedObjectKey() {
        return "smsec config profile";
    }


    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {

        // Relevant only when the managed object contains an SMSec configuration;
        // checkIfAssignmentShouldBeRemoved builds on this.
        return ManagedObjectUtils.containsSmsecConfiguration(managedObject);
    }


    /**
     * Checks if the assigned object related to the given configuration profile must be removed.
     *
     * @param assignedObject object to be updated in the database
     * @return true, if the assigned configuration profile must be removed from the device. false otherwise.
     */
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {

        boolean status = false;

        // if the assigned object still exists and the object with the shared entity is not a dalvavio configuration
        // profile anymore and the assigned object is active on the device, the object was active before and must be removed.
        if (!checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())
                && assignedObject.getActiveAssignedObjects().get(getAssignedObjectKey()) != null) {
            status = true;
        }
        return status;
    }

    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws Exception {
        // The config profile is sent as loaded, with no SMSec-specific change to the payload.
        return loadConfigProfile(toApply);
    }
}
