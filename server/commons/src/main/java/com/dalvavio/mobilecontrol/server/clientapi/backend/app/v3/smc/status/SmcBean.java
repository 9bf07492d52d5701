/*
 * Serves status and server-information requests that the SMC client app posts for a device. Each
 * request is checked (input, device lookup, signature) and its body is parsed into a
 * platform-specific JSON type. The device entity is then updated from that data, and a JSON
 * response is built. handlePostStatusRequest opens a new transaction and calls the platform
 * handlers and then finalizeStatusRequestAndGenerateResponse; these are marked MANDATORY, so they
 * must run inside that transaction. The platform handlers sync installed apps, certificates and
 * profiles and drive the enroll transition. The finalizer runs the compliance check, assembles
 * violations, features, server settings, commands, apps, support contact and Knox data, stores the
 * next sync trigger time, and may push trigger messages.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.DownloadLinkBuilder;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.json.SamsungSafeConfigurationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.InstalledAppJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppDataAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson.ApplicationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson.ComplianceViolationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson.KnoxJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson.SupportJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcServerInformationDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcServerInformationResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestWindowsPhoneJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status.SmSecBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson.InstalledCertificateJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson.InstalledProfileJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.BaiduJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * SMC status handling logic
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class SmcBean extends StatusBean {
    private static final Logger LOGGER = Logger.getLogger(SmcBean.class);
    // Delay handed to the iOS trigger message built in finalizeStatusRequestAndGenerateResponse;
    // its unit is whatever TriggerMessage expects.
    public static final int APNS_TRIGGER_DELAY = 5;
    // Shared log prefix for the three platform branches of handlePostStatusRequest, followed by
    // the device's string form.
    public static final String VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF = "validated and parsed post status request of ";
    // Injected under its own name and copied by init into the inherited transitionStateHandler
    // field; the Windows Phone handler also calls it directly to process a completed enroll
    // transition.
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;
    // Sends trigger messages; sendTriggerMessage catches its MessagingException and only logs it,
    // so a failed push never aborts a status request.
    @Inject
    private Messaging messagingService;
    // Consulted by triggerSmSecIfNeeded for the SmSec assigned-object key of the device's platform
    // and for its relevance and removal rules.
    @Inject
    protected SmSecBean smSecBean;
    // Copied by init into the inherited commandPreProcessor, and its annotated methods are indexed
    // as transition pre-processors; the finalizer also calls its activate and trigger command
    // builders directly.
    @Inject
    private SmcCommandPreProcessor smcCommandPreProcessor;
    // Used only by activateGooglePlayServices to switch Play services on for the user of an
    // AFW-enrolled device.
    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    // Runs once after injection and before any business method, so the base class already sees
    // this bean's handler, command pre-processor and pre-processor map when a request arrives.
    @PostConstruct
    private void init() {
        LOGGER.debug("init()");
        transitionStateHandler = transitionStateHandlerSub;
        commandPreProcessor = smcCommandPreProcessor;
        // A fresh EnumMap, keyed by TransitionType, replaces whatever map the field held;
        // setTransitionPreProcessors can replace it again later.
        transitonsPreProcessors = new EnumMap<>(TransitionType.class);

        // getMethods returns only public methods, including inherited ones, so an annotated method
        // that is not public is never registered.
        for (Method m : SmcCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                // If two methods carry the annotation with the same type, the one seen later
                // overwrites the earlier entry, and getMethods has no defined order.
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * regular entry point of a status request
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // Rejects malformed input before any database lookup is made.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        // The signature check needs the loaded device, so it can only follow loadDevice; a failure
        // here stops the request before the body is parsed.
        validateSignature(device, data, signature);

        // parse request data depending on device platform
        StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson = null;
        // Filled by processInitialInformationForAllPlatforms with values that the finalizer reads
        // later, such as knoxPremiumKeyChecksumDevice for the Knox section.
        Map<String, String> informationToCheck = new HashMap<String, String>();

        // Android and Android IoT share one request type; a device on any other platform matches
        // no branch and leaves statusReqJson null.
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestIosJson.class);
        } else if (device.getOs().isWinPhonePlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestWindowsPhoneJson.class);
        }

        // Reached when no platform branch matched or parsing yielded null; the exception carries
        // an HTTP 200 response whose body is a bad-body-parameter error.
        if (statusReqJson == null) {
            throw new ClientApiOperationException("Status request JSON could not be parsed.",
                    Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build());
        }

        // Runs the platform-independent part with the prefix "smc_app.", the same prefix as the
        // smc_app.enrolled property that the platform handlers set.
        processInitialInformationForAllPlatforms(device, statusReqJson, informationToCheck, "smc_app.");

        // handle request depending on platform
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            // The cast matches the type chosen by the identical platform test above, so the two
            // if-chains in this method must be kept in step.
            SmcStatusRequestAndroidJson statusReqJsonAnd = (SmcStatusRequestAndroidJson) statusReqJson;
            LOGGER.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            // Android handling is its own MANDATORY method and joins the transaction started by
            // this method.
            handlePostStatusRequestForAndroid(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SmcStatusRequestIosJson statusReqJsonIos = (SmcStatusRequestIosJson) statusReqJson;
            LOGGER.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForIos(device, statusReqJsonIos);
        } else if (device.getOs().isWinPhonePlatform()) {
            SmcStatusRequestWindowsPhoneJson statusReqJsonWp = (SmcStatusRequestWindowsPhoneJson) statusReqJson;
            LOGGER.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForWindowsPhone(device, statusReqJsonWp);
        }

        // Recomputed after the platform handlers have updated the device, so the compliance check
        // and response below see the container state from this request.
        device.setContainerActive(DeviceUtils.isAnyDeviceContainerEnrolled(device));

        // The app identifier from the request is echoed back in the response; informationToCheck
        // carries the values gathered above into the finalizer.
        return finalizeStatusRequestAndGenerateResponse(device, informationToCheck, statusReqJson.getAppIdentifier());
    }

    /**
     * handles the status request for android devices
     *
     * @param device
     * @param statusReqJson
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroid(Device device, SmcStatusRequestAndroidJson statusReqJson)
            throws ClientApiOperationException {
        // Only a primary SMC or Dalvavio Container app drives the enroll transition. Otherwise the
        // app is just marked as enrolled. The general Android handling below runs in both cases.
        if (DeviceUtils.isSmcPrimaryApp(device) || DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
            // The primary-app handling runs first, with the enroll transition type, an empty
            // property prefix and true; the general handler on the next line gets the same
            // arguments.
            handlePostStatusRequestForAndroidPrimaryEnrolledApp(device, statusReqJson, TransitionType.enroll, "", true);
        } else {
            // Non-primary apps are only flagged as enrolled, stored as a server-side property in
            // the text form produced by BooleanParser.parseStringText.
            device.setProperty("smc_app.enrolled", BooleanParser.parseStringText(true), DevicePropertyType.server);
        }
        // Runs for every Android request, after the primary-app step, whichever branch was taken
        // above.
        handlePostStatusRequestForAndroid(device, statusReqJson, TransitionType.enroll, "", true);

        // Installed apps are synced in every case, including when the container app is primary; a
        // null list reaches DeviceSyncTools as an empty one.
        syncInstalledApps(device, statusReqJson.getAppData().getInstalledApps());

        // With Dalvavio Container as the primary app, certificates, profiles and Play services are
        // left untouched.
        if (!DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
            syncInstalledCertificates(device, statusReqJson.getAppData().getInstalledCertificates());
            syncInstalledProfiles(device, statusReqJson.getAppData().getInstalledProfiles());
            // Only acts on AFW-enrolled devices; see activateGooglePlayServicesIfNecessary for the
            // remaining conditions.
            activateGooglePlayServicesIfNecessary(device);
        }
    }

    /**
     * handles status request for iOS devices
     *
     * @param device
     * @param statusReqJson
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIos(Device device, SmcStatusRequestIosJson statusReqJson) throws ClientApiOperationException {
        // On iOS the general handling runs first and the primary-app handling second, the reverse
        // of the Android order.
        handlePostStatusRequestForIos(device, statusReqJson, "");
        if (DeviceUtils.isSmcPrimaryApp(device) || DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
            handlePostStatusRequestForIosPrimaryEnrolledApp(device, statusReqJson, "");
        } else {
            device.setProperty("smc_app.enrolled", BooleanParser.parseStringText(true), DevicePropertyType.server);
        }
    }

    /**
     * handles status reuquest for windows phone devices
     *
     * @param device
     * @param statusReqJson
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForWindowsPhone(Device device, SmcStatusRequestWindowsPhoneJson statusReqJson) throws ClientApiOperationException {
        // The general Windows Phone handling always runs; the block below only applies when the
        // device property OmaDmBootstrapped parses as true.
        handlePostStatusRequestForWindowsPhone(device, statusReqJson, "");

        // if the device has been bootstrapped via OMA DM
        if (BooleanParser.isValueTrue(device.getPropertyValue("OmaDmBootstrapped"))) {
            Transition activeTransition;
            // Only an open enroll transition is completed; without one the device is still marked
            // managed and its enrollment date is written.
            activeTransition = findActiveTransition(device, TransitionType.enroll);
            if (activeTransition != null) {
                // Marks the transition successful on behalf of "system" and lets the handler act
                // on the new state at once.
                activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                transitionStateHandlerSub.handleTransitionState(activeTransition);
                // The flag on the enrollment event is true when the device was not yet managed and
                // false when it already was, so this check must run before setManagedState below
                // changes the state.
                if (!ManagedState.managed.equals(device.getManagedState())) {
                    eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));
                } else {
                    eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", false));
                }
            }
            // finally, set device to managed
            device.setManagedState(ManagedState.managed);
            // Stored as epoch milliseconds in text and rewritten on every request from a
            // bootstrapped device, not only on the first one.
            device.setProperty("enrollmentDate", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);

            // handle the reconfigure SMC app transition
            handleReconfigureSmcAppTransition(device, statusReqJson);
        }
    }

    /**
     * finalizes the status request and generates the response
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response finalizeStatusRequestAndGenerateResponse(Device device, Map<String, String> informationToCheck, String appIdentifier) throws ClientApiOperationException {
        // The device group's customer supplies the sync interval, locate flags, support contact,
        // Knox key and Baidu setting used below.
        Customer customer = device.getDeviceGroup().getCustomer();

        // Must run before setLastAppSyncDate below, because renewal of the token depends on the
        // previous sync date.
        generateDownloadAppSecurityTokenIfNecessary(device);
        // Both dates are set to the same moment of this request.
        device.setLastSeenDate(new Date());
        device.setLastAppSyncDate(new Date());
        DeviceUtils.refreshManagementType(device);

        // run compliance check
        ComplianceChecker checker = new ComplianceChecker(this.systemProperties.isCentralBackend());
        try {
            // The compliance result is fired as an event only after em.flush has pushed pending
            // entity changes to the database.
            ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            // sync the operation to the DB
            em.flush();
            this.complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (ComplianceCheckException e) {
            // A failed check is not propagated: a random id goes both into the log line and onto
            // the error event so the two can be matched, and the response is still built.
            String errid = UUID.randomUUID().toString();
            String msg = "could not check compliance for ";
            LOGGER.error("[id=" + errid + "] " + msg + device);
            // create error event
            this.errorEvent.fire(new ErrorEvent(e, new Date(), customer.getName(), null, device,
                    ErrorEvent.Severity.HIGH, "could not check compliance for " + device,
                    ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, errid));
        }

        // The response is built from here on; everything above only updates the device.
        SmcStatusResponseJson statusResponse = new SmcStatusResponseJson();

        statusResponse.setAppIdentifier(appIdentifier);
        statusResponse.setAppResponse(new SmcAppResponseJson());
        // Reads the device's violations as left after the compliance check above.
        statusResponse.getAppResponse().setComplianceViolations(createComplianceViolationReport(device));
        // Feature flags depend on the managed state and customer properties; see
        // createFeatureList.
        statusResponse.getAppResponse().setFeatures(createFeatureList(device));

        // May be null, for example when no Android interval is configured or the iOS or Windows
        // Phone criterion is missing or not positive.
        String syncInterval = resolveAppSyncInterval(device, customer);

        // Stays null unless the custom title feature is switched on in the configuration.
        String customAppTitle = null;
        if (this.config.isCustomSmcAppTitleActivated()) {
            customAppTitle = this.config.getCustomSmcAppTitle();
        }

        // Both locate flags come from customer properties; any value BooleanParser does not accept
        // as true yields false.
        statusResponse.getAppResponse().setServerDeviceInformation(
                new ServerDeviceInformationJson(device.getName(),
                        syncInterval, customAppTitle,
                        "SMC " + this.serverInformation.getServerVersion(),
                        Boolean.valueOf(BooleanParser.isValueTrue(customer.getPropertyValue("general.locate"))),
                        Boolean.valueOf(BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"))),
                        DeviceUtils.isContainerLocked(device)));

        statusResponse.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);


        // Prepare Baidu related values in response
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            // Only Android and Android IoT responses carry Baidu push data.
            applyBaiduSettings(customer, statusResponse);
        }

        // An enrolling device is reported as managed too, but only a fully managed one receives
        // commands and apps below.
        if (ManagedState.managed.equals(device.getManagedState()) || ManagedState.enrolling.equals(device.getManagedState())) {
            statusResponse.setDeviceManaged(true);
        }

        if (ManagedState.managed.equals(device.getManagedState())) {
            List<CommandJson> commandList = new ArrayList<CommandJson>();
            // Commands from the base class, built with an empty prefix, come first in the list.
            commandList.addAll(createCommandList(device));
            // Order of the list: regular commands, then Dalvavio app activation and trigger
            // commands, then AFW config and container commands for AFW devices.
            commandList.addAll(this.smcCommandPreProcessor.preProcessActivateDalvavioAppCommands(device));
            commandList.addAll(this.smcCommandPreProcessor.preProcessTriggerDalvavioAppCommands(device));
            if (DeviceUtils.isAfwEnrolled(device)) {
                // The key selects which ActiveAssignedObject entry records the AFW state, both for
                // config sync and removal.
                String assignedObjectKey = DeviceUtils.getAfwAssignedObjectKey(device);
                commandList.addAll(syncAfwConfig(device, assignedObjectKey));
                // Container commands from the base class come last, and only for AFW-enrolled
                // devices.
                commandList.addAll(super.createContainerCommandList(device));
            }

            statusResponse.getAppResponse().setCommands(commandList);

            // the app list is not sent to afw enrolled devices
            if (!DeviceUtils.isAfwEnrolled(device)) {
                // createApplicationList returns null when no app matches, so the apps field can be
                // absent even for managed devices.
                statusResponse.getAppResponse().setApps(createApplicationList(customer, device));
            }

            if (device.getOs().isAndroidIotPlatform()) {
                // Android IoT config commands are appended to the same list object after it was
                // set on the response.
                commandList.addAll(syncConfigProfiles(device));
            }
        }

        // The support contact is sent whatever the managed state.
        statusResponse.getAppResponse().setSupport(createSupport(customer));
        // Passing the checksum the device reported lets createKnox skip resending an unchanged
        // license key.
        statusResponse.getAppResponse().setKnox(createKnox(customer, device, informationToCheck.get("knoxPremiumKeyChecksumDevice")));

        // Runs on every status request, so each sync pushes the next trigger time forward from
        // now.
        this.scheduleNextMdmAppSyncTrigger(device);
        device.setProperty("Last MDM App Sync Trigger", "0", DevicePropertyType.server); // just clean up...

        // trigger SMC app sync after synchronizing device
        if (device.getOs().isIosPlatform()) {
            // trigger mdm via APNS, if we found no commands to complete transitions
            if (CollectionUtils.isEmpty(statusResponse.getAppResponse().getCommands()) && DeviceUtils.isAPNSDataAvailable(device) && !DeviceUtils
                    .isDalvavioContainerPrimaryApp(device)) {
                // iOS devices are triggered through APNS only when the response carries no
                // commands (null or empty) and APNS data is available. No trigger is sent when
                // Dalvavio Container is the primary app.
                this.sendTriggerMessage(TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY, true), device);
            }
        }
        // Windows Phone uses the same empty-commands rule as iOS, with WNS data instead of APNS,
        // and has no primary-app exception.
        if (device.getOs().isWinPhonePlatform()) {
            // trigger mdm via WNS, if we found no other commands to complete
            if (CollectionUtils.isEmpty(statusResponse.getAppResponse().getCommands()) && DeviceUtils.isWNSDataAvailable(device))
                triggerSmcViaWns(device);
        }

        // trigger SMSec App sync, if necessary
        triggerSmSecIfNeeded(device);

        // The whole response is sent with HTTP 200 as JSON.
        LOGGER.info("successfully created status response for " + device);
        return Response.ok(statusResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * resolves the sync interval of the app from the customer or compliance criteria
     */
    protected String resolveAppSyncInterval(Device device, Customer customer) {
        // The result stays null when nothing is configured or the criterion is not a positive
        // number, so callers must accept a missing interval.
        String syncInterval = null;
        OsPlatform platform = device.getOs().getPlatform();
        // Android and Android IoT read a customer property; every other platform derives the value
        // from the compliance criteria.
        if (OsPlatform.android.equals(platform) || OsPlatform.androidiot.equals(platform)) { // use the configured android client sync interval
            TypedQuery<String> tq = this.em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey", String.class);
            // A central backend reads the device's own customer; otherwise the MTA customer's
            // value is used.
            if (systemProperties.isCentralBackend()) {
                tq.setParameter("param1", customer.getCustomerId());
            } else {
                tq.setParameter("param1", Customer.MTA_CUSTOMER_ID);
            }

            // The property key is the same for both customer choices.
            tq.setParameter("param2", "android.ClientSyncInterval");

            try {
                // getSingleResult throws NoResultException when no row matches, which leaves the
                // interval null.
                syncInterval = tq.getSingleResult();
            } catch (NoResultException e) {
                LOGGER.debug("no result for android sync interval");
                LOGGER.trace("Stacktrace of caught error", e);
                syncInterval = null;
            }
        } else { // query the compliance configuration for other platforms
            // For platforms other than windowsphone and ios, criterion stays null and so does the
            // result.
            ComplianceCriteriaSet ccs = DeviceUtils.getActiveComplianceCriteriaSet(device);

            // try to find the units for iOS or WP
            ComplianceCriteria criterion = null;
            if (OsPlatform.windowsphone.equals(platform)) {
                criterion = ccs.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, platform);
            } else if (OsPlatform.ios.equals(platform)) {
                criterion = ccs.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, platform);
            }

            // found one?
            if (criterion != null) {
                // try to convert the compliance criteria
                long syncIntervalLong = NumberUtils.toLong(criterion.getValue(), 0);
                // Unparsable text becomes 0 through NumberUtils.toLong and, like any value not
                // above zero, is ignored.
                if (syncIntervalLong > 0) {
                    // Converts milliseconds to whole minutes, truncating: 5400000 gives "90",
                    // while 59999 passes the check above and gives "0".
                    syncIntervalLong = syncIntervalLong / 1000 / 60;
                    syncInterval = String.valueOf(syncIntervalLong);
                }
            }
        }
        return syncInterval;
    }

    /**
     * sends commands regarding the afw config
     */
    protected List<CommandJson> syncAfwConfig(Device device, String assignedObjectKey) {
        // Returns only the commands; the assigned objects' active-revision state is changed as a
        // side effect.
        List<CommandJson> commands = new ArrayList<CommandJson>();
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // An assignment whose object is gone but which still has an active entry under this
            // key gets a remove-config command, and its error state is reset.
            if (assignedObject.getAssigned() == null && assignedObject.getActiveAssignedObjects().get(assignedObjectKey) != null) {
                this.generateRemoveAppConfigAndHandleError(device, commands, assignedObject);
                // Looked up again after generateRemoveAppConfigAndHandleError, and its error is
                // only reset if the entry is still present.
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
                if (activeAssignedObject != null) {
                    activeAssignedObject.setError(ActiveAssignedObjectError.NO_ERROR);
                }
                continue;
            } else if (assignedObject.getAssigned() == null) {
                // Nothing assigned and nothing active under this key: there is nothing to send.
                continue;
            }

            // Every remaining assignment is passed on; objects that are not AFW configurations are
            // filtered out there.
            this.createApplyAfwPolicyCommand(device, commands, assignedObject, assignedObjectKey);
        }
        return commands;
    }

    /**
     * generates a command if the passed assigned object is an afw policy config and not the same as on the device
     */
    protected void createApplyAfwPolicyCommand(Device device, List<CommandJson> commands, AssignedObject assignedObject, String assignedObjectKey) {
        // Only Android profiles of the two AFW configuration types can produce a command; anything
        // else returns without change.
        if (!(assignedObject.getAssigned() instanceof AndroidProfile)) {
            return;
        }
        AndroidProfile tmpAndroidProfile = (AndroidProfile) assignedObject.getAssigned();
        if (!(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(tmpAndroidProfile.getAndroidProfileType()) || AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(tmpAndroidProfile
                .getAndroidProfileType()))) {
            return;
        }

        // A command is needed when nothing is active yet or the active revision's checksum differs
        // from the assigned object's current checksum.
        ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
        if (active == null || active.getActive() == null || !active.getActive().getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
            // The newest revision of the assigned managed object is the one applied, not
            // necessarily the revision whose checksum was compared.
            ManagedObjectRevision toApply = this.managedObjectRevisionService.getLastRevision(assignedObject.getAssigned().getManagedObjectId());

            try {
                LOGGER.debug("Generating apply afw config command for " + toApply);
                CommandJson command = generateApplyAfwConfigCommandJson(toApply, device);
                // The plain key is cleared and the revision is recorded under the key with the
                // suffix " - currently applying", so the revision being applied is held apart from
                // the plain key entry.
                assignedObject.setActiveRevision(assignedObjectKey, null, ActiveAssignedObjectError.NO_ERROR);
                assignedObject.setActiveRevision(assignedObjectKey + " - currently applying", toApply, ActiveAssignedObjectError.NO_ERROR);
                // The command is added only after both revision records are written.
                commands.add(command);
            } catch (Exception e) {
                // Any failure while building the command leaves the list unchanged and is handed
                // to handlePolicyAssignmentException with the revision and key.
                this.handlePolicyAssignmentException(assignedObject, toApply, e, assignedObjectKey);
            }
        }
    }

    // Sends the core Baidu API key only when it is configured and Baidu push is enabled for the
    // customer or, failing that, for the MTA customer; with no API key nothing is set.
    private void applyBaiduSettings(Customer customer, SmcStatusResponseJson statusResponse) {
        boolean baiduEnabled = BooleanParser.isValueTrue(customer.getPropertyValue("android.baiduPushEnabled"));
        String baiduApiKey = this.config.getCoreBaiduPushApiKey();

        // A customer that enabled Baidu gets the key without the MTA customer being read.
        if (baiduApiKey != null && baiduEnabled) {
            BaiduJson baiduJson = new BaiduJson();
            baiduJson.setApiKey(baiduApiKey);
            statusResponse.getAppResponse().setBaidu(baiduJson);
        } else if (baiduApiKey != null) {
            BaiduJson baiduJson = new BaiduJson();
            baiduJson.setApiKey(baiduApiKey);

            // The customer has not enabled Baidu, so the MTA customer's setting decides.
            Customer mta = this.em.find(Customer.class, Customer.MTA_CUSTOMER_ID);
            if (mta == null) {
                LOGGER.error("could not find mta customer");
                // The unchecked exception ends the request instead of silently leaving out the
                // Baidu data.
                throw new EntityNotFoundException("could not find mta customer");
            }
            boolean baiduEnabledForMta = BooleanParser.isValueTrue(mta.getPropertyValue("android.baiduPushEnabled"));
            if (baiduEnabledForMta) {
                statusResponse.getAppResponse().setBaidu(baiduJson);
            }
        }
    }

    /**
     * checks if important settings changed and triggers the app if necessary
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void triggerSmSecIfNeeded(Device device) {
        // Nothing happens unless the SmSec app is enrolled on the device.
        if (DeviceUtils.isSmSecAppEnrolled(device)) {
            LOGGER.debug("SmSec is enrolled, looking for changes in assigned objects");

            boolean syncSmSec = false;
            for (AssignedObject assignedObject : device.getAssignedObjects()) {
                // A removed object that still has an active SmSec entry, an assignment SmSec wants
                // removed, or a relevant object whose active checksum differs each call for a
                // sync; the loop stops at the first such case.
                if (assignedObject.getAssigned() == null && assignedObject.getActiveAssignedObjects().get(this.smSecBean.getAssignedObjectKey(device.getOs()
                        .getPlatform())) != null) {
                    syncSmSec = true;
                    break;
                } else if (assignedObject.getAssigned() == null) {
                    continue;
                } else if (this.smSecBean.checkIfAssignmentShouldBeRemoved(assignedObject)) {
                    syncSmSec = true;
                    break;
                } else if (!this.smSecBean.checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())) {
                    // Objects that SmSec does not consider relevant are skipped.
                    continue;
                }

                ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(this.smSecBean.getAssignedObjectKey(device.getOs().getPlatform()));
                // Same checksum rule as createApplyAfwPolicyCommand, but with SmSec's key for the
                // device's platform.
                if (active == null || active.getActive() == null || !active.getActive().getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
                    syncSmSec = true;
                    break;
                }
            }
            if (syncSmSec) {
                LOGGER.debug("significant changes detected, triggering SmSec app of device");
                // Called on this instance rather than through the container, so it runs in the
                // current thread despite @Asynchronous.
                triggerSmSecViaGcm(device);
            } else {
                LOGGER.debug("no significant changes detected, NOT triggering SmSec app of device");
            }
        }
    }

    /**
     * schedules a trigger via gcm
     */
    @Asynchronous
    public void triggerSmSecViaGcm(Device device) {
        LOGGER.debug("triggerSmSecViaGcm()");
        // Builds an Android SmSec trigger for the device id and sends it; send failures are only
        // logged.
        TriggerMessage triggerMessage = TriggerMessage.buildAndroidSmSecTriggerMessage(device.getDeviceId());
        sendTriggerMessage(triggerMessage, device);
    }

    /**
     * schedules a trigger via wns
     */
    @Asynchronous
    public void triggerSmcViaWns(Device device) {
        LOGGER.debug("triggerSmcViaWns()");
        // Builds a Windows MDM trigger for the device id; send failures are only logged.
        TriggerMessage triggerMessage = TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId());
        sendTriggerMessage(triggerMessage, device);
    }

    // Package-private helper shared by all trigger paths; it turns a MessagingException into log
    // entries and never rethrows, so callers cannot see a failed send.
    void sendTriggerMessage(TriggerMessage triggerMessage, Device device) {
        try {
            this.messagingService.sendTriggerMessage(triggerMessage);
        } catch (MessagingException e) {
            LOGGER.error(String.format("%s: %s", "could not send trigger message to worker for " + device, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    /**
     * creates the compliance violation report
     */
    public List<ComplianceViolationJson> createComplianceViolationReport(Device device) {
        // Returns an empty list, never null, when the device has no violations.
        if (CollectionUtils.isEmpty(device.getComplianceViolations())) {
            return new ArrayList<ComplianceViolationJson>();
        }
        List<ComplianceViolationJson> violations =
                new ArrayList<ComplianceViolationJson>(device.getComplianceViolations().size());
        for (ComplianceViolation v : device.getComplianceViolations()) {
            ComplianceViolationJson violation = new ComplianceViolationJson();
            // The type is sent as its enum constant name.
            violation.setType(v.getType().name());
            violation.setInfo(v.getInfo());
            // The detection time is the violation's insert date as epoch milliseconds in text.
            violation.setDetected(String.valueOf(v.getInsertDate().getTime()));
            violations.add(violation);
        }
        LOGGER.info("created compliance violation report for " + device);
        return violations;
    }

    /**
     * creates the feature list
     */
    @Override
    public List<String> createFeatureList(Device device) {
        List<String> features = new ArrayList<String>();

        // These three features are always present, whatever the device state.
        features.add("support");
        features.add("messages");
        features.add("compliance_violations");

        Customer customer = device.getDeviceGroup().getCustomer();
        // Locate is offered if either the admin-locate or the general locate property is true.
        boolean locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate")) || BooleanParser
                .isValueTrue(customer.getPropertyValue("general.locate"));

        // Managed-only features are never offered to Android IoT devices.
        if (ManagedState.managed.equals(device.getManagedState()) && !device.getOs().isAndroidIotPlatform()) {
            if (DeviceUtils.isAfwEnrolled(device)) {
                // AFW-enrolled devices get afw_apps instead of enterprise_apps; exactly one of the
                // two is added for a managed device.
                features.add("afw_apps");
            } else {
                features.add("enterprise_apps");
            }
            // Devices enrolled only with the container get just the app-source feature from this
            // block.
            if (!DeviceUtils.isDalvavioContainerOnlyEnrolled(device)) {
                features.add("app_protection");
                features.add("app_control");
                if (locateForAdminAllowed) {
                    features.add("locate");
                }

                String planSizeString = device.getPropertyValue("TEM plan size MB");
                // mobile_traffic_stats depends only on a non-blank plan size, not on its numeric
                // value.
                if (StringUtils.isNotBlank(planSizeString))
                    features.add("mobile_traffic_stats");
            }
        }
        // Checked regardless of managed state or platform.
        if (BooleanParser
                .isValueTrue(customer.getPropertyValue("client.features.userInitiatedUnenrollmentDenial"))) {
            features.add("user_initiated_unenrollment_denial");
        }

        LOGGER.info("created feature list for " + device);
        return features;
    }

    /**
     * creates the Knox section
     */
    public KnoxJson createKnox(Customer customer, Device device, String knoxPremiumKeyChecksumDevice) throws ClientApiOperationException {
        // Stays null, so no Knox section is sent, when Knox is unavailable, no key is configured,
        // or the device already holds this key.
        KnoxJson knox = null;
        if (DeviceUtils.isKnoxAvailable(device)) {
            String knoxPremiumKey = customer.getPropertyValue("samsung.knox.licenseKey");
            // always transmit knox premium license,
            // when entry defined for customer and license key is new for device
            if (knoxPremiumKey != null) {
                // calculate checksum credential's checksum
                String knoxPremiumKeyChecksumCurrent = DigestUtils.sha256Hex(knoxPremiumKey);
                // The device reports the SHA-256 hex of its key; a match means the same key is
                // installed and it is not sent again, while a null checksum always leads to
                // sending.
                if (knoxPremiumKeyChecksumDevice == null || !knoxPremiumKeyChecksumDevice.equals(knoxPremiumKeyChecksumCurrent)) {
                    Cipher cipher;
                    byte[] knoxPremiumKeyEncrypted;
                    // The key is encrypted with the public key of the device's client certificate,
                    // so decrypting it needs the matching private key.
                    Certificate clientCert = loadClientCertificate(device);
                    try {
                        // use bouncy castle crypto impl
                        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                        cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());
                        knoxPremiumKeyEncrypted = cipher.doFinal(knoxPremiumKey.getBytes(StandardCharsets.UTF_8));
                    } catch (GeneralSecurityException | IllegalArgumentException e) {
                        String error = "could not encrypt knox premium license key for device: " + device;
                        LOGGER.error(error, e);
                        Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON)
                                .build();
                        // An encryption failure aborts the whole status response with an
                        // internal-server-error body.
                        throw new ClientApiOperationException(error, response);
                    }
                    knox = new KnoxJson();
                    // The encrypted bytes are placed on the section as they are.
                    knox.setPremiumLicenseKey(knoxPremiumKeyEncrypted);
                }
                LOGGER.info("created Knox section for " + device);
            }
        }
        return knox;
    }

    /**
     * creates the support section
     */
    public SupportJson createSupport(Customer customer) {
        // Each field is copied from a tc.* customer property; whatever getPropertyValue returns
        // for an unset key is passed through.
        SupportJson support = new SupportJson();
        support.setFirstName(customer.getPropertyValue("tc.firstName"));
        support.setLastName(customer.getPropertyValue("tc.lastName"));
        support.setEmail(customer.getPropertyValue("tc.email"));
        support.setAdditionalInformation(customer.getPropertyValue("tc.info"));
        support.setPhoneNumber(customer.getPropertyValue("tc.phone"));
        support.setMobileNumber(customer.getPropertyValue("tc.mobile"));
        return support;
    }

    /**
     * generates a new app download security token if one is required
     */
    protected void generateDownloadAppSecurityTokenIfNecessary(Device device) {
        LOGGER.debug("generateAppSecuritytokenIfNecessary()");
        // A new token is drawn when none exists, the device never synced, or its last sync is
        // older than 120000 ms (two minutes); a device syncing every minute keeps its token.
        if (device.getPropertyValue("appDownloadSecurtiyToken") == null
                || device.getLastAppSyncDate() == null || device.getLastAppSyncDate().before(
                new Date(System.currentTimeMillis() - 120000))) {
            // Thirty-two random digits, stored server-side and used in the managed download links
            // built by createApplicationList.
            String securityToken = SecureRandomStringUtils.randomNumeric(32);
            device.setProperty("appDownloadSecurtiyToken", securityToken, DevicePropertyType.server);
        }
    }

    /**
     * converts all recommended/required apps to json objects
     */
    public List<ApplicationJson> createApplicationList(Customer customer, Device device) throws ClientApiOperationException {
        // Stays null until the first matching app, so a device with no matching app gets null
        // rather than an empty list.
        List<ApplicationJson> returner = null;
        Set<App> result = device.getDeviceGroup().getRecommendedApps();
        String customerFqdn = this.config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        // Read after generateDownloadAppSecurityTokenIfNecessary has run in the finalizer, so a
        // fresh token is used when one was just drawn.
        String securityToken = device.getPropertyValue("appDownloadSecurtiyToken");

        for (App app : result) {
            // Apps for a platform other than the device's are dropped.
            if (!device.getOs().getPlatform().equals(ManagedObjectUtils.getOsPlatform(app))) {
                continue;
            }
            AppRecommendedStatus recommendedStatus = ManagedObjectUtils.determineAppRecommendedStatus(app);
            // Only the four recommended and required states, plain or managed, are listed.
            if (!AppRecommendedStatus.recommended.equals(recommendedStatus) && !AppRecommendedStatus.recommended_managed
                    .equals(recommendedStatus) && !AppRecommendedStatus.required.equals(recommendedStatus) && !AppRecommendedStatus.required_managed
                    .equals(recommendedStatus)) {
                continue;
            }
            if (returner == null) {
                returner = new ArrayList<ApplicationJson>();
            }

            // Local copy of the managed flag, so the lowering below changes only this device's
            // JSON.
            boolean appManaged = app.getManaged();
            // With Dalvavio Container as the primary app, only link apps are listed. They are made
            // unmanaged, and any managed status is lowered to its plain form.
            if (DeviceUtils.isDalvavioContainerPrimaryApp(device) && (AppType.iosLink.equals(app.getAppType()) || AppType.androidLink.equals(app.getAppType()))) {
                // This changes only the JSON built for this device, not the App object itself.
                appManaged = false;
                // Managed states map to their plain forms: recommended_managed becomes recommended
                // and required_managed becomes required.
                if (AppRecommendedStatus.recommended_managed.equals(recommendedStatus)) {
                    recommendedStatus = AppRecommendedStatus.recommended;
                } else if (AppRecommendedStatus.required_managed.equals(recommendedStatus)) {
                    recommendedStatus = AppRecommendedStatus.required;
                }
            } else if (DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
                // With the container as primary app, every app that is not a link app is left out.
                continue;
            }

            ApplicationJson applicationForResult = new ApplicationJson();
            applicationForResult.setName(app.getName());
            applicationForResult.setDescription(app.getDescription());
            applicationForResult.setVersion(app.getVersion());
            // The recommended and required flags are derived from the status as possibly lowered
            // above.
            applicationForResult.setRecommended(AppRecommendedStatus.recommended.equals(recommendedStatus) || AppRecommendedStatus.recommended_managed
                    .equals(recommendedStatus));
            applicationForResult.setRequired(AppRecommendedStatus.required.equals(recommendedStatus) || AppRecommendedStatus.required_managed
                    .equals(recommendedStatus));
            applicationForResult.setContainerApp(isContainerOnlyApp(app));
            // A missing category is sent as an empty string.
            applicationForResult.setCategory(app.getCategory() != null ? app.getCategory() : "");
            applicationForResult.setIdentifier(app.getIdentifier());
            applicationForResult.setStoreLink(app.getFileUrl());

            // assign the app a download link according to the app's state
            String url;
            // First match wins: managed apps (except on Windows Phone) get the managed-app link,
            // otherwise a stored file URL is used, otherwise iOS file apps get a manifest link,
            // and anything else gets a plain download link. Link apps on a container-primary
            // device reach here unmanaged and so use their file URL if set.
            if ((appManaged || AppRecommendedStatus.required_managed.equals(recommendedStatus) || AppRecommendedStatus.recommended_managed
                    .equals(recommendedStatus)) && !device.getOs().isWinPhonePlatform()) {
                url = DownloadLinkBuilder.createLinkManagedRequiredApp(customerFqdn, app.getManagedObjectId(), device.getDeviceId(),
                        securityToken);
            } else if (StringUtils.isNotEmpty(app.getFileUrl())) {
                url = app.getFileUrl();
            } else if (AppType.iosFile.equals(app.getAppType())) {
                try {
                    url = DownloadLinkBuilder.createLinkForInstallAppManifest(customerFqdn, app.getManagedObjectId(), device.getDeviceId(),
                            securityToken);
                } catch (UnsupportedEncodingException e) {
                    String msg = "could not create ipa manifest download url";
                    LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
                    LOGGER.debug("Stacktrace of caught error", e);
                    // A failed manifest URL ends the whole request with a 500 response.
                    throw new ClientApiOperationException(msg, e, Response.serverError().build());
                }
            } else {
                // Every generated link carries the app id, the device id and the current security
                // token.
                url = DownloadLinkBuilder.createLinkForDownloadApp(customerFqdn, app.getManagedObjectId(), device.getDeviceId(), securityToken);
            }
            applicationForResult.setDownloadLink(url);

            returner.add(applicationForResult);
        }
        LOGGER.info("created recommended/required app list for " + device);
        return returner;
    }

    /**
     * schedules the next app sync trigger
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void scheduleNextMdmAppSyncTrigger(Device device) {
        // find basic sync gap from compliance criteria
        long offset = 1000 * 60 * 60 * 24; // default: one day
        // Corporate devices use the corporate set; every other owner type uses the employee set.
        ComplianceCriteriaSet criteriaSet;
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        } else {
            criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }

        ComplianceCriteria criterion = null;
        // Android and Android IoT use the general client sync gap; iOS and Windows Phone use their
        // app sync gap; other platforms keep the one-day default.
        if (device.getOs().isAndroidPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.android);
        } else if (device.getOs().isAndroidIotPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.androidiot);
        } else if (device.getOs().isIosPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, OsPlatform.ios);
        } else if (device.getOs().isWinPhonePlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, OsPlatform.windowsphone);
        }

        // parse compliance settings and replace default
        if (criterion != null && !"-1".equals(criterion.getValue())) {
            try {
                // The value is in milliseconds, the same unit as offset.
                long maxDiff = Long.parseLong(criterion.getValue());
                // reduce max diff by 5%
                offset = (long) (maxDiff * 0.95d);
            } catch (NumberFormatException e) {
                // A value that does not parse keeps the one-day default.
                LOGGER.error("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
            }
        }

        // Example: a gap of 86400000 ms becomes 82080000 ms, so the trigger lands about 22.8 hours
        // from now; a value of "-1" keeps the one-day default.
        long nextMdmAppSyncTrigger = System.currentTimeMillis() + offset;
        LOGGER.debug("next scheduled app sync trigger for " + device + " is at " + new Date(nextMdmAppSyncTrigger));
        // Stored as epoch milliseconds in text.
        device.setProperty("Next MDM App Sync Trigger", String.valueOf(nextMdmAppSyncTrigger), DevicePropertyType.server);
    }

    /**
     * synchronizes installed apps
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledApps(Device device, List<InstalledAppJson> installedAppsFromStatusData) {
        // The list is always handed to DeviceSyncTools, empty when the request had no app list.
        List<InstalledApp> installedApps = new ArrayList<InstalledApp>();

        if (installedAppsFromStatusData != null) {
            LOGGER.debug("synchronizing received apps, quantity: " + installedAppsFromStatusData.size());
            for (InstalledAppJson receivedInstalledApp : installedAppsFromStatusData) {
                InstalledApp installedApp = new InstalledApp();
                installedApp.setIdentifier(receivedInstalledApp.getAppIdentifier());
                installedApp.setName(receivedInstalledApp.getAppName());
                installedApp.setVersion(receivedInstalledApp.getVersion());
                Long appSize = 0L;
                // A null or zero size is stored as 0; otherwise bytes are divided to whole
                // kilobytes, for example 5242880 gives 5120 and 1023 gives 0.
                if (receivedInstalledApp.getAppSize() != null && receivedInstalledApp.getAppSize() != 0L) {
                    appSize = receivedInstalledApp.getAppSize() / 1024; // convert bytes into kbytes
                }
                installedApp.setAppSize(appSize);
                installedApp.setStatus(receivedInstalledApp.getStatus());
                installedApps.add(installedApp);
            }
        }

        // Called even when the request carried no app list.
        DeviceSyncTools.synchronizeInstalledApps(device, installedApps);
        LOGGER.info("successfully synchronized installed apps for " + device);
    }

    /**
     * synchronizes installed certificates
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledCertificates(Device device, List<InstalledCertificateJson> installedCertsFromStatusData) {
        // Certificates that fail to parse are logged and skipped; the rest are still synced.
        List<InstalledCertificate> installedCertificates = new ArrayList<InstalledCertificate>();
        if (installedCertsFromStatusData != null) {
            LOGGER.debug("synchronizing received certificates, quantity: " + installedCertsFromStatusData.size());
            for (InstalledCertificateJson receivedInstalledCertificate : installedCertsFromStatusData) {
                try {
                    // A certificate that is not X.509 makes the cast throw, which the catch below
                    // turns into a skipped entry.
                    X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(receivedInstalledCertificate.getCertificateInformation());

                    InstalledCertificate installedCert = new InstalledCertificate();
                    // The fingerprint is the SHA-256 hex of the DER encoding.
                    installedCert.setFingerprint(DigestUtils.sha256Hex(cert.getEncoded()));
                    installedCert.setSubjectDN(cert.getSubjectX500Principal().toString());
                    installedCert.setIssuerDN(cert.getIssuerX500Principal().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    // The DER bytes are kept Base64-encoded.
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    installedCert.setCommonName(CertTools.getSubjectCommonName(cert));
                    // Anything CertTools does not classify as an identity certificate is stored as
                    // root.
                    if (CertTools.isIdentityCertificate(cert)) {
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

        // Called even when the request carried no certificate list, with an empty list.
        DeviceSyncTools.synchronizeInstalledCertificates(device, installedCertificates);
        LOGGER.info("successfully synchronized installed certificates for " + device);
    }

    /**
     * synchronizes the installed profiles
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledProfiles(Device device, List<InstalledProfileJson> installedProfilesFromStatusData) throws ClientApiOperationException {
        // Profiles that fail in any step are logged and dropped; the remaining ones are still
        // synced.
        List<InstalledProfile> installedProfiles = new ArrayList<InstalledProfile>();
        if (installedProfilesFromStatusData != null) {
            // The Simple XML persister reads each profile payload as an SMCProfile.
            Serializer serializer = new Persister();
            Customer customer = device.getDeviceGroup().getCustomer();
            // Derived once per request for the device's customer, used for every profile, and
            // zeroed after the loop.
            byte[] encryptionKey = this.config.generateCustomerSpecificKey(customer.getCustomerId());
            LOGGER.debug("synchronizing received profiles, quantity: " + installedProfilesFromStatusData.size());
            for (InstalledProfileJson receivedInstalledProfile : installedProfilesFromStatusData) {
                try {
                    try {
                        // The same raw bytes are both parsed here and encrypted below.
                        SMCProfile smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(receivedInstalledProfile.getProfile()));

                        String encryptedAndEncodedProfile = null;
                        try {
                            // The stored payload is the raw profile bytes encrypted with the
                            // customer key and encoded to text.
                            encryptedAndEncodedProfile = AES.encryptAndEncode(receivedInstalledProfile.getProfile(), encryptionKey);
                        } catch (EncryptionException e) {
                            String error = "could not encrypt android profile payload for android profile with uuid " + smcProfile.getUuid();
                            LOGGER.error(error, e);
                            throw new CascadedNotRollbackedException(error, e);
                        }

                        String description = "";
                        String version = "";
                        // A missing meta block or parameter leaves description and version as
                        // empty strings.
                        if (smcProfile.getMeta() != null && smcProfile.getMeta().getParameter("description") != null) {
                            description = smcProfile.getMeta().getParameter("description").getValue();
                        }
                        if (smcProfile.getMeta() != null && smcProfile.getMeta().getParameter("version") != null) {
                            version = smcProfile.getMeta().getParameter("version").getValue();
                        }

                        InstalledProfile installedProfile = new InstalledProfile();
                        installedProfile.setName(smcProfile.getName());
                        installedProfile.setDescription(description);
                        installedProfile.setIdentifier(smcProfile.getIdentifier());
                        installedProfile.setUuid(smcProfile.getUuid());
                        installedProfile.setIsManaged(true); // only managed profiles are synced
                        installedProfile.setPayload(encryptedAndEncodedProfile);
                        installedProfile.setVersion(version);
                        installedProfile.setContainerProfile(smcProfile.getIsContainerProfile());
                        // Each entry is linked to the device before it is handed to
                        // DeviceSyncTools.
                        installedProfile.setDevice(device);

                        installedProfiles.add(installedProfile);
                    } catch (Exception e1) {
                        String error = "delivered profile payload could not be parsed";
                        LOGGER.error(error);
                    }
                } catch (Exception e) {
                    String error = "could not sync delivered profile " + receivedInstalledProfile + " for " + device;
                    LOGGER.error(error, e);
                }
            }

            // clear key afterwards
            Arrays.fill(encryptionKey, (byte) 0);
        }

        // Called even when the request carried no profile list, with an empty list.
        DeviceSyncTools.synchronizeInstalledProfiles(device, installedProfiles);
        LOGGER.info("successfully synchronized installed profiles for " + device);
    }

    /**
     * updates the OS information in the device object
     */
    @Override
    public void updateDeviceOs(Device device, String version, String osPrefix) {
        // Delegates entirely to the DAO and only logs here.
        this.deviceInformationUpdateDAO.updateDeviceOs(device, version, osPrefix);
        LOGGER.info("OS information updated for " + device);
    }

    /**
     * Update the modelname based on the results of a lookup of the known device models.
     */
    @Override
    public void updateModelName(Device device, String modelName, String manufacturer) {
        // Any failure, including one from persist, is only logged, so a status request never fails
        // on the model lookup.
        try {
            TypedQuery<DeviceModel> tq = this.em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", manufacturer);
            tq.setParameter("paramModel", modelName);

            List<DeviceModel> result = tq.getResultList();
            // Only the first match is used.
            if (CollectionUtils.isNotEmpty(result)) {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                // only a non-empty manufacturerName/displayName will update the modelName.
                if (StringUtils.isNotEmpty(manufacturerName) && StringUtils.isNotEmpty(displayName)) {
                    // Example: manufacturer name "X" and display name "Y" give model name "X Y";
                    // if either is empty the model name is left as it was.
                    device.setModelName(manufacturerName + " " + displayName);
                }
                LOGGER.info("Model name updated for " + device);
            } else {
                // device not found, auto-learn
                DeviceModel deviceModel = new DeviceModel();
                // An unknown model is recorded with its raw manufacturer and model and no display
                // name set here, so later lookups find it but leave the model name unchanged.
                deviceModel.setManufacturer(manufacturer);
                deviceModel.setPlatform(device.getOs().getPlatform());
                deviceModel.setModel(modelName);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());

                // Persisted in the current transaction, so it is written with the rest of the
                // status request.
                this.em.persist(deviceModel);
                LOGGER.info("Recognized a new " + deviceModel);
            }
        } catch (Exception e) {
            LOGGER.error("could not update model name for " + device + " and modelName " + modelName, e);
        }
    }

    /**
     * entry point for a server information request
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // The same input, device and signature checks as the status request.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        LOGGER.info("validated and parsed server information post request of " + device);

        // parse request
        parseData(data, device, SmcServerInformationDataJson.class);

        // create response
        SmcServerInformationResponseJson serverInformationResponse = new SmcServerInformationResponseJson();
        // Only plain Android gets the SAFE vendor key; Android IoT does not, unlike the Android
        // branches of the status path.
        if (device.getOs().isAndroidPlatform()) {
            SamsungSafeConfigurationJson samsungSafeConfiguration = new SamsungSafeConfigurationJson();
            samsungSafeConfiguration.setLicenseKey(this.config.getCoreSamsungSafeVendorKey());
            serverInformationResponse.setSamsungSafeConfiguration(samsungSafeConfiguration);
            LOGGER.info("successfully created server information response including Samsung save configuration for " + device);
        }

        LOGGER.info("successfully created server information response for " + device);

        return Response.ok(serverInformationResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * creates the command list
     */
    public List<CommandJson> createCommandList(Device device) throws ClientApiOperationException {
        // Uses the base class builder with an empty prefix, the same prefix passed to the platform
        // handlers.
        List<CommandJson> commandList = super.createCommandList(device, "");
        LOGGER.info("created command list for " + device);
        return commandList;
    }

    /**
     * activates the google play services which is necessary for afw devices
     */
    protected void activateGooglePlayServicesIfNecessary(Device device) {
        LOGGER.debug("activateGooglePlayServicesIfNecessary()");
        // Only AFW-enrolled devices qualify; the steps below return early when there is no user,
        // the user is an EMM-managed AFW account, or the flag is already set.
        if (!DeviceUtils.isAfwEnrolled(device)) {
            return;
        }

        User user = device.getUser();
        if (user == null) {
            LOGGER.fatal("could not enable AFW play services for AFW enrolled device " + device + " because it is not assigned to an user");
            return;
        }

        if (UserUtils.isAfwEmmManagedAccount(user)) {
            return;
        }

        // The flag is set to "1" after one successful activation, so later requests skip the
        // remote call.
        if (!BooleanParser.isValueTrue(device.getPropertyValue("afw_playservices_enabled"))) {
            this.activateGooglePlayServices(device, user);
        }
    }

    /**
     * activates the google play services which is necessary for afw devices
     */
    protected void activateGooglePlayServices(Device device, User user) {
        String afwDeviceId = device.getPropertyValue("afw_android_id");
        LOGGER.info("enable AFW play services for " + device + " with afw id " + afwDeviceId);
        // Without a google_user_id on the user nothing is sent and the flag stays unset, so the
        // next request tries again.
        String googleUserId = user.getPropertyValue("google_user_id");
        if (StringUtils.isBlank(googleUserId)) {
            LOGGER.warn("could not enable AFW play services for " + device + " because " + user + " does not have a google user id");
            return;
        }
        try {
            this.afwConnectionManager.setPlayServiceStatus(device.getDeviceGroup().getCustomer(), googleUserId, afwDeviceId, true);
            // Written only after the remote call returns; an IOException leaves the flag unset so
            // the next status request retries.
            device.setProperty("afw_playservices_enabled", "1", DevicePropertyType.server);
            LOGGER.info("AFW play service successfully enabled for device " + device + " with afw device id " + afwDeviceId + " and user id " + googleUserId);
        } catch (IOException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "could not enable AFW play services for " + device);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        // Only Android IoT has an assigned-object key here; every other platform gets null.
        return OsPlatform.androidiot.equals(platform) ? "android iot policy" : null;
    }

    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        // Only Android IoT policies count as relevant.
        return ManagedObjectType.androidIotPolicy.equals(managedObject.getManagedObjectType());
    }

    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
        // Assignments are never flagged for removal.
        return false;
    }

    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws CascadedNotRollbackedException {
        // Android IoT policies get their config profile as the payload; all other types get null.
        if (ManagedObjectType.androidIotPolicy.equals(toApply.getManagedObjectType())) {
            return loadConfigProfile(toApply);
        } else {
            return null;
        }
    }

    public void setTransitionPreProcessors(Map<TransitionType, Method> transitonsPreProcessors) {
        // Replaces the map built in init.
        this.transitonsPreProcessors = transitonsPreProcessors;
    }
}
