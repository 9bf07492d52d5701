/*
 * Serves the signed status and server-information posts that the SMC client app sends from
 * Android, Android IoT, iOS, macOS, Windows Phone and Windows desktop devices.
 * handlePostStatusRequest checks the input and the signature and parses the body into the request
 * type for the device's platform. A per-platform handler then updates enrollment state and synced
 * inventory, and finalizeStatusRequestAndGenerateResponse builds the reply with features,
 * commands, apps, compliance violations and optional sections, and schedules the next sync
 * trigger. The entry methods run in a new transaction, while the steps marked MANDATORY must be
 * called inside one. Shared state is kept mostly as server properties on the Device, and the
 * overrides at the end plug this bean into the inherited StatusBean flow.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.DownloadLinkBuilder;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientFeatures;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.DeviceTriggerService;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.json.SamsungSafeConfigurationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.InstalledAppJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppDataAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcServerInformationDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcServerInformationResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestMacOsJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestWindowsDesktopJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusRequestWindowsPhoneJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json.SmcStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status.SmSecBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppDAO;
import com.dalvavio.mobilecontrol.server.commons.afw.FactoryResetProtectionDTO;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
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
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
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
 * The class implements all relevant status requests of the Mobile Control Client App (SMC).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcBean extends StatusBean
{
    private static final Logger LOGGER = Logger.getLogger(SmcBean.class);

    /**
     * Built once for the class from the transition-handling methods of SmcCommandPreProcessor, and
     * handed to the base class through getTransitionPreprocessors at the end of the file.
     */
    private static final Map<TransitionType, Method> TRANSITION_PREPROCESSORS =
            StatusBean.createTransitionPreprocessMap(SmcCommandPreProcessor.class);

    /**
     * Shared prefix for the debug line that each platform branch of handlePostStatusRequest writes
     * after validation and parsing.
     */
    public static final String VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF = "validated and parsed post status request of ";

    /**
     * The Windows enroll branches call this handler directly, and getTransitionStateHandler
     * returns the same instance to the base class, so both paths go through one handler.
     */
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

    /**
     * Sends every push trigger in this bean, both the immediate iOS trigger in the final step and
     * the asynchronous SmSec and WNS triggers.
     */
    @Inject
    private DeviceTriggerService deviceTriggerService;

    /**
     * triggerSmSecIfNeeded asks it for the SmSec assigned-object key and for its relevance and
     * removal checks, so SMC can decide whether SmSec needs a sync.
     */
    @Inject
    protected SmSecBean smSecBean;

    /**
     * Contributes the activate and trigger commands added to a managed device's command list, and
     * is also the preprocessor that getCommandPreProcessor returns.
     */
    @Inject
    private SmcCommandPreProcessor smcCommandPreProcessor;

    /**
     * Used for the asynchronous app installs of AFW secondary apps and for switching Play services
     * on for AFW users.
     */
    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    /**
     * Evaluates the device's compliance in the final step, before the violation report is put into
     * the response.
     */
    @Inject
    protected ComplianceCheckerBean complianceCheckerBean;

    /**
     * Its count of approved products per customer decides whether a missing AFW secondary app is
     * installed or an event is raised.
     */
    @Inject
    protected ApprovedAfwAppDAO approvedAfwAppDAO;

    /**
     * Implementation of client request handling. If request handling is successful, server returns commands for the MDM client app.
     *
     * @return Response
     * @throws ClientApiOperationException
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        /* initial validation and parsing */
        validateInput(deviceId, signature, data);
        // The device has to be loaded before the signature check, because validateSignature takes
        // the device together with the raw body.
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);

       // Stays null when the OS matches none of the five platform tests below; that case and a
       // null result from parseData both end in the bad-body error.
       StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson = null;
        // Passed into the shared initial processing, which may fill it; the final step reads only
        // its knoxPremiumKeyChecksumDevice entry to decide whether the license key is sent again.
        Map<String, String> informationToCheck = new HashMap<>();

        // Android and Android IoT share one request class; the order of these tests must match the
        // dispatch further down, so that each cast there meets the class parsed here.
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestIosJson.class);
        } else if (device.getOs().isWinPhonePlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestWindowsPhoneJson.class);
        } else if (device.getOs().isMacOsPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestMacOsJson.class);
        } else if (device.getOs().isWinDesktopPlatform()) {
            statusReqJson = parseData(data, device, SmcStatusRequestWindowsDesktopJson.class);
        }

        // The error goes back inside an HTTP 200 response whose JSON body carries the
        // bad-body-parameter error, built into the exception.
        if (statusReqJson == null) {
            throw new ClientApiOperationException("Status request JSON could not be parsed.",
                    Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build());
        }
        // Runs the steps common to all platforms before any platform-specific handling, with
        // "smc_app." as the prefix argument; this is the same prefix as the smc_app.enrolled
        // property that the handlers set.
        processInitialInformationForAllPlatforms(device, statusReqJson, informationToCheck, "smc_app.");

        /* Handle the different platforms */
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            // The cast holds because the same OS test chose SmcStatusRequestAndroidJson when the
            // body was parsed.
            SmcStatusRequestAndroidJson statusReqJsonAnd = (SmcStatusRequestAndroidJson) statusReqJson;
            LOGGER.debug(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForAndroid(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SmcStatusRequestIosJson statusReqJsonIos = (SmcStatusRequestIosJson) statusReqJson;
            LOGGER.debug(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForIos(device, statusReqJsonIos);
        } else if (device.getOs().isMacOsPlatform()) {
            SmcStatusRequestMacOsJson statusReqJsonMacOs = (SmcStatusRequestMacOsJson) statusReqJson;
            LOGGER.debug(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForMacOs(device, statusReqJsonMacOs);
        } else if (device.getOs().isWinPhonePlatform()) {
            SmcStatusRequestWindowsPhoneJson statusReqJsonWp = (SmcStatusRequestWindowsPhoneJson) statusReqJson;
            LOGGER.debug(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForWindowsPhone(device, statusReqJsonWp);
        } else if (device.getOs().isWinDesktopPlatform()) {
            SmcStatusRequestWindowsDesktopJson statusReqJsonWd = (SmcStatusRequestWindowsDesktopJson) statusReqJson;
            LOGGER.debug(VALIDATED_AND_PARSED_POST_STATUS_REQUEST_OF + device);
            handlePostStatusRequestForWindowsDesktop(device, statusReqJsonWd);
        }

        // Recomputed after the platform handlers, which may have changed container enrollment
        // data, so the flag matches this request before the response is built.
        device.setContainerActive(DeviceUtils.isAnyDeviceContainerEnrolled(device));

        // The app identifier from the request is sent back unchanged in the response.
        return finalizeStatusRequestAndGenerateResponse(device, informationToCheck, statusReqJson.getAppIdentifier());
    }

    /* ***********************************
     * Handle Status Requests individually
     * ***********************************/

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroid(Device device, SmcStatusRequestAndroidJson statusReqJson)
        throws ClientApiOperationException {

        // With SMC or the Dalvavio container as primary app, the primary app's enroll transition is
        // handled; otherwise only the SMC enrolled flag is set. The SMC transition below runs in
        // both cases.
        if(DeviceUtils.isSmcPrimaryApp(device) ||
                DeviceUtils.isDalvavioContainerPrimaryApp(device))
        {
            // With the SMC or the container as primary app, the enroll transition is handled
            // through this overload, with an empty prefix and true; the SMC overload below gets
            // the same arguments.
            handlePostStatusRequestForAndroidPrimaryEnrolledApp(
                    device, statusReqJson, TransitionType.enroll, "", true);
        }
        else
        {
            // mark SMC as enrolled
            device.setProperty("smc_app.enrolled", BooleanParser.parseStringText(true), DevicePropertyType.server);
        }

        // handle SMC transition
        handlePostStatusRequestForAndroid(device, statusReqJson, TransitionType.enroll, "", true);

        // Installed apps are synced for every Android device, also when the container is the
        // primary app; a missing list is synced as an empty one.
        syncInstalledApps(device, statusReqJson.getAppData().getInstalledApps());

        // Certificates, profiles and Play services are left alone when the Dalvavio container is the
        // primary app.
        if (!DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
            syncInstalledCertificates(device, statusReqJson.getAppData().getInstalledCertificates());

            syncInstalledProfiles(device, statusReqJson.getAppData().getInstalledProfiles());

            activateGooglePlayServicesIfNecessary(device);
        }
    }

    /**
     * On iOS the shared handling runs first and the primary-app handling after it, which is the
     * reverse of the Android order; devices without SMC or the container as primary app only get
     * the smc_app.enrolled flag.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIos(Device device,
                                              SmcStatusRequestIosJson statusReqJson) throws ClientApiOperationException {
        handlePostStatusRequestForIos(device, statusReqJson, "");

        // Either primary-app case leads to the primary-enrolled handling; only when neither SMC
        // nor the container is primary is SMC marked enrolled by property alone.
        if (!DeviceUtils.isSmcPrimaryApp(device) && !DeviceUtils.isDalvavioContainerPrimaryApp(device))
        {
            device.setProperty("smc_app.enrolled", BooleanParser.parseStringText(true), DevicePropertyType.server);
        }
        else
        {
            handlePostStatusRequestForIosPrimaryEnrolledApp(
                    device, statusReqJson,
                    "");
        }
    }

    /**
     * macOS has no primary-app branch: after the shared handling, only the smc_app.enrolled flag
     * is set, and only when neither SMC nor the container is primary.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForMacOs(Device device, SmcStatusRequestMacOsJson statusReqJson) throws ClientApiOperationException {
        handlePostStatusRequestForMacOs(device, statusReqJson, "");

        if (!DeviceUtils.isSmcPrimaryApp(device) && !DeviceUtils.isDalvavioContainerPrimaryApp(device))
        {
            device.setProperty("smc_app.enrolled", BooleanParser.parseStringText(true), DevicePropertyType.server);
        }
    }

    /**
     * Windows Phone completes enrollment only after the device has reported the OmaDmBootstrapped
     * property as true; until then only the shared handling runs.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForWindowsPhone(Device device, SmcStatusRequestWindowsPhoneJson statusReqJson) throws ClientApiOperationException {
        handlePostStatusRequestForWindowsPhone(device, statusReqJson, "");

        if (BooleanParser.isValueTrue(device.getPropertyValue("OmaDmBootstrapped"))) {
            // A bootstrapped device may have no active enroll transition; then the transition,
            // event and serial steps are skipped, but the device is still marked managed below.
            Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
            if (activeTransition != null) {
                activeTransition.updateTransitionState( 100, 0, "system" );
                // The updated transition goes to the state handler, which processes the state
                // change it now carries.
                transitionStateHandlerSub.handleTransitionState(activeTransition);

                // The boolean in the event tells a first enrollment (the device is not yet
                // managed) from a repeat; it must be read before setManagedState below turns the
                // state into managed.
                if (!ManagedState.managed.equals(device.getManagedState())) {
                    eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));
                } else {
                    eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", false));
                }

                // Runs only when an enroll transition was active, and unmanages the other devices
                // that share this device's serial, on behalf of "system".
                deviceDAO.unmanageDevicesWithSameSerial(device, "system");
            }

            // Runs on each status request of a bootstrapped device, so enrollmentDate is rewritten
            // with the current time in milliseconds on every such request.
            device.setManagedState(ManagedState.managed);
            device.setProperty("enrollmentDate", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);

            // The reconfigure transition is handled only for bootstrapped devices, after the
            // device has been marked managed.
            handleReconfigureSmcAppTransition(device, statusReqJson);
        }
    }

    /**
     * Windows desktop completes enrollment like Windows Phone, but without the bootstrap check and
     * without the reconfigure step, so every status request marks the device managed and refreshes
     * enrollmentDate.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForWindowsDesktop(Device device, SmcStatusRequestWindowsDesktopJson statusReqJson) throws ClientApiOperationException {
        handlePostStatusRequestForWindowsDesktop(device, statusReqJson, "");

        Transition activeTransition = findActiveTransition(device, TransitionType.enroll);
        if (activeTransition != null) {
            activeTransition.updateTransitionState( 100, 0, "system" );
            transitionStateHandlerSub.handleTransitionState(activeTransition);

            if (!ManagedState.managed.equals(device.getManagedState()))
            {
                eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));
            }
            else
            {
                eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", false));
            }

            deviceDAO.unmanageDevicesWithSameSerial(device, "system");
        }

        device.setManagedState(ManagedState.managed);
        device.setProperty("enrollmentDate", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);
    }

    /* **************************
     * Final status request steps
     * **************************/

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response finalizeStatusRequestAndGenerateResponse(Device device,
            Map<String, String> informationToCheck,
            String appIdentifier)
            throws ClientApiOperationException
    {
        // The customer's properties drive the sync interval, the locate flags, the app list,
        // support data and the license and AFW sections below.
        Customer customer = device.getDeviceGroup().getCustomer();

        // Has to run before setLastAppSyncDate: the token check compares the previous sync date
        // with two minutes ago, and once the date is set to now it would never look old.
        generateDownloadAppSecurityTokenIfNecessary(device);
        device.setLastSeenDate(new Date());
        device.setLastAppSyncDate(new Date());

        // make sure the property managementType is set correctly for the device
        DeviceUtils.refreshManagementType(device);

        // check compliance of device settings...
        complianceCheckerBean.checkDeviceCompliance(device);

        // The response object is filled step by step; sections that are skipped stay unset or
        // null.
        SmcStatusResponseJson statusResponse = new SmcStatusResponseJson();
        statusResponse.setAppIdentifier(appIdentifier);

        statusResponse.setAppResponse(new SmcAppResponseJson());

        // Compliance - set list with compliance violations
        statusResponse.getAppResponse().setComplianceViolations(createComplianceViolationReport(device));

        // Set feature list...
        statusResponse.getAppResponse().setFeatures(createFeatureList(device));

        // Can be null, for example on macOS or Windows desktop, or when the criterion holds no
        // usable value.
        String syncInterval = resolveAppSyncInterval(device, customer);

        // Use custom title if activated
        String customAppTitle = null;
        // The custom title stays null unless the configuration switches it on.
        if (config.isCustomSmcAppTitleActivated())
        {
            customAppTitle = config.getCustomSmcAppTitle();
        }
        // The admin-locate flag sent here needs allowAdminLocate true and locateCapabilityGranted
        // true or unset; for example allowAdminLocate "true" with no capability property gives
        // true, while an explicit false capability gives false.
        statusResponse.getAppResponse().setServerDeviceInformation(new ServerDeviceInformationJson(
                device.getName(),
                syncInterval,
                customAppTitle,
                "SMC " + serverInformation.getServerVersion(),
                BooleanParser.isValueTrue(customer.getPropertyValue("general.locate")),
                BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"))
                    && BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("general.locateCapabilityGranted"), true),
                getContainerLockState(device)));
        statusResponse.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);

        // Lets the inherited settings step adjust the app response for this device and customer
        // before the managed-state flags are added.
        applyBaiduSettings(device, customer, statusResponse.getAppResponse());

        // mark the device as managed while it is managed or enrolling
        if (ManagedState.managed.equals(device.getManagedState()) ||
                ManagedState.enrolling.equals(device.getManagedState()))
        {
            statusResponse.setDeviceManaged(true);
        }

        if (ManagedState.managed.equals(device.getManagedState()))
        {
            // Commands are added in a fixed order: common commands, activate commands, trigger
            // commands, and for AFW devices the AFW config commands followed by the container
            // commands.
            List<CommandJson> commandList = new ArrayList<>();
            // add common commands
            commandList.addAll(createCommandList(device));

            commandList.addAll(smcCommandPreProcessor.preProcessActivateDalvavioAppCommands(device));
            commandList.addAll(smcCommandPreProcessor.preProcessTriggerDalvavioAppCommands(device));

            // The AFW assigned-object key is read from the device and used to compare and record
            // the applied revisions of each AFW policy.
            if (DeviceUtils.isAfwEnrolled(device)) {
                String assignedObjectKey = DeviceUtils.getAfwAssignedObjectKey(device);
                commandList.addAll(syncAfwConfig(device, assignedObjectKey));

                commandList.addAll(super.createContainerCommandList(device));

                // The secondary-app checks run only for AFW-enrolled managed devices, and they may
                // raise events or start installs on every status request.
                handleAfwSecondaryAppPolicies(device, customer);
            }

            statusResponse.getAppResponse().setCommands(commandList);

            // enterprise apps are not sent to AFW devices
            if (!DeviceUtils.isAfwEnrolled(device)) {
                // Non-AFW devices get the recommended and required app list; it can be null when
                // no app qualifies.
                statusResponse.getAppResponse().setApps(createApplicationList(customer, device));
            }
            if (device.getOs().isAndroidIotPlatform()) {
                // Android IoT devices also get config-profile commands appended to the command
                // list.
                commandList.addAll(syncConfigProfiles(device));
            }
        }
        statusResponse.getAppResponse().setSupport(createSupport(customer));

        // A missing checksum entry counts as a mismatch, so the encrypted license key is sent
        // again.
        statusResponse.getAppResponse().setKnox(createKnox(
                customer, device, informationToCheck.get("knoxPremiumKeyChecksumDevice")));
        statusResponse.getAppResponse().setAfw(createAfw(customer, device));

        // The next trigger time is scheduled first, and then the last-trigger property is reset to
        // "0".
        scheduleNextMdmAppSyncTrigger(device);
        device.setProperty("Last MDM App Sync Trigger", "0", DevicePropertyType.server);

        // trigger SMC app immediately in certain situations
        if (device.getOs().isIosPlatform() &&
                CollectionUtils.isEmpty(statusResponse.getAppResponse().getCommands()) &&
                DeviceUtils.isAPNSDataAvailable(device) && !DeviceUtils.isDalvavioContainerPrimaryApp(device))
        {
            deviceTriggerService.sendTriggerMessage(TriggerMessage.buildIosMdmTriggerMessage(device.getDeviceId(), 5, true), device);
        }
        // Windows Phone devices with no commands in this response and with WNS data available get
        // an immediate WNS trigger.
        if (device.getOs().isWinPhonePlatform() &&
                CollectionUtils.isEmpty(statusResponse.getAppResponse().getCommands()) &&
                DeviceUtils.isWNSDataAvailable(device))
        {
            triggerSmcViaWns(device);
        }

        // The SmSec check runs after the SMC response has been built, so an SmSec trigger does not
        // change what SMC receives.
        triggerSmSecIfNeeded(device);

        LOGGER.info("SMC Status request processed for "+device);
        return Response.ok(statusResponse, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Checks three configured secondary apps (SmSec, SSW and SSE). For each app whose payload
     * occurs in any assigned object with a non-null target, the app is installed through AFW or an
     * event is raised. The AFW product id is the configured id with an "app:" prefix; for example
     * an id "x" gives "app:x".
     */
    protected void handleAfwSecondaryAppPolicies(Device device, Customer customer)
    {
        String androidSmsecId = config.getAndroidSmsecId();
        String androidSmsecIdAfw = "app:" + androidSmsecId;
        String androidSmsecName = config.getAndroidSmsecTitle();
        String androidSswId = config.getAndroidSswId();
        String androidSswIdAfw = "app:" + androidSswId;
        String androidSswName = config.getAndroidSswTitle();
        String androidSseId = config.getAndroidSseId();
        String androidSseIdAfw = "app:" + androidSseId;
        String androidSseName = config.getAndroidSseTitle();

        // handle AFW preparation of secondary apps...
        List<String> dalvavioAppIds = Arrays.asList(androidSmsecId, androidSswId, androidSseId);
        // Holds only those of the three Dalvavio app ids that are installed, matched by the plain id
        // without the "app:" prefix.
        Set<String> installedAppIds = device.getInstalledApps().stream().filter(app -> dalvavioAppIds.contains(app.getIdentifier())).map(app -> app.getIdentifier()).collect(Collectors.toSet());

        // Assigned objects whose target was removed are filtered out before the payload checks, so
        // those checks never see a null target.
        Predicate<? super AssignedObject> assignedNotNull = ao-> ao.getAssigned() != null;
        if(device.getAssignedObjects().stream().filter(assignedNotNull).anyMatch(
                ao -> ManagedObjectUtils.containsSmsecSpecificPayload(ao.getAssigned())
        )) {
            handleAfwSecondaryAppAssignment(customer, device, androidSmsecId, androidSmsecIdAfw, androidSmsecName, installedAppIds);
        }

        if(device.getAssignedObjects().stream().filter(assignedNotNull).anyMatch(
                ao -> ManagedObjectUtils.containsDalvavioContainerConfigRelevantToSsw(ao.getAssigned())
        )) {
            handleAfwSecondaryAppAssignment(customer, device, androidSswId, androidSswIdAfw, androidSswName, installedAppIds);
        }

        if(device.getAssignedObjects().stream().filter(assignedNotNull).anyMatch(
                ao -> ManagedObjectUtils.containsSseSpecificPayload(ao.getAssigned())
        )) {
            handleAfwSecondaryAppAssignment(customer, device, androidSseId, androidSseIdAfw, androidSseName, installedAppIds);
        }
    }

    /**
     * Nothing happens when the plain id is already installed. Otherwise an approved product is
     * installed asynchronously with the device's afw_android_id and the user's google_user_id, and
     * an unapproved one raises a not-approved event; the event repeats on each status request
     * until the app is approved or installed.
     */
    protected void handleAfwSecondaryAppAssignment(Customer customer, Device device, String appId, String appIdAfw, String appName, Set<String> installedAppIds) {
        boolean appInstalled = installedAppIds.contains(appId);
        if(appInstalled)
            return;

        // Approval is counted under the prefixed AFW id and the customer id; any count above zero
        // counts as approved.
        boolean appApproved = approvedAfwAppDAO.countByProductId(appIdAfw, customer.getCustomerId()) > 0;
        if(!appApproved) {
            eventDataEvents.fire(EventGenerator.generateAfwRequiredAppNotApproved(customer, appId, appName));
        } else {
            String afwDeviceId = device.getPropertyValue("afw_android_id");
            String afwUserId = device.getUser().getPropertyValue("google_user_id");
            afwConnectionManager.installAppAsync(customer.getCustomerId(), afwUserId, afwDeviceId, appIdAfw);
        }
    }

    /**
     * Android and Android IoT use the customer's android.ClientSyncInterval property unchanged.
     * iOS and Windows Phone convert their max app-sync-gap criterion from milliseconds to whole
     * minutes. All other platforms, and any case where no usable value is found, give null.
     */
    protected String resolveAppSyncInterval(Device device, Customer customer)
    {
        String syncInterval = null;

        OsPlatform platform = device.getOs().getPlatform();
        if (OsPlatform.android.equals(platform) || OsPlatform.androidiot.equals(platform))
        {
            syncInterval = customer.getPropertyValue("android.ClientSyncInterval");
        }
        else
        {
            // The set comes from the device's active compliance criteria set; only the Windows
            // Phone and iOS tests below read a criterion from it.
            ComplianceCriteriaSet ccs = DeviceUtils.getActiveComplianceCriteriaSet(device);
            ComplianceCriteria criterion = null;
            if (OsPlatform.windowsphone.equals(platform))
            {
                criterion = ccs.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, platform);
            }
            else if (OsPlatform.ios.equals(platform))
            {
                criterion = ccs.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, platform);
            }

            if (criterion != null)
            {
                // An unparsable or empty value turns into 0, and any value that is not positive
                // leaves the interval null.
                long syncIntervalLong = NumberUtils.toLong(criterion.getValue(), 0L);
                if (syncIntervalLong > 0)
                {
                    // Integer division truncates: 3,600,000 ms gives "60", 90,000 ms gives "1",
                    // and 59,999 ms passes the positive check but gives "0".
                    syncIntervalLong = syncIntervalLong / 1000 / 60;
                    syncInterval = String.valueOf(syncIntervalLong);
                }
            }
        }
        return syncInterval;
    }

    /**
     * Builds AFW config commands from all assigned objects: a target that is gone but still has an
     * active entry under the key gets a remove command, a target that is gone without such an
     * entry is skipped, and a present target may get an apply command.
     */
    protected List<CommandJson> syncAfwConfig(Device device, String assignedObjectKey)
    {
        List<CommandJson> commands = new ArrayList<>();

        for (AssignedObject assignedObject : device.getAssignedObjects())
        {
            // A null target with an active entry under this key means a policy was applied before,
            // so its config is removed.
            if (assignedObject.getAssigned() == null && assignedObject.getActiveAssignedObjects().get(assignedObjectKey) != null)
            {
                // most probably the assignment of the policy was just removed
                generateRemoveAppConfigAndHandleError(device, commands, assignedObject);

                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
                if (activeAssignedObject != null)
                {
                    // The active entry is looked up again after the remove step and its error is
                    // reset, so a past error does not stay on a removed policy.
                    activeAssignedObject.setError(ActiveAssignedObjectError.NO_ERROR);
                }
            }
            else if (assignedObject.getAssigned() == null)
            {
                continue;
            }
            else
            {
                // Every assigned object with a target is passed on; the callee itself filters for
                // AFW profiles and for needed updates.
                createApplyAfwPolicyCommand(device, commands, assignedObject, assignedObjectKey);
            }
        }

        return commands;
    }

    /**
     * Adds an apply command only for an AndroidProfile of one of the two AFW configuration types,
     * and only when isUpdateOfPolicyNeeded reports that the active entry under the key is out of
     * date.
     */
    protected void createApplyAfwPolicyCommand(Device device, List<CommandJson> commands, AssignedObject assignedObject, String assignedObjectKey)
    {
        if (!(assignedObject.getAssigned() instanceof AndroidProfile))
        {
            return;
        }

        AndroidProfile tmpAndroidProfile = (AndroidProfile) assignedObject.getAssigned();
        if (!AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(tmpAndroidProfile.getAndroidProfileType())
                && !AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION
                .equals(tmpAndroidProfile.getAndroidProfileType()))
        {
            // skip this policy if it is not an AFW config
            return;
        }

        ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
        if (ManagedObjectUtils.isUpdateOfPolicyNeeded(active, assignedObject))
        {
            // The latest revision of the managed object is applied, not the revision recorded as
            // active.
            ManagedObjectRevision toApply = managedObjectRevisionService.getLastRevision(assignedObject.getAssigned().getManagedObjectId());

            try
            {
                LOGGER.debug("Generating apply afw config command for " + toApply);
                CommandJson command = generateApplyAfwConfigCommandJson(toApply, device);
                // The active entry under the key is cleared, and the revision is recorded under
                // the key plus " - currently applying"; for example key "k" gives "k - currently
                // applying". This runs only after command generation succeeded.
                assignedObject.setActiveRevision(assignedObjectKey, null, ActiveAssignedObjectError.NO_ERROR);
                assignedObject.setActiveRevision(assignedObjectKey + " - currently applying", toApply, ActiveAssignedObjectError.NO_ERROR);

                commands.add(command);
                // The force-update mark is reset only after the command was added, so a failed
                // generation leaves it set.
                ManagedObjectUtils.resetForceUpdate(active);
            }
            catch (Exception e)
            {
                // On any failure no command is added and the active entries stay unchanged; the
                // inherited handler records the error for this object and revision.
                handlePolicyAssignmentException(assignedObject, toApply, e, assignedObjectKey);
            }
        }
    }

    /**
     * Does nothing unless SmSec is enrolled. The loop stops at the first assigned object that
     * shows a change: a removed target that still has an SmSec entry, an assignment that SmSec
     * wants removed, or a relevant policy that needs an update. Only Android and iOS devices are
     * then triggered.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void triggerSmSecIfNeeded(Device device)
    {
        if (DeviceUtils.isSmSecAppEnrolled(device))
        {
            LOGGER.debug("SmSec is enrolled, looking for changes in assigned objects");
            boolean syncSmSec = false;
            for (AssignedObject assignedObject : device.getAssignedObjects())
            {
                if (assignedObject.getAssigned() == null
                        && assignedObject.getActiveAssignedObjects().get(smSecBean.getAssignedObjectKey(device.getOs().getPlatform())) != null)
                {
                    syncSmSec = true;
                    break;
                }
                else if (assignedObject.getAssigned() == null)
                {
                    continue;
                }

                // Removal is checked before relevance, so an assignment that should be removed
                // triggers a sync even when its target is not relevant to SmSec.
                if (smSecBean.checkIfAssignmentShouldBeRemoved(assignedObject))
                {
                    syncSmSec = true;
                    break;
                }
                else if (!smSecBean.checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned()))
                {
                    continue;
                }

                ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(smSecBean.getAssignedObjectKey(device.getOs().getPlatform()));
                if (ManagedObjectUtils.isUpdateOfPolicyNeeded(active, assignedObject))
                {
                    syncSmSec = true;
                    // Resets the force-update mark when a needed update is found, before the loop
                    // stops; assigned objects after this one are not checked in this request.
                    ManagedObjectUtils.resetForceUpdate(active);
                    break;
                }
            }

            if (syncSmSec)
            {
                LOGGER.debug("significant changes detected, triggering SmSec app of device");
                // Other platforms with SmSec enrolled and changes found are logged as triggering,
                // but no trigger is sent.
                if (device.getOs().isAndroidPlatform())
                {
                    triggerSmSecViaGcm(device);
                }
                else if (device.getOs().isIosPlatform())
                {
                    triggerSmSecViaApns(device);
                }
            }
            else
            {
                LOGGER.debug("no significant changes detected, NOT triggering SmSec app of device");
            }
        }
    }

    /**
     * Sends a trigger message asynchronously to start the sync request from SmSec on Android.
     */
    @Asynchronous
    public void triggerSmSecViaGcm(Device device)
    {
        LOGGER.debug("triggerSmSecViaGcm()");

        // The message is built only from the device id, and sending goes through the shared
        // trigger service.
        TriggerMessage triggerMessage = TriggerMessage.buildAndroidSmSecTriggerMessage(device.getDeviceId());
        deviceTriggerService.sendTriggerMessage(triggerMessage, device);
    }

    /**
     * Sends a trigger message asynchronously to start the sync request from SmSec on iOS.
     */
    @Asynchronous
    public void triggerSmSecViaApns(Device device)
    {
        // Built with the "iossmsecapp.silent" argument; the fixed "Synchronize" id set next is the
        // one SmSec checks.
        TriggerMessage triggerMessage = TriggerMessage.buildIosSmSecAppTriggerMessage(device.getDeviceId(), "iossmsecapp.silent");
        // build message id which can be verified by SmSec
        triggerMessage.setMessageId("Synchronize");

        deviceTriggerService.sendTriggerMessage(triggerMessage, device);
    }

    /**
     * Sends a trigger message asynchronously to start the sync request from SMC.
     */
    @Asynchronous
    public void triggerSmcViaWns(Device device)
    {
        LOGGER.debug("triggerSmcViaWns()");

        // The message is built only from the device id; the final step sends it when a Windows
        // Phone response has no commands.
        TriggerMessage triggerMessage = TriggerMessage.buildWindowsMdmTriggerMessage(device.getDeviceId());
        deviceTriggerService.sendTriggerMessage(triggerMessage, device);
    }

    /* ********************
     * Feature list methods
     * ********************/

    /**
     * checks and creates activated features for device
     *
     * @return List with activated features for devices
     */
    @Override
    public List<String> createFeatureList(Device device) {
        // A list that will be sent to the device...
        List<String> features = new ArrayList<>();

        // Support is always enabled
        features.add(ClientFeatures.SUPPORT.toString());

        // Messages are always enabled
        features.add(ClientFeatures.MESSAGES.toString());

        // Support, messages and compliance violations are listed for every device, whatever its
        // state or platform.
        features.add(ClientFeatures.COMPLIANCE_VIOLATIONS.toString());

        Customer customer = device.getDeviceGroup().getCustomer();
        // For the feature list either property is enough, unlike the admin-locate flag in the
        // response, which needs allowAdminLocate together with a granted capability.
        boolean locateForAdminAllowed = BooleanParser.isValueTrue(
                customer.getPropertyValue("general.allowAdminLocate")) ||
                BooleanParser.isValueTrue(
                        customer.getPropertyValue("general.locate"));

        // Managed Android IoT devices get none of the app or locate features, only the fixed ones
        // and the customer-driven unenrollment feature.
        if (ManagedState.managed.equals(device.getManagedState()) && !device.getOs().isAndroidIotPlatform()) {
            // check enterprise apps feature...
            if (DeviceUtils.isAfwEnrolled(device)) {
                // AFW devices get the AFW apps feature instead of enterprise apps, which matches
                // the final step leaving out the app list for AFW devices.
                features.add(ClientFeatures.AFW_APPS.toString());
            } else {
                features.add(ClientFeatures.ENTERPRISE_APPS.toString());
            }

            // checks which won't be send to devices with container only...
            if (!DeviceUtils.isDalvavioContainerOnlyEnrolled(device)) {
                //app protection
                features.add(ClientFeatures.APP_PROTECTION.toString());

                //app control
                features.add(ClientFeatures.APP_CONTROL.toString());

                if (locateForAdminAllowed) {
                    features.add(ClientFeatures.LOCATE.toString());
                }

                // Traffic statistics are offered only when the TEM plan size MB property holds a
                // non-blank value.
                if (StringUtils.isNotBlank(device.getPropertyValue("TEM plan size MB"))) {
                    features.add(ClientFeatures.MOBILE_TRAFFIC_STATS.toString());
                }
            }
        }

        // allow user initiated unenrollment denial
        if (BooleanParser.isValueTrue(customer.getPropertyValue("client.features.userInitiatedUnenrollmentDenial"))) {
            // Added for any device state or platform when the customer switches it on.
            features.add(ClientFeatures.USER_INITIATED_UNENROLLMENT_DENIAL.toString());
        }

        LOGGER.debug("created feature list for "+device);
        return features;
    }

    /* ***************************************************
     * createX methods to create sub objects of response
     * ***************************************************/

    public SmcAppResponseJson.KnoxJson createKnox(Customer customer, Device device, String knoxPremiumKeyChecksumDevice) throws ClientApiOperationException
    {
        // Returns null unless the device supports the license, the customer has a key, and the
        // device's checksum is missing or differs from the SHA-256 hex of the current key. When
        // the checksums match, no section is sent.
        SmcAppResponseJson.KnoxJson knox = null;

        if (DeviceUtils.isKnoxAvailable(device))
        {
            String knoxPremiumKey = customer.getPropertyValue("samsung.knox.licenseKey");

            if (knoxPremiumKey != null)
            {
                String knoxPremiumKeyChecksumCurrent = DigestUtils.sha256Hex(knoxPremiumKey);

                byte[] knoxPremiumKeyEncrypted;
                if (knoxPremiumKeyChecksumDevice == null || !knoxPremiumKeyChecksumDevice.equals(
                        knoxPremiumKeyChecksumCurrent))
                {
                    // The key is encrypted with RSA and PKCS#1 padding through the "BC" provider,
                    // using the public key of the device's client certificate, so only the device
                    // can decrypt it.
                    Certificate clientCert = loadClientCertificate(device);

                    try
                    {
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                        cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());
                        knoxPremiumKeyEncrypted = cipher.doFinal(knoxPremiumKey.getBytes(StandardCharsets.UTF_8));
                    }
                    catch (GeneralSecurityException | IllegalArgumentException e)
                    {
                        // A failed encryption aborts the whole status request with an
                        // internal-server-error body inside an HTTP 200 response.
                        String error = "could not encrypt knox premium license key for device: " + device;
                        LOGGER.error(error, e);
                        Response response = Response.ok().entity(
                                ClientApiError.buildInternalServerError()).type(MediaType.APPLICATION_JSON).build();
                        throw new ClientApiOperationException(error, response);
                    }

                    knox = new SmcAppResponseJson.KnoxJson();
                    knox.setPremiumLicenseKey(knoxPremiumKeyEncrypted);
                }
                // Logged whenever a key exists, even when the checksum matched and the method
                // returns null.
                LOGGER.debug("created Knox section for "+device);
            }
        }
        return knox;
    }

    /**
     * Returns null unless the device is enrolled as AFW device owner, the customer has factory
     * reset protection configured, and the admin has not switched it off for this device.
     */
    public SmcAppResponseJson.AfwJson createAfw(Customer customer, Device device)
    {
        SmcAppResponseJson.AfwJson afw = null;

        boolean afwDeviceOwnerEnrolled = DeviceUtils.isAfwDeviceOwnerEnrolled(device);
        boolean frpCustomerConfigured = CustomerUtils.isFactoryResetProtectionConfigured(customer);
        boolean frpForDeviceDeactivated = DeviceUtils.isFactoryResetProtectionDeactivatedByAdmin(device);

        if (afwDeviceOwnerEnrolled && frpCustomerConfigured && !frpForDeviceDeactivated)
        {
            String frpIdsStr = customer.getPropertyValue("android.afw.factoryResetProtection.idList");

            // The id list property holds Base64-encoded JSON, which is read into the DTO; only its
            // Google id list goes into the response.
            FactoryResetProtectionDTO dto = JSONTools.fromJsonB64(frpIdsStr, FactoryResetProtectionDTO.class);
            List<String> frpIdList = dto.getGoogleIds();

            afw = new SmcAppResponseJson.AfwJson(frpIdList);
            LOGGER.debug("created AFW section for "+device);
        }
        return afw;
    }

    /**
     * A new 32-digit numeric token is stored when none exists, when the last app sync date is
     * missing, or when that date lies more than 120,000 ms (two minutes) in the past. The caller
     * must run this before updating the sync date.
     */
    protected void generateDownloadAppSecurityTokenIfNecessary(Device device)
    {
        LOGGER.debug("generateAppSecuritytokenIfNecessary()");
        if (device.getPropertyValue("appDownloadSecurtiyToken") == null ||
                device.getLastAppSyncDate() == null ||
                device.getLastAppSyncDate().before(new Date(System.currentTimeMillis() - 120000l)))
        {
            String securityToken = SecureRandomStringUtils.randomNumeric(32);
            device.setProperty("appDownloadSecurtiyToken", securityToken, DevicePropertyType.server);
        }
    }

    /**
     * creates connected recommended apps for the appropriate devices
     *
     * @param customer
     * @param device
     * @return
     * @throws ClientApiOperationException
     */
    public List<SmcAppResponseJson.ApplicationJson> createApplicationList(Customer customer, Device device)
            throws ClientApiOperationException {

        // Created only for the first app that passes the platform and status filters, so null
        // means none passed. A container device whose qualifying apps are all non-link apps gets
        // an empty list rather than null.
        List<SmcAppResponseJson.ApplicationJson> returner = null;
        Set<App> result = device.getDeviceGroup().getRecommendedApps();

        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        String securityToken = device.getPropertyValue("appDownloadSecurtiyToken");

        boolean isContainerDevice = DeviceUtils.isDalvavioContainerPrimaryApp(device);

        for (App app : result) {
            // Apps for another OS platform than the device's are skipped.
            if (!device.getOs().getPlatform().equals(ManagedObjectUtils.getOsPlatform(app))) {
                continue;
            }

            AppRecommendedStatus recommendedStatus = ManagedObjectUtils.determineAppRecommendedStatus(app);
            // only use apps which are recommended/required
            if (!(AppRecommendedStatus.recommended.equals(recommendedStatus) || AppRecommendedStatus.recommended_managed.equals(
                    recommendedStatus) || AppRecommendedStatus.required.equals(recommendedStatus) || AppRecommendedStatus.required_managed.equals(
                    recommendedStatus)))
            {
                continue;
            }

            // copy app values, app links must not be managed apps for containerized devices
            if (returner == null) {
                returner = new ArrayList<>();
            }

            // On container devices link apps are kept, and their managed statuses are downgraded:
            // recommended_managed becomes recommended and required_managed becomes required.
            if (isContainerDevice && (AppType.iosLink.equals(app.getAppType()) ||
                    AppType.androidLink.equals(app.getAppType())))
            {
                if (AppRecommendedStatus.recommended_managed.equals(recommendedStatus))
                {
                    recommendedStatus = AppRecommendedStatus.recommended;
                }
                else if (AppRecommendedStatus.required_managed.equals(recommendedStatus))
                {
                    recommendedStatus = AppRecommendedStatus.required;
                }
            }
            else if (isContainerDevice)
            {
                // only app links are recommended/required for container devices
                continue;
            }

            SmcAppResponseJson.ApplicationJson applicationForResult = new SmcAppResponseJson.ApplicationJson();

            applicationForResult.setName(app.getName());
            applicationForResult.setDescription(app.getDescription());
            applicationForResult.setVersion(app.getVersion());

            applicationForResult.setRecommended(AppRecommendedStatus.recommended.equals(recommendedStatus) ||
                AppRecommendedStatus.recommended_managed.equals(recommendedStatus));

            applicationForResult.setRequired(AppRecommendedStatus.required.equals(recommendedStatus) ||
                    AppRecommendedStatus.required_managed.equals(recommendedStatus));

            // The container-only flag comes from the inherited isContainerOnlyApp check.
            applicationForResult.setContainerApp(isContainerOnlyApp(app));

            // A null category is sent as an empty string.
            applicationForResult.setCategory(app.getCategory() != null ? app.getCategory() : "");
            applicationForResult.setIdentifier(app.getIdentifier());
            applicationForResult.setStoreLink(app.getFileUrl());

            String url;

            // the url to download a managed app will be a link to the server which will provide the app
            if (!isContainerDevice &&
                    (app.getManaged() ||
                            AppRecommendedStatus.required_managed.equals(recommendedStatus) ||
                            AppRecommendedStatus.recommended_managed.equals(recommendedStatus)) &&
                    !device.getOs().isWinPhonePlatform())
            {
                url = DownloadLinkBuilder.createLinkManagedRequiredApp(customerFqdn, app.getManagedObjectId(),
                        device.getDeviceId(), securityToken);
            }
            else
            {
                // if available just use the url from the fileUrl property
                if (StringUtils.isNotEmpty(app.getFileUrl())) {
                    url = app.getFileUrl();
                }
                else {
                    // otherwise build a download link for the app
                    url = DownloadLinkBuilder.createLinkForDownloadApp(customerFqdn, app.getManagedObjectId(),
                            device.getDeviceId(), securityToken);
                }
            }

            applicationForResult.setDownloadLink(url);

            returner.add(applicationForResult);
        }

        LOGGER.debug("created recommended/required app list for "+device);
        return returner;
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void scheduleNextMdmAppSyncTrigger(Device device)
    {
        // Default offset: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        long offset = 24l * 60l * 60l * 1000l;

        ComplianceCriteriaSet criteriaSet;

        // Corporate devices use the group's corporate criteria set, and all other owner types use
        // the employee set.
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        } else {
            criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }

        ComplianceCriteria criterion = null;

        // macOS and Windows desktop get no criterion here and keep the one-day default.
        if (device.getOs().isAndroidPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.android);
        } else if (device.getOs().isAndroidIotPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.general_max_client_sync_gap, OsPlatform.androidiot);
        } else if (device.getOs().isIosPlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.ios_max_app_sync_gap, OsPlatform.ios);
        } else if (device.getOs().isWinPhonePlatform()) {
            criterion = criteriaSet.getComplianceCriteria(ComplianceCriteriaType.wp_max_app_sync_gap, OsPlatform.windowsphone);
        }

        // "-1" keeps the default offset; other values are read as milliseconds and the trigger is
        // set at 95% of the gap. For example 3,600,000 gives 3,420,000 ms, about 57 minutes.
        if (criterion != null && !"-1".equals(criterion.getValue())) {
            try {
                long maxDiff = (Long.parseLong(criterion.getValue()));

                // use 95% of the maximum sync gap
                offset = (long) (maxDiff * 0.95);
            } catch (NumberFormatException e) {
                // An unparsable value keeps the one-day offset and is only logged.
                LOGGER.error("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
            }
        }

        // Stored as epoch milliseconds in the Next MDM App Sync Trigger property.
        long nextMdmAppSyncTrigger = System.currentTimeMillis() + offset;
        LOGGER.debug("next scheduled app sync trigger for "+device+" is at "+new Date(nextMdmAppSyncTrigger));
        device.setProperty("Next MDM App Sync Trigger", String.valueOf(nextMdmAppSyncTrigger), DevicePropertyType.server);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledApps(final Device device, final List<InstalledAppJson> installedAppsFromStatusData) {
        // A null list from the request still reaches the synchronization step, as an empty list.
        List<InstalledApp> installedApps = new ArrayList<>();

        if (installedAppsFromStatusData != null) {
            LOGGER.debug("synchronizing received apps, quantity: "+installedAppsFromStatusData.size());
            for (InstalledAppJson receivedInstalledApp : installedAppsFromStatusData) {
                InstalledApp installedApp = new InstalledApp();

                installedApp.setIdentifier(receivedInstalledApp.getAppIdentifier());
                installedApp.setName(receivedInstalledApp.getAppName());
                installedApp.setVersion(receivedInstalledApp.getVersion());

                // getAppSize returns the size in bytes
                // the value in installedApps table is saved in "KB"
                Long appSize = 0l;
                // A null or zero size is stored as 0; other sizes are divided down to whole KB,
                // for example 1,500,000 bytes gives 1464 KB.
                if (receivedInstalledApp.getAppSize() != null && receivedInstalledApp.getAppSize() != 0l) {
                    appSize = receivedInstalledApp.getAppSize() / 1024l;
                }

                installedApp.setAppSize(appSize);
                installedApp.setStatus(receivedInstalledApp.getStatus());

                installedApps.add(installedApp);
            }
        }
        DeviceSyncTools.synchronizeInstalledApps(device, installedApps);
        LOGGER.debug("successfully synchronized installed apps for "+device);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledCertificates(Device device,
            List<AppDataJson.InstalledCertificateJson> installedCertsFromStatusData) {
        // Reported certificates are converted one by one, and a certificate that cannot be read or
        // processed is logged and left out, so the synced list can be shorter than the reported
        // one.
        List<InstalledCertificate> installedCertificates = new ArrayList<>();

        if (installedCertsFromStatusData != null) {
            LOGGER.debug("synchronizing received certificates, quantity: "+installedCertsFromStatusData.size());
            for (AppDataJson.InstalledCertificateJson receivedInstalledCertificate : installedCertsFromStatusData) {
                try {
                    X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(
                            receivedInstalledCertificate.getCertificateInformation());

                    InstalledCertificate installedCert = new InstalledCertificate();
                    // The fingerprint is the SHA-256 hex of the DER encoding, and the same
                    // encoding is stored Base64-encoded as the X.509 data.
                    installedCert.setFingerprint(DigestUtils.sha256Hex(cert.getEncoded()));
                    installedCert.setSubjectDN(cert.getSubjectX500Principal().toString());
                    installedCert.setIssuerDN(cert.getIssuerX500Principal().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());

                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    installedCert.setCommonName(CertTools.getSubjectCommonName(cert));

                    // Anything that is not an identity certificate is stored as a root
                    // certificate.
                    if (CertTools.isIdentityCertificate(cert)) {
                        installedCert.setCertificateType(CertificateType.identity);
                    } else {
                        installedCert.setCertificateType(CertificateType.root);
                    }
                    installedCertificates.add(installedCert);
                } catch (Exception e) {
                    String error = "could not sync delivered certificate for "+device;
                    LOGGER.error(error, e);
                    // continue with the remaining certificates
                }
            }
        }
        DeviceSyncTools.synchronizeInstalledCertificates(device, installedCertificates);
        LOGGER.debug("successfully synchronized installed certificates for "+device);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void syncInstalledProfiles(final Device device,
            List<AppDataJson.InstalledProfileJson> installedProfilesFromStatusData) throws ClientApiOperationException {
        // Each reported profile is parsed as XML into an SMCProfile, and its raw bytes are
        // encrypted with a key specific to the customer. A profile that fails to parse or to
        // encrypt is logged and left out.
        List<InstalledProfile> installedProfiles = new ArrayList<>();

        if (installedProfilesFromStatusData != null) {
            Serializer serializer = new Persister();
            Customer customer = device.getDeviceGroup().getCustomer();
            // Created once for all profiles and cleared in the finally block, even when processing
            // fails partway.
            byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            try {
                LOGGER.debug("synchronizing received profiles, quantity: " + installedProfilesFromStatusData.size());
                for (AppDataJson.InstalledProfileJson receivedInstalledProfile : installedProfilesFromStatusData) {
                    try {
                        try {
                            SMCProfile smcProfile = serializer
                                    .read(SMCProfile.class, new ByteArrayInputStream(receivedInstalledProfile.getProfile()));
                            String encryptedAndEncodedProfile = null;
                            try {
                                encryptedAndEncodedProfile = AES
                                        .encryptAndEncode(receivedInstalledProfile.getProfile(), encryptionKey);
                            } catch (EncryptionException e) {
                                String error =
                                        "could not encrypt android profile payload for android profile with uuid " + smcProfile
                                                .getUuid();
                                LOGGER.error(error, e);
                                throw new CascadedNotRollbackedException(error, e);
                            }

                            String description = "";
                            String version = "";
                            // A missing meta section or parameter leaves the description or
                            // version as an empty string.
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
                            // Every profile reported through this path is stored as managed, with
                            // the encrypted payload instead of the plain XML.
                            installedProfile.setIsManaged(true);
                            installedProfile.setPayload(encryptedAndEncodedProfile);
                            installedProfile.setVersion(version);
                            installedProfile.setContainerProfile(smcProfile.getIsContainerProfile());

                            installedProfile.setDevice(device);

                            installedProfiles.add(installedProfile);
                        } catch (Exception e1) {
                            String error = "delivered profile payload could not be parsed";
                            LOGGER.error(error);
                        }
                    } catch (Exception e) {
                        String error = "could not sync delivered profile " + receivedInstalledProfile + " for "+device;
                        LOGGER.error(error, e);
                        // continue with the remaining profiles
                    }
                }
            }
            finally {
                // Clearing the key bytes limits how long the derived customer key stays in memory.
                CommonUtilities.clearByteArrays(encryptionKey);
            }
        }

        // Runs also when no list was reported, with an empty list.
        DeviceSyncTools.synchronizeInstalledProfiles(device, installedProfiles);
        LOGGER.debug("successfully synchronized installed profiles for " + device);
    }

    @Override
    public void updateDeviceOs(Device device, String version, String osPrefix)
    {
        // Forwards the OS version and prefix to the device-information DAO, overriding the
        // inherited update.
        deviceInformationUpdateDAO.updateDeviceOs(device, version, osPrefix);
        LOGGER.debug("OS information updated for "+device);
    }

    /* ***************************************
     * handlePostServerInformationRequest
     * ***************************************/

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        /* initial validation and parsing */
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);

        LOGGER.debug("validated and parsed server information post request of "+device);
        // The body is parsed into the server-information type, but the parsed result is not used
        // for the response.
        parseData(data, device, SmcServerInformationDataJson.class);

        SmcServerInformationResponseJson serverInformationResponse = new SmcServerInformationResponseJson();

        // Only Android devices get the vendor key configuration from the server configuration;
        // other platforms get the response object without it.
        if (device.getOs().isAndroidPlatform()) {
            SamsungSafeConfigurationJson samsungSafeConfiguration = new SamsungSafeConfigurationJson();

            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            samsungSafeConfiguration.setKpeStandardKey(config.getCoreSamsungKpeStandardKey());
            samsungSafeConfiguration.setKpeBackwardsCompatibleKey(config.getCoreSamsungKpeBackwardsCompatibleKey());

            serverInformationResponse.setSamsungSafeConfiguration(samsungSafeConfiguration);
            LOGGER.debug("successfully created server information response including Samsung save configuration for "+device);
        }
        LOGGER.info("Server information request processed for "+device);
        return Response.ok(serverInformationResponse, MediaType.APPLICATION_JSON).build();
    }

    public List<CommandJson> createCommandList(Device device) throws ClientApiOperationException {
        // Calls the inherited command list builder with an empty prefix, like the other empty
        // prefixes in this class.
        List<CommandJson> commandList = super.createCommandList(device, "");
        LOGGER.debug("created command list for "+device);
        return commandList;
    }

    /**
     * on AFW devices enable the play services for the user of the device
     */
    protected void activateGooglePlayServicesIfNecessary(Device device)
    {
        LOGGER.debug("activateGooglePlayServicesIfNecessary()");
        // Skips the device when it is not AFW enrolled, has no user, or has an EMM-managed
        // account, and when afw_playservices_enabled is already true.
        if (!DeviceUtils.isAfwEnrolled(device))
        {
            return;
        }

        User user = device.getUser();
        if (user == null)
        {
            // Logged as fatal but not thrown, so the status request continues without Play
            // services.
            LOGGER.fatal("could not enable AFW play services for AFW enrolled device " + device + " because it is not assigned to an user");
            return;
        }
        if (UserUtils.isAfwEmmManagedAccount(user))
        {
            return;
        }
        if (!BooleanParser.isValueTrue(device.getPropertyValue("afw_playservices_enabled")))
        {
            activateGooglePlayServices(device, user);
        }
    }

    protected void activateGooglePlayServices(Device device, User user)
    {
        String afwDeviceId = device.getPropertyValue("afw_android_id");

        LOGGER.info("enable AFW play services for " + device + " with afw id " + afwDeviceId);

        String googleUserId = user.getPropertyValue("google_user_id");
        // Without a google_user_id nothing is sent and the flag stays unset, so the next status
        // request tries again.
        if (StringUtils.isBlank(googleUserId))
        {
            LOGGER.warn("could not enable AFW play services for " + device + " because " + user
                    + " does not have a google user id");
            return;
        }

        try
        {
            afwConnectionManager.setPlayServiceStatus(device.getDeviceGroup().getCustomer(),
                    googleUserId, afwDeviceId, true);
            // Set only after the call to the connection manager succeeded; a failed call leaves
            // the flag unset, so later requests retry.
            device.setProperty("afw_playservices_enabled", "1", DevicePropertyType.server);
            LOGGER.info("AFW play service successfully enabled for device " + device + " with afw device id "
                    + afwDeviceId + " and user id " + googleUserId);

        }
        catch (IOException e)
        {
            // An IOException is passed to the shared known-exception handler and does not abort
            // the status request.
            ExceptionConstants.handleKnownException(LOGGER, e,
                    "could not enable AFW play services for " + device);
        }
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    @Override
    public String getAssignedObjectKey(OsPlatform platform)
    {
        // Only Android IoT has an SMC assigned-object key, "android iot policy"; every other
        // platform gets null.
        return OsPlatform.androidiot.equals(platform) ? "android iot policy" : null;
    }

    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject)
    {
        // Only Android IoT policies count as relevant to SMC in the inherited policy handling.
        return ManagedObjectType.androidIotPolicy.equals(managedObject.getManagedObjectType());
    }

    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject)
    {
        // there is nothing to remove for Android IoT
        return false;
    }

    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply)
            throws CascadedNotRollbackedException {
        // add config profiles to the payload if the managed object is an Android IoT policy
        if (ManagedObjectType.androidIotPolicy.equals(toApply.getManagedObjectType()))
        {
            // For Android IoT policies the payload is replaced by the loaded config profile; null
            // is returned for every other type.
            return loadConfigProfile(toApply);
        }
        else
        {
            return null;
        }
    }

    @Override
    protected TransitionStateHandler getTransitionStateHandler()
    {
        // Hands the base class the same handler that the Windows enroll branches use.
        return transitionStateHandlerSub;
    }

    @Override
    protected CommandPreProcessor getCommandPreProcessor()
    {
        // The base class gets the SMC preprocessor, which also supplies the activate and trigger
        // commands in the final step.
        return smcCommandPreProcessor;
    }

    @Override
    protected Map<TransitionType, Method> getTransitionPreprocessors()
    {
        // Returns the map built once for the class, so the reflected methods are not looked up
        // again on each request.
        return TRANSITION_PREPROCESSORS;
    }
}
