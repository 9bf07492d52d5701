/*
 * Turns an iOS device's MDM check-in into the command plist or bare HTTP response it should get
 * next, based on the pending transition (job) stored for that device. At startup, init scans this
 * class for methods marked with TransitionPreProcessMethod and keys them by TransitionType in an
 * EnumMap. createResponseFromTransition later looks up the method for a transition and calls it by
 * reflection. handleIdleState is the entry point: it tries lost-mode recovery first, then the
 * single active transition, then an automatic SMC app install, and otherwise a legacy settings
 * migration or a device information request. Pre-processors build plists through IOSMDMTools and
 * record progress through updateTransitionState.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.commons.applevpp.OndemandLicenseAssigner;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wallpaper;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean creating the iOS MDM commands that are sent to a device.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IOSMDMPreProcessorBean {

    private static final Logger LOGGER = Logger.getLogger(IOSMDMPreProcessorBean.class);

    /**
     * Shared by the pre-processors to load app and profile revisions by id, to persist the
     * generated SMC app revision and transition, and to run the named queries for active
     * transitions and installed apps.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Supplies the customer-specific server URL, the core server SSL certificate hashes and the
     * per-customer AES key used to decrypt managed app settings and to sign profiles.
     */
    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private ProfileTools profileTools;

    /**
     * Assigns an Apple VPP license when an App Store app is installed and releases it again when
     * an app is uninstalled.
     */
    @Inject
    private OndemandLicenseAssigner ondemandLicenseAssigner;

    /**
     * Called in handleIdleState's finally block, after the response is built or has failed, so
     * each transition touched by a check-in is passed on once its state has changed.
     */
    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * Filled once by init and only read afterwards; maps each transition type to the private
     * method that builds its command, so a type without an entry is not treated as an iOS MDM
     * transition.
     */
    Map<TransitionType, Method> transitonPreProcessors;

    @PostConstruct
    void init() {
        // An EnumMap keeps one entry per TransitionType, so if two methods were annotated with the
        // same type, the one that getDeclaredMethods happens to return last would win; that order
        // is unspecified, so each type must appear on at most one method.
        transitonPreProcessors = new EnumMap<TransitionType, Method>(TransitionType.class);
        for (Method m : IOSMDMPreProcessorBean.class.getDeclaredMethods()) {
            // getDeclaredMethods includes private methods, which is how the private pre-processors
            // are found; the annotation is only visible here because it has RUNTIME retention.
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * Selects a new transition or command to be sent to the device when it is in IDLE state.
     * At first, the system looks for transitions in an active state for the requesting device.
     * If no one is found, a check is done, if a SMC app installation transition should be created,
     * if a device was auto-enrolled. If not one of these cases occur, a legacy settings migration or a
     * device information request is sent.
     * If there is an active transition or an automatically generated one, it is send to the device.
     *
     * @param device
     * @return
     * @throws ClientApiOperationNoRollbackException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Response handleIdleState(Device device) throws ClientApiOperationNoRollbackException {
        // Reset on every idle check-in before any branch runs, including the early lost-mode
        // return below.
        device.setProperty("Last Sync Trigger", "0", DevicePropertyType.server);

        // check if this device is marked to recover Lost Mode
        if (BooleanParser.isValueTrue(device.getPropertyValue("LostMode recover"))) {
            // Rebuilds the lost-mode command from values stored on the device rather than from a
            // transition, so it uses the fixed command id 0 and sends it before any active
            // transition is considered; it keeps being sent on each idle check-in while the
            // recover flag stays true.
            String commandPlist = IOSMDMTools.createEnableLostModeCommand(0L,
                    device.getPropertyValue("LostMode message"),
                    device.getPropertyValue("LostMode phonenumber"),
                    device.getPropertyValue("LostMode footnote"));
            LOGGER.info("created command to recover lost mode for " + device);
            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }

        // find active ios mdm transition for device
        Transition transition = findActiveTransition(device);

        // The finally block covers both the generated SMC transition and the found one; on the
        // paths that return without a transition it does nothing because transition is still null.
        try {
            // if no transition was found, start a synchronization, unless an
            // automatic smc app installation is needed
            if (null == transition) {
                // Set for devices that were enrolled automatically; a new install transition is
                // created and then handled like any active transition, by falling through to the
                // code after this block.
                if (BooleanParser.isValueTrue(device.getPropertyValue(
                        "iOS auto enrolled device needs smc app"))) {
                    // Called directly on this, so the call does not go through the container and
                    // the method's REQUIRED attribute is not applied; it runs inside the caller's
                    // mandatory transaction.
                    transition = generateInstallSmcAppTransition(device);
                } else {
                    LOGGER.debug(device + " has no active ios mdm transition");
                    // Holds whichever fallback plist is picked next: either the legacy settings
                    // migration or the plain device information request.
                    String commandPlist = "";
                    if (BooleanParser.isValueTrue(device.getPropertyValue(
                            "IosMdmMigrateSsw"))) {
                        commandPlist = IOSMDMTools.createRemoveSswManagedSettingsPlist();
                        LOGGER.info("created command to migrate legacy ssw settings for " + device);
                    } else {
                        // Uses -1 as the command id because no transition is tied to this request.
                        commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
                        LOGGER.info("created command to request device information for " + device);
                    }
                    return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                }
            }

            Response response = null;
            // A transition whose type has no registered pre-processor is not turned into a
            // command; the device gets a device information request instead, and the transition is
            // still passed to the state handler in finally.
            if (isIOSMDMTransition(transition)) {
                response = createResponseFromTransition(transition, device);
            } else {
                LOGGER.debug(transition + " from " + device + " is not an ios mdm transition");
                String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
                response = Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                LOGGER.info("created command to request device information for " + device);
            }
            return response;
        } finally {
            if (transition != null) {
                transitionStateHandler.handleTransitionState(transition);
            }
        }
    }

    /**
     * Generates a transition to install the SMC app on the device automatically after auto enrollment.
     *
     * @param device
     * @return created transition
     * @throws ClientApiOperationNoRollbackException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Transition generateInstallSmcAppTransition(Device device) throws ClientApiOperationNoRollbackException {
        // Falls back to a fixed example address when the device has no email, because the
        // enrollment URL requires an email value.
        String email = device.getEmail();
        if (StringUtils.isEmpty(email)) {
            email = "does-not-exist@placeholder.example";
        }
        String enrollmentToken = EnrollmentWizard.generateEnrollmentToken();

        Customer customer = device.getDeviceGroup().getCustomer();
        // The customer's own server FQDN property is mapped through the configuration to the URL
        // the device should contact.
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        String configUrl = "";
        try {
            // Builds a full-enrollment URL from the server, a new token, the email and the core
            // server certificate hashes; an encoding failure is wrapped so that the caller gets a
            // server error response.
            configUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, email,
                    config.getCoreServerSSLCertificateHashes(), SupportedEnrollmentType.FULL);
        } catch (UnsupportedEncodingException e) {
            throw new ClientApiOperationNoRollbackException("could not create auto enrollment check in url", e,
                    Response.serverError().build());
        }

        // mark the enrollment URL with the id of the auto enrolled device
        configUrl += "&configuratorAutoEnrollmentDevice=" + device.getDeviceId();
        // Adding the device id as an extra query parameter lets a later enrollment through this
        // URL be linked to the auto-enrolled device; the URL then becomes part of the generated
        // SMC app revision.
        LOGGER.info("created url to install smc app for auto enrolled " + device);

        Transition transition;
        try {
            // The app revision is persisted before the install transition that references it is
            // created and persisted.
            AppRevision appRevision = IOSMDMTools.createSmcAppRevision(device, configUrl, config);
            em.persist(appRevision);
            transition = TransitionUtils.createInstallAppTransition(device, appRevision, false, new Date(),
                    "system", TransitionCreator.system);
            em.persist(transition);
            // The new transition is moved to NOTIFIED immediately, so it goes through the same
            // handling as a transition found by findActiveTransition.
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0,
                    "system");
        } catch (Exception e) {
            String errorMsg = "could not create auto enrollment install smc app transition";
            LOGGER.error(errorMsg + " for device " + device, e);
            throw new ClientApiOperationNoRollbackException(errorMsg, e, Response.serverError().build());
        }
        LOGGER.info("created smc app install transition for auto enrolled " + device);
        return transition;
    }

    /**
     * Creates the command response for the given transition by calling the pre processor registered for its type
     *
     * @param transition
     * @param device
     * @return
     * @throws ClientApiOperationNoRollbackException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    /** True if the transition exists and this bean can turn it into an iOS MDM command. */
    public boolean isValidIosMdmTransition(Transition transition) {
        // Null-tolerant form of isIOSMDMTransition: returns false for a null transition instead of
        // dereferencing it.
        return transition != null && transitonPreProcessors.containsKey(transition.getTransitionType());
    }

    /**
     * Reflectively runs the pre-processor for the transition's type and returns its response
     * unchanged, apart from possibly moving the transition to EXPORTED; every failure during
     * lookup, invocation or the pre-processor itself (reflection wraps the latter in
     * InvocationTargetException) is logged and rethrown as a ClientApiOperationNoRollbackException
     * with a server error response.
     */
    public Response createResponseFromTransition(Transition transition, Device device)
            throws ClientApiOperationNoRollbackException {
        Response response = null;
        try {
            Method preProcessTransitionMethod = transitonPreProcessors.get(transition.getTransitionType());
            // The target methods are private, but invoke is called from inside the declaring
            // class, so the access check passes; because the call is made on this, container
            // interceptors and transaction attributes are not applied to the pre-processor.
            Object resultObj = preProcessTransitionMethod.invoke(this, transition, device);
            response = (Response) resultObj;
            // Only a response with a body counts as a sent command: for example, when the install
            // app pre-processor returns Response.ok() with no entity after a failure, the
            // transition keeps the failed state it was given. Transitions in status 11 are also
            // left unchanged even when a command is sent.
            if (response.getEntity() != null && 11 !=
                    transition.getStatus().intValue()) {
                transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                        0, "system");
            }
            LOGGER.info("created " + transition.getTransitionType() + "command for " + device);
            return response;
        } catch (Exception e) {
            String msg = "could not create response from " + transition + " for " + device;
            LOGGER.error(msg, e);
            throw new ClientApiOperationNoRollbackException(msg, e, Response.serverError().build());
        }
    }

    /**
     * Generates the Command Response to send an IOS Install command to the device, or a request for the
     * installed apps if the transition is in status 11 or 8
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.install_app)
    private Response preProcessInstallAppTransition(Transition transition, Device device) {
        // Transitions in status 11 or 8 get an installed-apps request instead of an install
        // command; any other status builds the install or managed-settings command.
        LOGGER.debug("preProcessInstallAppTransition()");
        if (11 != transition.getStatus().intValue() &&
                8 != transition.getStatus().intValue()) {
            String installCmd = createInstallAppCommand(transition, device);
            // A blank command means createInstallAppCommand has already marked the transition as
            // completely failed, so an empty OK response is returned, and
            // createResponseFromTransition then does not mark it EXPORTED.
            if (StringUtils.isBlank(installCmd)) {
                return Response.ok().build();
            } else {
                return Response.ok(installCmd, MediaType.APPLICATION_XML).build();
            }
        } else {
            // request the installed apps of the device
            String commandPlist = IOSMDMTools.createRequestInstalledAppsCommand(transition.getTransitionId());
            LOGGER.info("created command to request installed apps for " + device);
            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public String createInstallAppCommand(Transition transition, Device device) {
        AppRevision revisionObject = em.find(AppRevision.class,
                transition.getManagedObjectRevision().getManagedObjectRevisionId());
        IOSManagedAppConfiguration appConfig = null;

        // The managed app configuration is stored encrypted; when this property is empty,
        // appConfig stays null and the app is installed without managed settings.
        String configString = revisionObject.getPropertyValue("iOSManagedAppConfiguration");
        if (StringUtils.isNotEmpty(configString)) {
            byte[] decryptionKey = config.generateCustomerSpecificKey(revisionObject.getCustomer().getCustomerId());
            try {
                // Decrypts with a key derived from the revision's customer id, then personalizes
                // the UTF-8 text (placeholders filled from device, transition and LDAP data)
                // before parsing it, together with the optional VPN UUID, into the configuration
                // object.
                byte[] tmpContent = AES.decodeAndDecrypt(configString, decryptionKey);
                StringBuilder personalized = new StringBuilder(new String(tmpContent, StandardCharsets.UTF_8));
                profileTools.personalizeData(personalized, device, transition);
                String vpnUUID = revisionObject.getPropertyValue("iOSManagedAppVpnUUID");
                appConfig = ManagedObjectUtils.createManagedAppConfigFromProperties(
                        personalized.toString().getBytes(StandardCharsets.UTF_8), vpnUUID
                );
            } catch (PlaceholderFormatException e) {
                LOGGER.error("could not personalize managed app settings, a placeholder is in wrong format", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -42,
                        "system");
                return "";
            } catch (MissingPlaceholderValueException e) {
                LOGGER.error("could not personalize managed app settings, a placeholder value is missing", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -42,
                        "system");
                return "";
            } catch (LdapLookupException e) {
                LOGGER.error("could not look up user details for " + device, e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -34,
                        "system");
                return "";
            } catch (Exception e) {
                LOGGER.error("could not read managed app settings", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -27,
                        "system");
                return "";
            } finally {
                // Runs on success and on every failure return; it overwrites the derived key with
                // zeros once decryption is done.
                if (decryptionKey != null) {
                    Arrays.fill(decryptionKey, (byte) 0);
                }
            }
        }

        String commandPlist;
        String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");
        // In settings-only mode, only the managed configuration is pushed to an already installed
        // app; this requires the revision to have settings, otherwise the transition fails with
        // code -10 and the returned empty string leads to an empty response.
        if (BooleanParser.isValueTrue(settingsOnly)) {
            // only send managed settings
            if (appConfig == null) {
                commandPlist = "";
                LOGGER.error("could not create managed settings command, because " + revisionObject +
                        " does not have any managed settings");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -10,
                        "system");
            } else {
                commandPlist = IOSMDMTools.createSettingsCommandForAppSettings(transition.getTransitionId(),
                        revisionObject.getIdentifier(),
                        appConfig);
                LOGGER.info("created command for managed settings of " + revisionObject + " for " + device);
            }
        } else {
            // full app install
            commandPlist = createInstallAppCommand(transition, revisionObject, appConfig);
            LOGGER.info("created command to install app " + revisionObject + " for " + device);
        }
        return commandPlist;
    }

    /**
     * Builds the install plist in one of two ways. A revision with a file URL is treated as an App
     * Store app: the numeric store id is taken from the link, and a VPP license is assigned when
     * applicable. A revision without one is installed from this server's IPA manifest endpoint.
     */
    protected String createInstallAppCommand(Transition transition, AppRevision revisionObject,
                                             IOSManagedAppConfiguration appConfig) {
        String installCmd;
        if (StringUtils.isNotEmpty(revisionObject.getFileUrl())) {
            // find App Store ID in FileUrl
            Long appStoreId = IOSMDMTools.extractAppStoreIdFromLink(revisionObject.getFileUrl());
            // Called for its side effect of handling the VPP license for this device and
            // transition; its result tells the command whether the install uses a VPP license.
            boolean isVppLicense =
                    ondemandLicenseAssigner.handleAppleVppLicenseAssignment(transition.getDevice(), transition,
                            revisionObject);
            // Asks the device to take over management only when the app is missing or not yet
            // reported as Managed.
            boolean changeManagementState = shouldChangeManagementState(transition, revisionObject.getIdentifier());

            installCmd = IOSMDMTools.createInstallAppCommand(transition.getTransitionId(),
                    appStoreId, isVppLicense, changeManagementState, appConfig);
        } else {
            Customer customer = transition.getCustomer();
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
            String manifestUrl = "https://" + customerFqdn +
                    "/client-api/ios-mdm/ipa-manifest/" + transition.getTransitionId();
            installCmd = IOSMDMTools.createInstallAppCommand(transition.getTransitionId(), manifestUrl, false, true,
                    appConfig);
        }
        return installCmd;
    }

    /**
     * <p>Checks, if an app is already "Managed".</p>
     *
     * <p>If the app is not installed or its installed status is not "Managed" (ignoring case),
     * then true is returned, else false is returned.</p>
     *
     * @param transition    current install app transition.
     * @param appIdentifier
     * @return
     */
    private boolean shouldChangeManagementState(Transition transition, String appIdentifier) {
        // Returns true when the device has no installed-app record for the identifier; when
        // records exist, only the first row returned by the named query is checked.
        boolean result;

        TypedQuery<InstalledApp> tq = em.createNamedQuery("InstalledApp.select_by_device_and_identifier",
                InstalledApp.class);
        tq.setParameter("param1", transition.getDevice().getDeviceId());
        tq.setParameter("param2", appIdentifier);

        List<InstalledApp> resultList = tq.getResultList();

        if (resultList.isEmpty()) {
            result = true;
        } else {
            // Case-insensitive, so a stored status of MANAGED or managed also counts as already
            // managed and yields false.
            result = !"Managed".equalsIgnoreCase(resultList.get(0).getStatus());
        }

        return result;
    }

    /**
     * Generates a Command Response for a Transition to install an iOS profile
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.install_profile)
    private Response preProcessInstallProfileTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessInstallProfileTransition()");
        // The transition must reference an iOS profile revision; any other managed object type
        // fails it with code -13 and returns a server error.
        ManagedObjectRevision revisionObject = transition.getManagedObjectRevision();

        // validate revision object
        if (revisionObject.getManagedObjectType() != ManagedObjectType.iosProfile) {
            LOGGER.error("wrong managed object type for install ios profile transition, object type is " +
                    revisionObject.getManagedObjectType());
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    -13,
                    "system");
            return Response.serverError().build();
        }

        IosProfileRevision profileRevision = null;
        byte[] profileData = null;
        // A persistence failure while loading the revision, or an I/O failure while reading its
        // data, fails the transition with code -27; in the I/O case profileRevision is already set
        // and is included in the log message.
        try {
            profileRevision =
                    em.find(IosProfileRevision.class, revisionObject.getManagedObjectRevisionId());
            profileData = profileTools.getProfileData(profileRevision);
        } catch (PersistenceException e) {
            LOGGER.error("could not load ios profile revision with id " +
                    revisionObject.getManagedObjectRevisionId(), e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    -27,
                    "system");
            return Response.serverError().build();
        } catch (IOException e) {
            LOGGER.error("could not read profile data from " + profileRevision, e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    -27,
                    "system");
            return Response.serverError().build();
        }

        // Provisioning profiles are sent as they are: they are not personalized, checked for
        // extended settings or signed, only Base64-encoded into the install command.
        if (profileRevision.getIosProfileType() == IosProfileType.provisioning) {
            LOGGER.debug("sending provisioning profile to device");
            try {
                String commandPlist = IOSMDMTools.createInstallProvisioningProfileCommand(
                        transition.getTransitionId(), Base64.encodeBase64String(profileData));

                // Marks the transition as having delivered plain settings; this flag is also set
                // for the normal profile branches below.
                transition.setProperty("profileContainsPlainSettings",
                        BooleanParser.parseStringNumber(true));
                LOGGER.info("created command to install provisioning profile " +
                        profileRevision + " for " + device);
                return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
            } finally {
                // The Base64 string has already been built before finally runs, so wiping the raw
                // bytes does not affect the returned command.
                if (profileData != null) {
                    Arrays.fill(profileData, (byte) 0);
                }
                profileData = null;
            }
        } else {
            Customer customer = transition.getCustomer();
            // The per-customer key is derived before the try, so the finally below can wipe it on
            // every exit path, including the returns from inside the try.
            byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            try {
                // Makes sure the customer has its PKI before anything may need to be signed with
                // the customer CA; a CertificateException from this step fails the transition with
                // code -27.
                CustomerUtils.createPkiIfNecessary(customer, config);
                StringBuilder profile = new StringBuilder(new String(profileData, StandardCharsets.UTF_8));

                // replace placeholders for LDAP data and device properties
                profileTools.personalizeData(profile, device, transition);
                profileData = profile.toString().getBytes(StandardCharsets.UTF_8);

                MobileConfig mobileConfig = null;
                try {
                    // Parsing failures fail the transition with code -27 and return a server error
                    // at once; the finally block still wipes the key and data.
                    mobileConfig = MobileConfig.fromPlist(profileData);
                } catch (Exception e) {
                    LOGGER.error("could not parse ios profile to mobile config", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                            -27,
                            "system");
                    return Response.serverError().build();
                }
                boolean profileContainsExtendedSettings = false;
                ExtendedConfiguration extConfig = null;
                Wallpaper wallpaper = null;

                // Extended settings and wallpaper are taken out of the parsed profile, so that
                // whatever normal payloads remain can be sent as a standard profile and the
                // extended parts can be handled separately.
                if ((mobileConfig.getExtendedConfiguration() != null) || (mobileConfig.getWallpaper() != null)) {
                    profileContainsExtendedSettings = true;
                    extConfig = mobileConfig.getExtendedConfiguration();
                    wallpaper = mobileConfig.getWallpaper();

                    // remove from Profile to send only the "normal" data, too.
                    mobileConfig.setExtendedConfiguration(null);
                    mobileConfig.setWallpaper(null);
                }
                // With no extended parts, the personalized bytes are sent as they are, not
                // re-serialized from the MobileConfig.
                if (!profileContainsExtendedSettings) {
                    // sign profile
                    String clientIosMdmCert =
                            device.getPropertyValue("Client iOS MDM certificate");
                    // The profile is signed with the customer CA only when the device has a client
                    // iOS MDM certificate stored; otherwise it is sent unsigned.
                    if (StringUtils.isNotEmpty(clientIosMdmCert)) {
                        profileData = SignatureTools.signDataWithCustomerCa(profileData, customer, customerKey);
                        LOGGER.info("profile " + profileRevision + " signed with customer ca");
                    }
                    String commandPlist = IOSMDMTools.createInstallProfileCommand(transition.getTransitionId(),
                            Base64.encodeBase64String(profileData));

                    transition.setProperty("profileContainsPlainSettings",
                            BooleanParser.parseStringNumber(true));

                    LOGGER.info("created command to install profile (iOS settings) " +
                            profileRevision + " for " + device);
                    return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                } else { // contains extended settings
                    // check if profile is empty
                    if (profileContainsExtendedSettings && !mobileConfig.isEmpty()) {
                        // standard settings and extended settings
                        profileData = mobileConfig.toPlist().getBytes(StandardCharsets.UTF_8);

                        // sign profile
                        if (device.getPropertyValue("Client iOS MDM certificate") != null &&
                                !device.getPropertyValue("Client iOS MDM certificate").isEmpty()) {
                            profileData = SignatureTools.signDataWithCustomerCa(profileData, customer, customerKey);
                            LOGGER.info("profile " + profileRevision + " signed with customer ca");
                        }
                        String commandPlist = IOSMDMTools.createInstallProfileCommand(transition.getTransitionId(),
                                Base64.encodeBase64String(profileData));

                        transition.setProperty("profileContainsPlainSettings",
                                BooleanParser.parseStringNumber(true));
                        // Records that the profile also had extended settings, alongside the
                        // plain-settings flag.
                        transition.setProperty("profileContainsExtendedSettings",
                                BooleanParser.parseStringNumber(profileContainsExtendedSettings));

                        LOGGER.info("created command to install profile (iOS settings and extended settings) " +
                                profileRevision + " for " + device);
                        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                    } else if (!profileContainsExtendedSettings) {
                        return null;
                    } else {
                        // Only extended settings remain. A wallpaper on a device not reported as
                        // supervised gets a stored WallpaperResultNotSupervised result for the
                        // transition instead of being treated as applicable.
                        boolean isSupervised = BooleanParser.isValueTrue(
                                device.getPropertyValue("IsSupervised"));
                        // only extended settings
                        if (!isSupervised && (wallpaper != null)) {
                            IOSMDMTools.addCommandResult(transition,
                                    new IOSMDMCommandResult("InstallExtendedProfile", "WallpaperResultNotSupervised",
                                            new Date()));
                            // With no other extended configuration, there is nothing left to send,
                            // so a device information request carrying the transition id is
                            // returned to refresh the results.
                            if (extConfig == null) {
                                // send DeviceInformation to update results
                                return Response.ok(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(
                                        transition.getTransitionId())).build();
                            }
                        }
                        // Both the extended configuration and the wallpaper are passed; either may
                        // be null, but not both, since this branch is only reached when at least
                        // one was present.
                        String commandPlist = IOSMDMTools.createExtendedSettingsCommand(transition.getTransitionId(),
                                extConfig, wallpaper);
                        LOGGER.info("created command to install profile (extended settings) " +
                                profileRevision + " for " + device);
                        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
                    }
                }
            } catch (SignatureException e) {
                LOGGER.error("could not sign profile for " + device, e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -27,
                        "system");
            } catch (CertificateException e) {
                LOGGER.error("could not create customer pki for " + customer + " during mdm sync of " +
                        device + " and " + transition, e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -27,
                        "system");
            } catch (PlaceholderFormatException e) {
                LOGGER.error("could not personalize ios profile, a placeholder is in wrong format", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -42,
                        "system");
            } catch (MissingPlaceholderValueException e) {
                LOGGER.error("could not personalize ios profile, a placeholder value is missing", e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -42,
                        "system");
            } catch (LdapLookupException e) {
                LOGGER.error("could not look up user details for " + device, e);
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                        -42,
                        "system");
            } finally {
                // Wipes the derived customer key and the current profile bytes on every exit path,
                // including the successful returns.
                if (customerKey != null) {
                    Arrays.fill(customerKey, (byte) 0);
                }
                if (profileData != null) {
                    Arrays.fill(profileData, (byte) 0);
                }
                profileData = null;
            }
        }
        // Reached only after one of the catch blocks above: an empty response with no command.
        return Response.ok().build();
    }

    @TransitionPreProcessMethod(type = TransitionType.sync)
    private Response preProcessSyncTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessSyncTransition()");
        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        LOGGER.info("created command to request device information for " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to lock the Device
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.lock)
    private Response preProcessLockTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessLockTransition()");
        // The lock message and phone number come from transition properties and may be absent;
        // they are passed to the command builder as they are.
        String message = transition.getPropertyValue("lockScreenMessage");
        String phonenumber = transition.getPropertyValue("lockScreenPhonenumber");
        String commandPlist = IOSMDMTools.createLockDeviceCommand(transition.getTransitionId(),
                message, phonenumber);
        // Marked EXPORTED here as well as in createResponseFromTransition, because the response
        // below has a body.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to lock " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to clear the passcode of the Device
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.unlock)
    private Response preProcessClearPasscodeTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessClearPasscodeTransition()");
        // Clearing the passcode needs the unlock token the device reported earlier; without it,
        // the transition is failed with code 0 and an empty XML response is returned, which
        // createResponseFromTransition does not mark EXPORTED.
        String unlockToken = device.getPropertyValue(
                "iOS MDM unlock token");
        if (StringUtils.isEmpty(unlockToken)) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    0,
                    "system");
            return Response.ok().type(MediaType.APPLICATION_XML).build();
        }
        String commandPlist = IOSMDMTools.createClearPasscodeCommand(transition.getTransitionId(), unlockToken);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to clear passcode for " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to send a DeviceInformation Command
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.enroll)
    private Response preProcessEnrollTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessEnrollTransition()");
        // Enrollment is followed up with a device information request tied to this transition's
        // id.
        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to request device information for " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates an HTTP 401 response to decommission the device
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.decommission)
    private Response preProcessDecommissionTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessDecommissionTransition()");
        // Marked EXPORTED here because the 401 response has no entity, so
        // createResponseFromTransition would not update the state itself.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created HTTP401 response to decommission " + device);
        // The device receives HTTP 401 (unauthorized) instead of a command.
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    /**
     * Generates a Command Response to remove the profile identified in the given Transition
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.uninstall_profile)
    private Response preProcessUninstallProfile(Transition transition, Device device) {
        LOGGER.debug("preProcessUninstallProfile()");
        // Marked EXPORTED before the plist is built; the identifier of the profile to remove comes
        // from the transition's profileIdentifier property.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        String profileIdentifier = transition.getPropertyValue("profileIdentifier");
        String commandPlist;
        // A true uninstallProvisioningProfile flag selects the provisioning-profile removal
        // command; otherwise a normal profile removal is sent.
        if (BooleanParser.isValueTrue(transition.getPropertyValue("uninstallProvisioningProfile"))) {
            LOGGER.info("created command to uninstall provisioning profile with identifier " + profileIdentifier +
                    "for " + device);
            commandPlist = IOSMDMTools.createRemoveProvisioningProfileCommand(transition.getTransitionId(),
                    profileIdentifier);
        } else {
            LOGGER.info("created command to uninstall profile with identifier " + profileIdentifier +
                    "for " + device);
            commandPlist = IOSMDMTools.createRemoveProfileCommand(transition.getTransitionId(), profileIdentifier);
        }
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to remove the app identified in the given Transition
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.uninstall_app)
    private Response preProcessUninstallApp(Transition transition, Device device) {
        LOGGER.debug("preProcessUninstallApp()");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        String appIdentifier = transition.getPropertyValue("appIdentifier");
        String commandPlist = IOSMDMTools.createRemoveAppCommand(transition.getTransitionId(), appIdentifier);
        // The VPP license for the app is released as soon as the removal command is built, before
        // the device has confirmed the uninstall.
        ondemandLicenseAssigner.handleAppleVppLicenseUnassignment(device, transition, appIdentifier);
        LOGGER.info("created command to uninstall app with identifier " + appIdentifier + "for " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to WIPE the Device
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.wipe)
    private Response preProcessWipeTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessWipeTransition()");
        // The erase command only carries the transition id; no other parameters are taken from the
        // transition.
        String commandPlist = IOSMDMTools.createEraseDeviceCommand(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to wipe " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    @TransitionPreProcessMethod(type = TransitionType.airplay)
    private Response preProcessRequestAirPlayTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessRequestAirPlayTransition()");
        // The destination is stored as text in a transition property and parsed from its UTF-8
        // bytes; a ParseException fails the transition with code -27 and returns a server error.
        String airPlayDestination = transition.getPropertyValue("airPlayDestination");
        try {
            IOSAirPlayDestination destination =
                    IOSAirPlayDestination.readFromBytes(airPlayDestination.getBytes(StandardCharsets.UTF_8));
            String commandPlist = IOSMDMTools.createRequestAirPlayCommand(transition.getTransitionId(), destination);
            transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                    0,
                    "system");
            LOGGER.info("created command to request AirPlay for " + device);
            return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
        } catch (ParseException e) {
            LOGGER.fatal("could not read IOSAirPlayDestination", e);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                    -27,
                    "system");
            return Response.serverError().build();
        }
    }

    /**
     * Generates a Command Response to schedule an OS update
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.schedule_os_update)
    private Response preProcessScheduleOsUpdateTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessScheduleOsUpdateTransition()");
        // The update command carries only the transition id; no version or timing is read from the
        // transition.
        String commandPlist = IOSMDMTools.createScheduleOsUpdatePlist(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to schedule os update " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response for a EnableLostMode Transition
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.enable_lost_mode)
    private Response preProcessEnableLostModeTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessEnableLostModeTransition()");
        // Uses the same lock-screen property names as the lock transition, plus a footnote, with
        // the transition id as the command id.
        String message = transition.getPropertyValue("lockScreenMessage");
        String phonenumber = transition.getPropertyValue("lockScreenPhonenumber");
        String footnote = transition.getPropertyValue("lockScreenFootnote");
        String commandPlist = IOSMDMTools.createEnableLostModeCommand(transition.getTransitionId(),
                message, phonenumber, footnote);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to enable lost mode " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response for a DisableLostMode Transition
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.disable_lost_mode)
    private Response preProcessDisableLostModeTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessDisableLostModeTransition()");
        // Turning lost mode off needs only the transition id.
        String commandPlist = IOSMDMTools.createDisableLostModeCommand(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to disable lost mode " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to locate the Device
     *
     * @param transition
     * @param device
     * @return
     */
    @TransitionPreProcessMethod(type = TransitionType.locate)
    private Response preProcessLocateTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessLocateTransition()");
        // The location request carries only the transition id, so the device's answer can be
        // matched to this transition.
        String commandPlist = IOSMDMTools.createDeviceLocationCommand(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to locate " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Generates a Command Response to trigger a scream on the device
     */
    @TransitionPreProcessMethod(type = TransitionType.scream)
    private Response preProcessScreamTransition(Transition transition, Device device) {
        LOGGER.debug("preProcessScreamTransition()");
        // Builds the command that plays the lost-mode sound on the device.
        String commandPlist = IOSMDMTools.createPlayLostModeSoundCommand(transition.getTransitionId());
        transition.updateTransitionState(TransitionState.STATE_EXPORTED,
                0,
                "system");
        LOGGER.info("created command to scream " + device);
        return Response.ok(commandPlist, MediaType.APPLICATION_XML).build();
    }

    /**
     * Requires a non-null transition; handleIdleState only calls it after making sure one exists.
     * Use isValidIosMdmTransition when the transition may be null.
     */
    public boolean isIOSMDMTransition(Transition transition) {
        return transitonPreProcessors.containsKey(transition.getTransitionType());
    }

    /**
     * Finds the transition of a Device in one of the active transition states.
     * Returns null unless exactly one such transition is found.
     *
     * @param device
     * @return
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device) {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        if (result != null && result.size() == 1) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Runtime retention is needed for init to read the annotation by reflection; the type value is
     * the map key that decides which transitions get this method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface TransitionPreProcessMethod {
        TransitionType type();
    }
}
