/*
 * Handles signed status and server-information requests from the device management app on Android,
 * iOS and Windows Phone devices. A status request is validated, matched to its device and parsed
 * into the request type for that device's platform. Device and app information are then written
 * onto the device, and the platform handler runs. The request ends with a compliance check and a
 * JSON response holding violations, features, commands, apps, support and license data, and may
 * schedule push triggers. All steps change the same managed Device entity inside one new
 * transaction. A map carries the license key checksum from the device-information step to the
 * response step.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceInformationUpdateBean;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.json.SamsungSafeConfigurationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.InstalledAppJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcAppResponseJson.ApplicationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcAppResponseJson.ComplianceViolationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcAppResponseJson.KnoxJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcAppResponseJson.SupportJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcServerInformationDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcServerInformationResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusRequestWindowsPhoneJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.SmSecBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson.InstalledCertificateJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson.InstalledProfileJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.BaiduJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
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
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.ErrorCategory;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.Severity;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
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
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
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
 * The class default NOT_SUPPORTED runs undecorated methods outside any transaction. The two
 * request entry points start their own transaction with REQUIRES_NEW. The helpers marked MANDATORY
 * fail if they are called through the container without one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcBean extends StatusBean implements Serializable {

    private static final long serialVersionUID = -1662712604951329514L;

    /**
     * Passed as the delay argument of the APNS MDM push scheduling call when an iOS device gets no
     * commands; its unit is the one that scheduler expects.
     */
    public static final long APNS_TRIGGER_DELAY = 5000;
    /**
     * Shared log prefix for the three platform branches, so every branch logs the same text before
     * its handler runs.
     */
    public static final String VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF = "validated and parsed post status request of ";

    @Inject
    private Logger logger;

    @Inject
    private DeviceInformationUpdateBean deviceInformationUpdateBean;

    @Inject
    private Event<ComplianceEvent> complianceCheckEvent;

    /**
     * Copied into the inherited transitionStateHandler in init. It is also called directly to
     * process enroll and reconfigure transitions once they are marked successful.
     */
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

	@Inject
	private APNSConnectionManager apnsConnectionManager;

    @Inject
    private AndroidNotificationService androidNotificationService;

    @Inject
    private WNSConnectionManager wnsConnectionManager;

    /**
     * Consulted by triggerSmSecIfNeeded for the key of its entry in each assignment's
     * active-object map and for its relevance and removal rules.
     */
    @Inject
    protected SmSecBean smSecBean;

    /**
     * Installed as the inherited commandPreProcessor in init, and also called directly to append
     * activate and trigger commands to the managed-device command list.
     */
    @Inject
    private SmcCommandPreProcessor smcCommandPreProcessor;

    @Resource
    private SessionContext smcSessionContext;

    /**
     * Runs once after injection, so the injected sub-handlers exist before they are copied into
     * the fields the base class works with.
     */
    @PostConstruct
    private void init() {
        logger.debug("init()");
        transitionStateHandler = transitionStateHandlerSub;
        commandPreProcessor = smcCommandPreProcessor;
        // transition pre processors
        transitonsPreProcessors = new HashMap<>();
        // getMethods returns public methods, inherited ones included, and the order is
        // unspecified. If two methods carry the annotation with the same type, the one scanned
        // last replaces the other in the map.
        for (Method m : SmcCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * {@inheritDoc}
     **/
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public Response handlePostStatusRequest(final Long deviceId, final String signature, final byte[] data) throws ClientApiOperationException {
        // Input is checked before any lookup, and the device is loaded before the signature check
        // because validateSignature needs the device to check against.
        validateInput(deviceId, signature, data);
        final Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);

        StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson = null;

        //initialize information that needs to be checked at the end of the request
        final Map<String, String> informationToCheck = new HashMap<>();

        // Picks the request class from the stored OS platform, not from the body. A device on none
        // of these three platforms leaves the reference null and is rejected below.
        if (device.getOs().isAndroidPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestIosJson.class);
        } else if (device.getOs().isWinPhonePlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestWindowsPhoneJson.class);
        }

        // Also catches a null from parseData. The error is sent as a 200 response whose JSON body
        // carries the bad-body error, matching the other client API errors in this bean.
        if(statusReqJson == null) {
        	throw new ClientApiOperationException("Status request JSON could not be parsed.", Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build());
        }
        
        // Runs before the platform handlers so that keys sent in the device information map, such
        // as build_model, are already stored as properties when the Android handler reads them.
        processInitialInformationForAllPlatforms(device, statusReqJson, informationToCheck);

        // These checks repeat the parse branch, so each cast matches the class that parseData
        // produced for the same platform.
        if (device.getOs().isAndroidPlatform()) {
            SmcStatusRequestAndroidJson statusReqJsonAnd = (SmcStatusRequestAndroidJson) statusReqJson;
            logger.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForAndroid(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SmcStatusRequestIosJson statusReqJsonIos = (SmcStatusRequestIosJson) statusReqJson;
            logger.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForIos(device, statusReqJsonIos);
        } else if (device.getOs().isWinPhonePlatform()) {
            SmcStatusRequestWindowsPhoneJson statusReqJsonWp = (SmcStatusRequestWindowsPhoneJson) statusReqJson;
            logger.info(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForWindowsPhone(device, statusReqJsonWp);
        }

        // The app identifier from the request is echoed in the response, next to the checksum map
        // gathered during processing.
        return finalizeStatusRequestAndGenerateResponse(device, informationToCheck, statusReqJson.getAppIdentifier());
    }

    /**
     * Sets the managed state from the app's fully-managed flag, runs the inherited handling, then
     * maps the model, updates the OS and syncs apps, certificates and profiles from the same
     * request.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroid(final Device device, final SmcStatusRequestAndroidJson statusReqJson) throws ClientApiOperationException {
        // update managed state. do this as first step, so other components know if the device is fully managed!
        device.setManagedState(statusReqJson.getAppData().isDeviceFullyManaged() ? ManagedState.managed : ManagedState.notManaged);
        // Calls the inherited five-argument overload with the enroll transition type and an empty
        // prefix; the managed state has already been set by then.
        handlePostStatusRequestForAndroid(device, statusReqJson, TransitionType.enroll, "", true);

        //try to update the model name
        final String modelName = device.getPropertyValue("build_model");
        // The three build properties come from the device information map stored in
        // processDeviceInformation; the names are literal property keys.
        final String deviceName = device.getPropertyValue("build_device");
        final String manufacturer = device.getPropertyValue("build_manufacturer");

        // All three are needed; if any is missing, no mapping properties are written and the model
        // name stays as it was. Example: device "Alpha", model "X1", manufacturer "Maker" gives
        // "alpha/x1" and "maker".
        if (modelName != null && manufacturer != null && deviceName != null) {
            final String modelNormalized = deviceName.toLowerCase() + "/" + modelName.toLowerCase();
            final String manufacturerNormalized = manufacturer.toLowerCase();
            // The normalized values are kept as server properties and also used for the
            // DeviceModel lookup, so stored keys and lookup keys always match.
            device.setProperty("ModelMapperModel", modelNormalized, DevicePropertyType.server);
            device.setProperty("ModelMapperManufacturer", manufacturerNormalized, DevicePropertyType.server);
            updateModelName(device, modelNormalized, manufacturerNormalized);
        }

        // Example: a release value "9" leads to updateDeviceOs(device, "9", "Android"), which
        // passes both to DeviceInformationUpdateBean.
        final String osVersion = device.getPropertyValue("build_version_release");
        if (osVersion != null)
            updateDeviceOs(device, osVersion, "Android");

        //handle installed apps
        syncInstalledApps(device, statusReqJson.getAppData().getInstalledApps());

        //handle installed certificates
        syncInstalledCertificates(device, statusReqJson.getAppData().getInstalledCertificates());

        //handle installed profiles
        syncInstalledProfiles(device, statusReqJson.getAppData().getInstalledProfiles());
    }

    /**
     * Runs the inherited iOS handling first, then rejects wiped or decommissioned devices and
     * tries to finish a pending reconfigure transition.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIos(final Device device, final SmcStatusRequestIosJson statusReqJson) throws ClientApiOperationException {
        // Empty prefix passed to the inherited iOS overload, as in the other platform handlers.
        handlePostStatusRequestForIos(device, statusReqJson, "");

        // The state is checked after the inherited handling has run, and the exception is carried
        // back to the client as a device-not-found error body.
        if (ManagedState.decommissioned.equals(device.getManagedState()) || ManagedState.wiped.equals(device.getManagedState())) {
            //device is decommissioned but status request was issued
            final Response response = Response.ok(ClientApiError.buildDeviceNotFound(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(
                    "device with id " + device.getDeviceId() + " seems to be wiped or decommissioned, so status request is not valid",
                    response
            );
        } else {
            // The flag property counts as set when BooleanParser reads it as true; after this
            // branch it is removed, so later requests take the plain branch below.
            if (device.getOs().isIosPlatform() && BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device needs smc app"))) {
                // The reconfigure handling here runs before the state becomes managed. The
                // transition is therefore finished in this call only if the device was already
                // managed; otherwise it is finished by the next request.
                logger.info("auto enrolled " + device + " is now managed");

                // for devices that were auto-enrolled, we need to handle the reconfiguring transition here.
                handleReconfigureSmcAppTransition(device);
                device.setManagedState(ManagedState.managed);
                // Removing the flag makes this promotion a one-time event per auto-enrolled
                // device.
                device.removeProperty("iOS auto enrolled device needs smc app");

            } else if (device.getOs().isIosPlatform()) {
                // if the "iOS auto enrolled device needs smc app" property does not exist,
                // we try to handle the reconfigure app transition here.
                handleReconfigureSmcAppTransition(device);
            }
        }
    }

    /**
     * Windows Phone devices become managed only once the "OmaDmBootstrapped" property reads as
     * true; until then only the inherited handling runs.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForWindowsPhone(final Device device, final SmcStatusRequestWindowsPhoneJson statusReqJson) throws ClientApiOperationException {
        handlePostStatusRequestForWindowsPhone(device, statusReqJson, "");

        if (BooleanParser.isValueTrue(device.getPropertyValue("OmaDmBootstrapped"))) {
            // An active enroll transition is marked successful by "system" and handed to the
            // transition handler, which completes the enrollment.
            final Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
            if (activeTransition != null) {
                activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                transitionStateHandlerSub.handleTransitionState(activeTransition);
            }

            // As on iOS, this runs before the state is set to managed, so it finishes the
            // reconfigure transition only if the device was managed before this request.
            handleReconfigureSmcAppTransition(device);
            device.setManagedState(ManagedState.managed);
        }
    }

    /**
     * Completes an active reconfigure_smc_app transition when the device is managed. A device in
     * any other state leaves the transition active for a later request.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleReconfigureSmcAppTransition(final Device device) {
        // null when the device has no active transition of this type; the check below then makes
        // the method a no-op.
        final Transition reconfigureTransition = findActiveTransition(device, TransitionType.reconfigure_smc_app);
        //we assume the app is properly reconfigured if the device is in state "managed"
        if (reconfigureTransition != null && device.getManagedState().equals(ManagedState.managed)) {
            //finish the reconfigure app transition because the app has checked in
            reconfigureTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system"); //transition will be set to finished with this call
            // The state update alone does not finish processing; the handler must be called
            // afterwards to act on the new state.
            transitionStateHandlerSub.handleTransitionState(reconfigureTransition);
        }
    }

    /**
     * Builds the JSON response and has side effects on the device: token, sync dates, next trigger
     * time and push triggers. It must run in the request's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response finalizeStatusRequestAndGenerateResponse(final Device device, final Map<String, String> informationToCheck, final String appIdentifier) throws ClientApiOperationException {
        // The customer is used for the error event, the push key choice, the app list, the support
        // data and the license key.
        Customer customer = device.getDeviceGroup().getCustomer();

        // Must run before the last app sync date is set below, because the token age check
        // compares against the previous sync date. With the update first, the date would always be
        // fresh and the token would never be replaced.
        generateDownloadAppSecurityTokenIfNecessary(device);

        //set last seen date to current date
        device.setLastSeenDate(new Date());

        //set last app sync date to current date
        device.setLastAppSyncDate(new Date());

        //Check compliance
        final ComplianceChecker checker = new ComplianceChecker();
        // A failed compliance check does not abort the request. It is logged and reported as a
        // high-severity error event, and the response is still built.
        try {
            final ComplianceCheckerResult complianceResult = checker.checkDevice(device);
            complianceCheckEvent.fire(new ComplianceEvent(complianceResult, device));
        } catch (final ComplianceCheckException e) {
            // The same random id goes into the log line and the error event, so the two records
            // can be matched.
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not check compliance for ";
            logger.error("[id=" + errid + "] " + msg + device);

            errorEvent.fire(new ErrorEvent(e,
                    new Date(),
                    customer.getName(),
                    null,
                    device,
                    Severity.HIGH,
                    "could not check compliance for " + device,
                    ErrorCategory.COMPLIANCE_CHECK,
                    errid
            ));
        }

        //create status response...
        final SmcStatusResponseJson statusResponse = new SmcStatusResponseJson();

        //set app identifier
        statusResponse.setAppIdentifier(appIdentifier);

        // The app response object must exist before the setters below call getAppResponse(), or
        // each would hit a null.
        statusResponse.setAppResponse(new SmcAppResponseJson());

        //create the compliance violation detection
        statusResponse.getAppResponse().setComplianceViolations(createComplianceViolationReport(device));

        //set features
        statusResponse.getAppResponse().setFeatures(createFeatureList(device));

        //set device information
        String androidSyncInterval = null;
        // The sync interval is always read from the MTA customer's properties, not from the
        // device's own customer.
        final TypedQuery<String> tq = em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey", String.class);
        tq.setParameter("param1", Customer.MTA_CUSTOMER_ID);
        tq.setParameter("param2", "android.ClientSyncInterval");
        // A missing property only leaves the interval null in the server device information. A
        // query with several matching rows would throw NonUniqueResultException, which this catch
        // does not handle.
        try {
            androidSyncInterval = tq.getSingleResult();
        } catch (final NoResultException e) {
            logger.debug(e);
        }

        String customAppTitle = null;
        // The flag is a Boolean that is unboxed here, so a null flag from the config would throw a
        // NullPointerException.
        if (config.isCustomSmcAppTitleActivated().booleanValue()) {
            customAppTitle = config.getCustomSmcAppTitle();
        }
        // Example: a server version "7.1" gives the version text "SMC 7.1".
        statusResponse.getAppResponse().setServerDeviceInformation(new ServerDeviceInformationJson(device.getName(), androidSyncInterval, customAppTitle, "SMC " + serverInformation.getServerVersion()));

        // versions
        statusResponse.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);


        // The push key section applies to Android only; other platforms never get a baidu entry.
        if (device.getOs().isAndroidPlatform()) {
            applyBaiduSettings(customer, statusResponse);
        }

        //set device managed state
        if (ManagedState.managed.equals(device.getManagedState()) || ManagedState.enrolling.equals(device.getManagedState())) {
            statusResponse.setDeviceManaged(true);
        }

        //create a command list for the device
        if (ManagedState.managed.equals(device.getManagedState())) {
            List<CommandJson> commandList = new ArrayList<>();
            commandList.addAll(createCommandList(device));
            commandList.addAll(smcCommandPreProcessor.preProcessActivateDalvavioAppCommands(device));
            commandList.addAll(smcCommandPreProcessor.preProcessTriggerDalvavioAppCommands(device));
            statusResponse.getAppResponse().setCommands(commandList);
            //create the application list
            statusResponse.getAppResponse().setApps(createApplicationList(customer, device));
        }

        //always return support information
        statusResponse.getAppResponse().setSupport(createSupport(customer));

        //add knox information if possible
        statusResponse.getAppResponse().setKnox(createKnox(customer, device, informationToCheck.get("knoxPremiumKeyChecksumDevice")));

        // Stores the next trigger time as a device property and resets the last-trigger marker to
        // "0" below.
        scheduleNextMdmAppSyncTrigger(device);
        // This values indicates, when the last mdm sync trigger has been sent
        device.setProperty("Last MDM App Sync Trigger", "0", DevicePropertyType.server);

        // trigger native MDM apps on these platforms if necessary
        if (device.getOs().isIosPlatform() && (statusResponse.getAppResponse().getCommands() == null || statusResponse.getAppResponse().getCommands().isEmpty())) {
            // only send apns notification if there are no other commands
	        if(DeviceUtils.isAPNSDataAvailable(device)) {
		        apnsConnectionManager.scheduleMDMPushNotification(device.getDeviceId(), true, APNS_TRIGGER_DELAY);
	        }
        }

        if (device.getOs().isWinPhonePlatform() && (statusResponse.getAppResponse().getCommands() == null || statusResponse.getAppResponse().getCommands().isEmpty())) {
            if(DeviceUtils.isWNSDataAvailable(device)) {
                // Goes through the business proxy so that @Asynchronous takes effect and the WNS
                // call does not hold up the response.
                smcSessionContext.getBusinessObject(SmcBean.class).triggerSmcViaWns(device);
            }
        }

        // Runs last, after the device's assignments are current, to decide whether a sync trigger
        // is needed.
        triggerSmSecIfNeeded(device);

        //log
        logger.info("successfully created status response for " + device);

        //return response
        return Response.ok(statusResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Attaches the push key when the device's customer has push enabled. Otherwise the key is
     * attached only if the MTA customer has it enabled. Without a configured key nothing is
     * attached.
     */
    private void applyBaiduSettings(Customer customer, SmcStatusResponseJson statusResponse) {
        final boolean baiduEnabled = BooleanParser.isValueTrue(customer.getPropertyValue("android.baiduPushEnabled"));
        final String baiduApiKey = config.getCoreBaiduPushApiKey();
        // Example: customer "true" and key "k" give the key. Customer "false" and MTA "true" also
        // give the key. Customer "false" and MTA "false" give none.
        if (
                (baiduApiKey != null) &&
                        baiduEnabled) {
            BaiduJson baiduJson = new BaiduJson();
            baiduJson.setApiKey(baiduApiKey);
            statusResponse.getAppResponse().setBaidu(baiduJson);
        } else if (baiduApiKey != null) {
            // If Baidu was enabled for MTA customer, send the API key to this device.
            // If Baidu is not enabled for MTA customer, the API key won't be sent.
            BaiduJson baiduJson = new BaiduJson();
            baiduJson.setApiKey(baiduApiKey);
            // A missing MTA customer raises EntityNotFoundException, a runtime exception that ends
            // the status request. This happens only when the key is set and the customer's flag is
            // off.
            final Customer mta = em.find(Customer.class, Customer.MTA_CUSTOMER_ID);
            if (mta == null) {
                logger.error("could not find mta customer");
                throw new EntityNotFoundException("could not find mta customer");
            } else {
                final boolean baiduEnabledForMta = BooleanParser.isValueTrue(mta.getPropertyValue("android.baiduPushEnabled"));
                if (baiduEnabledForMta) {
                    statusResponse.getAppResponse().setBaidu(baiduJson);
                }
            }
        }
    }

    /**
     * Triggers sending of sync command to SMSEC, if there has been a significant change.
     *
     * @param device current device
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void triggerSmSecIfNeeded(final Device device) {
        // Sets no trigger unless the SmSec app is enrolled on the device. The loop stops at the
        // first assignment that needs a sync, so at most one trigger is sent per request.
        if (DeviceUtils.isSmsecAppEnrolled(device)) {
            logger.debug("SmSec is enrolled, looking for changes in assigned objects");

            boolean syncSmSec = false;
            for (final AssignedObject assignedObject : device.getAssignedObjects()) {
                // A null assigned object means the managed object was removed from this
                // assignment. A sync is needed only if the app still holds an active copy under
                // its key.
                if (assignedObject.getAssigned() == null) {
                    // case 1: Assigned managed object has been removed

                    if (assignedObject.getActiveAssignedObjects().get(smSecBean.getAssignedObjectKey()) != null) {
                        // Assigned object has been actively assigned before:
                        // MANDATORY -> SmSec needs to be synced
                        syncSmSec = true;
                        break;
                    }
                } else {
                    // There is an assigned object

                    if (smSecBean.checkIfAssignmentShouldBeRemoved(assignedObject)) {
                        // case 2: assignment should be removed
                        // MANDATORY
                        syncSmSec = true;
                        break;
                    }

                    // Assignments of objects the app does not handle are skipped without affecting
                    // the result.
                    if (!smSecBean.checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())) {
                        // SmSec does not care
                        continue;
                    }

                    // The active entry records what the app last applied for this assignment,
                    // looked up with SmSec's key.
                    final ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(smSecBean.getAssignedObjectKey());

                    // No active record, or one without an applied revision, means the app has
                    // never received this object.
                    if (active == null || active.getActive() == null) {
                        // case 3: first assignment with unknown active object
                        syncSmSec = true;
                        break;
                    }


                    // Differing checksums between the applied and the assigned object mean the
                    // assignment changed since the app last synced.
                    if (!active.getActive().getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
                        syncSmSec = true;
                        break;
                    }
                }
            }

            if (syncSmSec) {
                logger.debug("significant changes detected, triggering SmSec app of device");
                // Called on this instance rather than through the session context proxy, so the
                // send runs in the current thread despite @Asynchronous.
                triggerSmSecViaGcm(device);
            } else {
                logger.debug("no significant changes detected, NOT triggering SmSec app of device");
            }
        }
    }

    /**
     * Sends a sync command to SMSEC via GCM
     *
     * @param device
     */
    @Asynchronous
    public void triggerSmSecViaGcm(final Device device) {
        // Sends the sync command with the "smsec_app." prefix as user "system".
        final AndroidNotificationResult triggerResult = androidNotificationService.sendSyncCommand(device, "smsec_app.", "system");

        // Only failure is logged; no retry and no error reaches the caller.
        if (triggerResult != AndroidNotificationResult.SUCCESSFUL) {
            logger.error("could not send SMSEC gcm trigger for " + device +
                    ". Trigger result is " + triggerResult
            );
        }
    }

    /**
     * Triggers a WNS trigger to make SMC connect to the server.
     *
     * @param device
     */
    @Asynchronous
    public void triggerSmcViaWns(final Device device) {
        // Anything except SUCCESS_NOTIFICATION_RECEIVED is treated as a failure and logged. The
        // device then gets no WNS trigger for this request.
        final WNSTriggerResult result = wnsConnectionManager.triggerDevice(device);

        if (result != WNSTriggerResult.SUCCESS_NOTIFICATION_RECEIVED) {
            logger.error("could not send SMC wns trigger for " + device +
                    ". Trigger result is " + result
            );
        }
    }

    /**
     * Creates a compliance violation report for the client app.
     *
     * @param device current device
     * @return list of compliance violations
     */
    public List<ComplianceViolationJson> createComplianceViolationReport(final Device device) {
        // Never returns null: a device with a null or empty violation set gets an empty list.
        if ((device.getComplianceViolations() == null) || device.getComplianceViolations().isEmpty()) {
            return new ArrayList<>();
        } else {
            final List<ComplianceViolationJson> violations = new ArrayList<>(device.getComplianceViolations().size());

            for (final ComplianceViolation v : device.getComplianceViolations()) {
                final ComplianceViolationJson violation = new ComplianceViolationJson();
                // The type is sent by enum constant name and the detection time as epoch
                // milliseconds in text. Example: an insert date with getTime() 1500000000000 gives
                // "1500000000000".
                violation.setType(v.getType().name());
                violation.setInfo(v.getInfo());
                violation.setDetected(String.valueOf(v.getInsertDate().getTime()));
                violations.add(violation);
            }

            logger.info("created compliance violation report for " + device);
            return violations;
        }
    }

    /**
     * Creates a list of enabled features for the device.
     *
     * @param device current device
     * @return list of features
     */
    @Override
    public List<String> createFeatureList(final Device device) {
        // Every device gets three base features. Managed devices add three more plus optional
        // locate and legacy-location entries, and the unenrollment-denial entry depends only on
        // the customer.
        final List<String> features = new ArrayList<>();

        features.add("support");
        features.add("messages");
        features.add("compliance_violations");

        Customer customer = device.getDeviceGroup().getCustomer();
        // Either of the two customer properties enables locate. Even then it is listed only for
        // managed devices.
        final boolean locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"))
                || BooleanParser.isValueTrue(customer.getPropertyValue("general.locate"));


        if (ManagedState.managed.equals(device.getManagedState())) {
            features.add("enterprise_apps");
            features.add("app_protection");
            features.add("app_control");

            // Example: a managed iOS device whose customer sets "general.locate" and the legacy
            // location flag gets eight features: the three base ones, three managed ones, locate
            // and force_legacy_location_method.
            if (locateForAdminAllowed) {
                features.add("locate");
            }

            if (device.getOs().isIosPlatform() && BooleanParser.isValueTrue(customer.getPropertyValue("client.ios.forceLegacyLocationMethod"))) {
                features.add("force_legacy_location_method");
            }
        }

        // Independent of managed state, so a device that is not managed can also receive this
        // feature.
        if (BooleanParser.isValueTrue(customer.getPropertyValue("client.features.userInitiatedUnenrollmentDenial"))) {
            features.add("user_initiated_unenrollment_denial");
        }

        logger.info("created feature list for " + device);
        return features;
    }


    /**
     * Adds knox information with the needed format for the dalvavio app in the {@link com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusResponseJson}.
     *
     * @param customer                      of the device
     * @param device                        current device
     * @param knoxPremiumKeyChecksumDevice: checksum of the Knox premium license key of the device. If it matches the checksum of the current key, the key is not sent to the device.
     * @return Knox information in the expected format, null if no Knox information are available.
     */
    public KnoxJson createKnox(final Customer customer, final Device device, final String knoxPremiumKeyChecksumDevice) throws ClientApiOperationException {
        // Returns null when the device does not support the feature, when the customer has no
        // license key, or when the device's checksum matches the current key. Otherwise returns
        // the key encrypted for this device.
        KnoxJson knox = null;
        if (DeviceUtils.isKnoxAvailable(device)) {
            final String knoxPremiumKey = customer.getPropertyValue("samsung.knox.licenseKey");
            byte[] knoxPremiumKeyEncrypted = null;
            String knoxPremiumKeyChecksumCurrent = null;
            if (knoxPremiumKey != null) {
                // The SHA-256 hex digest of the key is what the device is expected to report back,
                // so an unchanged key is not sent again.
                knoxPremiumKeyChecksumCurrent = DigestUtils.sha256Hex(knoxPremiumKey);
                // Example: the device reports the digest of an old key, the customer key has since
                // changed, the digests differ and the new key is encrypted and sent.
                if ((knoxPremiumKeyChecksumDevice == null) || !knoxPremiumKeyChecksumDevice.equals(knoxPremiumKeyChecksumCurrent)) {
                    //knox key not yet on device or has changed since last status request, send it!
                    final Certificate clientCert = loadClientCertificate(device);
                    try {
                        // RSA with PKCS#1 v1.5 padding from the provider registered as "BC".
                        // Missing algorithm, provider, padding or an unusable key all map to an
                        // internal-server-error response.
                        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                        cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());

                        // Encrypt the KnoxLicense key using the public key from the client certificate.
                        knoxPremiumKeyEncrypted = cipher.doFinal(knoxPremiumKey.getBytes("UTF-8"));
                    } catch (final NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException e) {
                        final String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
                        logger.error(error, e);
                        final Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
                        throw new ClientApiOperationException(error, response);
                    } catch (final Exception e) {
                        final String error = "could not encrypt knox premium license key for device: " + device;
                        logger.error(error, e);
                        final Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
                        throw new ClientApiOperationException(error, response);
                    }

                    knox = new KnoxJson();
                    knox.setPremiumLicenseKey(knoxPremiumKeyEncrypted);
                }
                // Also logged when the checksum matched and no section was created.
                logger.info("created Knox section for " + device);
            }
        }
        return knox;
    }

    /**
     * Creates the {@link com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json.SmcStatusResponseJson} support section with the customer related support information.
     */
    public SupportJson createSupport(final Customer customer) {
        // Each field is copied from a customer property as is, so missing properties leave null
        // fields in the support section.
        final SupportJson support = new SupportJson();
        support.setFirstName(customer.getPropertyValue("tc.firstName"));
        support.setLastName(customer.getPropertyValue("tc.lastName"));
        support.setEmail(customer.getPropertyValue("tc.email"));
        support.setAdditionalInformation(customer.getPropertyValue("tc.info"));
        support.setPhoneNumber(customer.getPropertyValue("tc.phone"));
        support.setMobileNumber(customer.getPropertyValue("tc.mobile"));
        return support;
    }

    /**
     * Replaces the numeric download token when it is missing, when the device has no last app sync
     * date, or when that date is older than two minutes.
     */
    protected void generateDownloadAppSecurityTokenIfNecessary(Device device) {
        logger.debug("generateAppSecuritytokenIfNecessary()");

        //generate and set app security token if not already present or too old
        if ((device.getPropertyValue("appDownloadSecurtiyToken") == null) || (device.getLastAppSyncDate() == null) ||
                (device.getLastAppSyncDate().before(new Date(System.currentTimeMillis() - (2 * 60 * 1000))))) {
            //set new numeric security token from a secure random source
            final String securityToken = RandomStringUtils.random(32, 0, 0, false, true, null, new SecureRandom());
            device.setProperty("appDownloadSecurtiyToken", securityToken, DevicePropertyType.server);
        }
    }

    /**
     * Creates the application list for the device.
     *
     * @param customer related to the device
     * @param device   current device
     * @return list of applications
     * @throws ClientApiOperationException if there was an exception during the operation
     */
    public List<ApplicationJson> createApplicationList(final Customer customer, final Device device) throws ClientApiOperationException {
        // Returns null, not an empty list, when no app qualifies. The download links carry the
        // token stored by generateDownloadAppSecurityTokenIfNecessary earlier in the same request.
        List<ApplicationJson> returner = null;
        final List<App> result = device.getDeviceGroup().getRecommendedApps();

        final String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        final String securityToken = device.getPropertyValue("appDownloadSecurtiyToken");

        Os defaultOs = null;

        final TypedQuery<Os> tq = em.createNamedQuery("OS.selectDefaultOs", Os.class);
        tq.setParameter("param1", device.getOs().getPlatform());
        // getSingleResult throws when the platform has no default OS or has several, which ends
        // the request.
        defaultOs = tq.getSingleResult();

        for (App app : result) {
            // An app qualifies if it lists either the platform's default OS or the device's exact
            // OS.
            if ((app.getOss().contains(defaultOs)
                    || app.getOss().contains(device.getOs())
            )
                    ) {
                final AppRecommendedStatus recommendedStatus = ManagedObjectUtils.determineAppRecommendedStatus(app);

                // Only the four recommended and required statuses are sent; apps with any other
                // status are left out of the list.
                if (
                        AppRecommendedStatus.recommended.equals(recommendedStatus)
                                || AppRecommendedStatus.recommended_managed.equals(recommendedStatus)
                                || AppRecommendedStatus.required.equals(recommendedStatus)
                                || AppRecommendedStatus.required_managed.equals(recommendedStatus)
                        ) {
                    if (returner == null)
                        returner = new ArrayList<>();

                    final ApplicationJson applicationForResult = new ApplicationJson();

                    applicationForResult.setName(app.getName());
                    applicationForResult.setDescription(app.getDescription());
                    applicationForResult.setVersion(app.getVersion());
                    // Given the status filter above, exactly one of recommended and required is
                    // true for each listed app.
                    applicationForResult.setRecommended(
                            AppRecommendedStatus.recommended.equals(recommendedStatus) ||
                                    AppRecommendedStatus.recommended_managed.equals(recommendedStatus));
                    applicationForResult.setRequired(
                            AppRecommendedStatus.required.equals(recommendedStatus) ||
                                    AppRecommendedStatus.required_managed.equals(recommendedStatus));
                    applicationForResult.setContainerApp(isContainerOnlyApp(app));
                    // A missing category is sent as an empty string rather than null.
                    applicationForResult.setCategory(app.getCategory() != null ? app.getCategory() : "");

                    //create download link
                    String url = "";
                    // && binds tighter than ||, so this reads as "unmanaged app without a
                    // *_managed status" or "any Windows Phone device". Windows Phone devices
                    // therefore always get a source, manifest or raw link, never the managed link.
                    if (!app.getManaged() && !AppRecommendedStatus.required_managed.equals(recommendedStatus) && !AppRecommendedStatus.recommended_managed.equals(recommendedStatus) || device.getOs().isWinPhonePlatform()) {
                        //this is for all UNMANAGED apps
                        if ((app.getFileUrl() != null) && !app.getFileUrl().isEmpty()) {
                            //App has a defined download URL (source) ...
                            url = app.getFileUrl();
                        } else if (AppType.iosFile.equals(app.getAppType())) {
                            // this is for file-based ios apps
                            try {
                                // Manifest links for iOS file apps are built with the customer's
                                // server address, app id, device id and token. An encoding failure
                                // aborts the whole list with a server-error response.
                                url = DownloadLinkBuilder.createLinkForInstallAppManifest(customerFqdn, app.getManagedObjectId(), device.getDeviceId(), securityToken);
                            } catch (UnsupportedEncodingException e) {
                                throw new ClientApiOperationException("could not create ipa manifest download url", e, Response.serverError().build());
                            }
                        } else {
                            //... if no download URL is defined we use the 'raw' download link
                            url = DownloadLinkBuilder.createLinkForDownloadApp(customerFqdn, app.getManagedObjectId(), device.getDeviceId(), securityToken);
                        }
                    } else {
                        //this is for all MANAGED apps
                        url = DownloadLinkBuilder.createLinkManagedRequiredApp(customerFqdn, app.getManagedObjectId(), device.getDeviceId(), securityToken);
                    }

                    applicationForResult.setDownloadLink(url);
                    returner.add(applicationForResult);
                }
            }
        }

        logger.info("created recommended/required app list for " + device);

        return returner;
    }

    //Method can only be called in a transaction

    /**
     * Schedules the next Sync-Trigger for the device and saves this in the property list.
     *
     * @param device current device
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void scheduleNextMdmAppSyncTrigger(Device device) {

        // Default of 24 * 60 * 60 * 1000 = 86400000, used when no usable gap criterion is found.
        long offset = (24 * 60 * 60 * 1000);

        //get max client gap from compliance criterias
        ComplianceCriteriaSet criteriaSet = null;
        // Any owner other than corporate, including null, uses the employee criteria set.
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        } else {
            criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }

        ComplianceCriteria criterion = null;
        // Each platform reads its own criterion type. Other platforms leave the criterion null and
        // keep the default.
        if (device.getOs().isAndroidPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.android);
        } else if (device.getOs().isIosPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, OsPlatform.ios);
        } else if (device.getOs().isWinPhonePlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, OsPlatform.windowsphone);
        }

        // "-1" marks the criterion as unset, like a missing value, so the default offset applies.
        if (criterion != null && (criterion.getValue() != null) && (!criterion.getValue().equals("-1"))) {
            try {
                final long maxDiff = Long.parseLong(criterion.getValue());
                // Triggers at 95% of the allowed gap, before the gap is exceeded. Example:
                // "3600000" gives 3420000, so the next trigger is 57 minutes after now. A
                // non-numeric value is logged and the default is kept.
                offset = (long) (maxDiff * 0.95);
            } catch (final NumberFormatException e) {
                logger.error("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
            }
        }

        final long nextMdmAppSyncTrigger = System.currentTimeMillis() + offset;

        logger.debug("next scheduled app sync trigger for " + device + " is at " + new Date(nextMdmAppSyncTrigger));
        // Stored as epoch milliseconds in text, e.g. now plus 86400000 with the default offset.
        device.setProperty("Next MDM App Sync Trigger", String.valueOf(nextMdmAppSyncTrigger), DevicePropertyType.server);
    }

    /**
     * Sync the installed apps of a device with the delivered list.
     *
     * @param device                          current device
     * @param installedAppsFromStatusData     apps in the current status request as list of {@link InstalledAppJson}
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledApps(final Device device, final List<InstalledAppJson> installedAppsFromStatusData) {
        // A null list from the client is treated like an empty one: DeviceSyncTools still runs,
        // with no apps.
        final List<InstalledApp> installedApps = new ArrayList<>();

        if (installedAppsFromStatusData != null) {
            logger.debug("synchronizing received apps, quantity: " + installedAppsFromStatusData.size());

            for (InstalledAppJson receivedInstalledApp : installedAppsFromStatusData) {
                final InstalledApp installedApp = new InstalledApp();

                installedApp.setIdentifier(receivedInstalledApp.getAppIdentifier());
                installedApp.setName(receivedInstalledApp.getAppName());
                installedApp.setVersion(receivedInstalledApp.getVersion());
                Long appSize = 0L;
                // A null or zero size becomes 0. Otherwise the size is divided by 1024 with
                // integer division, e.g. 5000 gives 4 and 1000 gives 0.
                if (receivedInstalledApp.getAppSize() != null && receivedInstalledApp.getAppSize() != 0L) {
                    appSize = receivedInstalledApp.getAppSize() / 1024L;
                }
                installedApp.setAppSize(appSize);
                installedApp.setStatus(receivedInstalledApp.getStatus());

                installedApps.add(installedApp);
            }
        }

        DeviceSyncTools.synchronizeInstalledApps(device, installedApps);

        logger.info("successfully synchronized installed apps for " + device);
    }

    /**
     * Sync the installed certificates of a device with the delivered list.
     *
     * @param device                              current device
     * @param installedCertsFromStatusData        certificates in the current status request as list of {@link InstalledCertificateJson}
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledCertificates(final Device device, final List<InstalledCertificateJson> installedCertsFromStatusData) throws ClientApiOperationException {
        // Each delivered certificate is parsed on its own; one that fails is logged and skipped
        // while the others are still synced.
        final List<InstalledCertificate> installedCertificates = new ArrayList<>();

        if (installedCertsFromStatusData != null) {
            logger.debug("synchronizing received certificates, quantity: " + installedCertsFromStatusData.size());

            for (final InstalledCertificateJson receivedInstalledCertificate : installedCertsFromStatusData) {
                try {
                    final X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(receivedInstalledCertificate.getCertificateInformation());
                    // The fingerprint is SHA-256 over the DER encoding, and the same DER bytes are
                    // stored Base64-encoded as the X.509 data.
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(cert.getEncoded());
                    final byte[] fingerprint = md.digest();

                    final InstalledCertificate installedCert = new InstalledCertificate();
                    installedCert.setFingerprint(StringUtils.byteToHexStr(fingerprint));
                    installedCert.setSubjectDN(cert.getSubjectDN().toString());
                    installedCert.setIssuerDN(cert.getIssuerDN().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    installedCert.setCommonName(CertTools.getCommonName(cert));

                    // Every certificate that CertTools does not classify as identity is stored as
                    // root.
                    if (CertTools.isIdentityCertificate(cert)) {
                        installedCert.setCertificateType(CertificateType.identity);
                    } else {
                        installedCert.setCertificateType(CertificateType.root);
                    }

                    installedCertificates.add(installedCert);
                } catch (final Exception e) {
                    final String error = "could not sync delivered certificate for " + device;
                    logger.error(error, e);
                }
            }
        }

        DeviceSyncTools.synchronizeInstalledCertificates(device, installedCertificates);

        logger.info("successfully synchronized installed certificates for " + device);
    }

    /**
     * Sync the installed profiles of a device with the delivered list.
     *
     * @param device                                current device
     * @param installedProfilesFromStatusData       profiles in the current status request as list of {@link InstalledProfileJson}
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledProfiles(final Device device, final List<InstalledProfileJson> installedProfilesFromStatusData) throws ClientApiOperationException {
        // Profiles that fail to parse or encrypt are logged and left out; the rest are still
        // passed to DeviceSyncTools. A null list syncs an empty one.
        final List<InstalledProfile> installedProfiles = new ArrayList<>();

        if (installedProfilesFromStatusData != null) {
            // Simple XML's Persister reads each profile's bytes into an SMCProfile. Reading is
            // only a check and a source of metadata; the stored payload is the original bytes.
            final Serializer serializer = new Persister();
            final Customer customer = device.getDeviceGroup().getCustomer();
            //load encryption key outside of the loop
            final byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            logger.debug("synchronizing received profiles, quantity: " + installedProfilesFromStatusData.size());


            for (final InstalledProfileJson receivedInstalledProfile : installedProfilesFromStatusData) {
                try {
                    // The inner catch takes any exception from parsing or encryption, including
                    // the one raised below. It logs only a fixed message and skips that profile.
                    try {
                        //try to parse
                        SMCProfile smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(receivedInstalledProfile.getProfile()));

                        //try to encrpyt payload if parsing was successful!
                        String encryptedAndEncodedProfile = null;
                        try {
                            // The raw profile bytes are encrypted with the customer key and the
                            // configured init vector, then encoded for storage as the payload.
                            encryptedAndEncodedProfile = AES.encryptAndEncode(receivedInstalledProfile.getProfile(), encryptionKey, config.getAesInitVector());
                        } catch (EncryptionException e) {
                            String error = "could not encrypt android profile payload for android profile with uuid " + smcProfile.getUuid();
                            logger.error(error, e);
                            throw new CascadedNotRollbackedException(error, e);
                        }

                        String description = "";
                        String version = "";
                        // A profile without meta data or without the parameter gets an empty
                        // description or version, never null.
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
                        // Every profile delivered by the app is recorded as managed, with the
                        // owning device set below.
                        installedProfile.setIsManaged(true);
                        installedProfile.setPayload(encryptedAndEncodedProfile);
                        installedProfile.setVersion(version);
                        installedProfile.setContainerProfile(smcProfile.getIsContainerProfile());
                        installedProfile.setDevice(device);
                        installedProfiles.add(installedProfile);
                    } catch (Exception e) {
                        String error = "delivered profile payload could not be parsed";
                        logger.error(error);
                    }
                } catch (final Exception e) {
                    final String error = "could not sync delivered profile " + receivedInstalledProfile + " for " + device;
                    logger.error(error, e);
                }
            }

            //clear key anyway outside the loop
            Arrays.fill(encryptionKey, (byte) 0);
        }

        DeviceSyncTools.synchronizeInstalledProfiles(device, installedProfiles);

        logger.info("successfully synchronized installed profiles for " + device);
    }

    /**
     * Updates the OS for a given device with the given properties.
     *
     * @param device
     * @param version  of the OS
     * @param osPrefix will be added before the version
     */
    public void updateDeviceOs(Device device, String version, String osPrefix) {
        // The version and the prefix are passed unchanged to DeviceInformationUpdateBean, which
        // updates the device's OS.
        deviceInformationUpdateBean.updateDeviceOs(device, version, osPrefix);
        logger.info("OS information updated for " + device);
    }

    /**
     * Updates the ModelName and ModelDescription for a given device with the given properties.
     *
     * @param device
     * @param modelName
     * @param manufacturer
     */
    public void updateModelName(Device device, String modelName, String manufacturer) {
        // Called directly from this bean, so it runs in the caller's transaction. Any failure is
        // logged and leaves the model name as it was.
        try {
            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", manufacturer);
            tq.setParameter("paramModel", modelName);

            List<DeviceModel> result = tq.getResultList();

            // An unknown platform, manufacturer and model combination is stored as a new
            // DeviceModel entry inserted by "system". The device's model name is not changed in
            // that case.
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
                // Only the first match is used. Example: manufacturer name "Maker" and display
                // name "Phone One" give the model name "Maker Phone One"; if either is null or
                // empty, the name stays as it was.
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();

                if (manufacturerName != null && !manufacturerName.isEmpty() &&
                        displayName != null && !displayName.isEmpty()) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
                logger.info("Model name updated for " + device);
            }
        } catch (Exception e) {
            logger.error("could not update model name for " + device + " and modelName " + modelName, e);
        }
    }

    /**
     * Process initial information which is the same for all {@link com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson}
     *
     * @param device                        current device
     * @param statusReqJson                 status request
     * @param informationToCheck            information from the current status request that needs to be processed
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void processInitialInformationForAllPlatforms(final Device device,
                                                         final StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
                                                         final Map<String, String> informationToCheck
    ) throws ClientApiOperationException {

        //update device information
        processDeviceInformation(device, statusReqJson, informationToCheck);

        //process app information
        processAppInformation(device, statusReqJson);
    }

    /**
     * Copies the client's device information map onto device properties. Some keys are renamed,
     * the license key checksum goes only to the map, and every other key is stored under its own
     * name.
     */
    public void processDeviceInformation(final Device device,
                                         final StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
                                         final Map<String, String> informationToCheck
    ) {
        // A request without device information only produces the log line.
        if (statusReqJson.getDeviceInformation() != null) {

            for (Map.Entry<String, String> entry : statusReqJson.getDeviceInformation().entrySet()) {
                // Keys are matched ignoring case. Example: "aa:bb-CC dd" keeps letters and digits
                // and becomes "AABBCCDD".
                if ("Wi-Fi MAC address".equalsIgnoreCase(entry.getKey())) {
                    final String wifiMac = entry.getValue().toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                    device.setProperty("Wi-Fi MAC address",
                            wifiMac,
                            DevicePropertyType.device
                    );
                } else if ("root_status".equalsIgnoreCase(entry.getKey())) {
                    // This value is overwritten by the root status from the app information,
                    // because processAppInformation runs right after this method.
                    device.setProperty("Root status", entry.getValue(), DevicePropertyType.device);
                } else if ("side_loading_allowed".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Install non-market apps", entry.getValue(), DevicePropertyType.device);
                } else if ("adb_enabled".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Android Debug Bridge enabled", entry.getValue(), DevicePropertyType.device);
                } else if ("location".equalsIgnoreCase(entry.getKey())) {
                    // The sync time is stamped in epoch milliseconds alongside the location, which
                    // is stored under the key exactly as sent.
                    device.setProperty("locationSyncDate", String.valueOf(new Date().getTime()), DevicePropertyType.device);
                    device.setProperty(entry.getKey(), entry.getValue(), DevicePropertyType.device);
                } else if ("knox_premium_license_key_checksum".equalsIgnoreCase(entry.getKey())) {
                    //kept to check later whether the key needs to be sent to the device again
                    informationToCheck.put("knoxPremiumKeyChecksumDevice", entry.getValue());
                } else if ("env_activesyncID".equalsIgnoreCase(entry.getKey())) {
                    // Both sync IDs are stored with the custom property type, unlike the other
                    // keys, which use the device type.
                    device.setProperty("ActiveSync ID", entry.getValue(), DevicePropertyType.custom);
                } else if ("env_activesyncID_knox".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("ActiveSync ID KNOX", entry.getValue(), DevicePropertyType.custom);
                } else {
                    // Any unrecognized key becomes a device property with the same name, so the
                    // build_* keys read by the Android handler arrive this way.
                    device.setProperty(entry.getKey(), entry.getValue(), DevicePropertyType.device);
                }
            }
        }

        logger.info("updated device information of " + device);
    }

    /**
     * Expects the request to carry app data with app information; the root status, locate and
     * location-change flags are stored as device properties.
     */
    public void processAppInformation(final Device device, final StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson) {
        //set root status
        device.setProperty("Root status", statusReqJson.getAppData().getAppInformation().getRootStatus(), DevicePropertyType.device);

        //set locate allowed
        device.setProperty("locateAllowed", BooleanParser.parseStringNumber(statusReqJson.getAppData().getAppInformation().isLocateAllowed()), DevicePropertyType.device);

        //set significant location changes
        device.setProperty("significantLocationChangesAvailable", BooleanParser.parseStringNumber(statusReqJson.getAppData().getAppInformation().isSignificantLocationChangesAvailable()), DevicePropertyType.device);

        //set app version
        setAppVersion(device, statusReqJson, "smc_app.");
        logger.info("updated smc app information of " + device);
    }

    /**
     * {@inheritDoc}
     **/
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public Response handlePostServerInformationRequest(final Long deviceId, final String signature, final byte[] data) throws ClientApiOperationException {
        // Same order as the status request: input, then device, then signature against that
        // device.
        validateInput(deviceId, signature, data);
        final Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        logger.info("validated and parsed server information post request of " + device);

        parseData(data, device, SmcServerInformationDataJson.class);
        final SmcServerInformationResponseJson serverInformationResponse = new SmcServerInformationResponseJson();

        // Only Android devices get the vendor key configuration; other platforms receive an empty
        // server information response.
        if (device.getOs().isAndroidPlatform()) {
            //set Samsung Save related data
            final SamsungSafeConfigurationJson samsungSafeConfiguration = new SamsungSafeConfigurationJson();
            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            serverInformationResponse.setSamsungSafeConfiguration(samsungSafeConfiguration);

            logger.info("successfully created server information response including Samsung save configuration for " + device);
        }

        logger.info("successfully created server information response for " + device);

        //return the answer
        return Response.ok(serverInformationResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Delegates to the inherited builder with an empty prefix.
     * finalizeStatusRequestAndGenerateResponse appends the pre-processor commands to this list.
     */
    public List<CommandJson> createCommandList(final Device device) throws ClientApiOperationException {
        List<CommandJson> commandList = super.createCommandList(device, "");

        logger.info("created command list for " + device);
        return commandList;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * This bean reports no key of its own for the active-assigned-object maps.
     */
    @Override
    public String getAssignedObjectKey() {
        return null;
    }

    /**
     * This bean treats no managed object as relevant to its app.
     */
    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        return false;
    }

    /**
     * This bean never asks for an assignment to be removed.
     */
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
        return false;
    }

    /**
     * No app-specific payload: null is returned for every revision.
     */
    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws Exception {
        return null;
    }

    /**
     * Replaces the map built by the annotation scan in init as a whole; entries from the scan are
     * not merged into the new map.
     */
    public void setTransitionPreProcessors(Map<TransitionType, Method> transitonsPreProcessors) {
        this.transitonsPreProcessors = transitonsPreProcessors;
    }
}
