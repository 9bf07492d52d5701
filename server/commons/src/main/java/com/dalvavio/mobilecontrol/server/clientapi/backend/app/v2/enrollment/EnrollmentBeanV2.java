/*
 * Serves the v2 client enrollment API: check-in of an auto-enrolled device found by id, check-in
 * of an enrollment found by token and email, and enrollment of a secondary app on a device that is
 * already enrolled. Both check-ins resolve a device, and for the token path an active Transition,
 * then hand over to generateCheckinResponse. That method builds a JSON answer with server data,
 * SCEP parameters with a fresh challenge stored on the device, platform payloads and the app's
 * client API URL. Secondary enrollment first verifies an RSA signature of the raw body against the
 * device's stored client certificate, then parses the body and checks the policy assignment and
 * license. Failures travel as ClientApiOperationException carrying the HTTP Response to send.
 * Entry points open their own transaction (REQUIRES_NEW), while helpers marked MANDATORY need one
 * already running.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.AppInfoJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinPutRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinResponseJson;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless EJB whose default transaction attribute is NOT_SUPPORTED, so methods without their own
 * attribute run outside any transaction; every business call passes through
 * DebugMethodCallInterceptor.
 */
@Stateless(name = "EnrollmentBeanV2")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentBeanV2 {

    /**
     * MessageFormat template whose {0} is filled with the request's app identifier; it is used for
     * every license failure, each answered with 403 Forbidden.
     */
    private static final String COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0 = "could not enroll secondary app, customer is missing proper license for app identifier \"{0}\"";
    /**
     * Message for the one case where a container enrollment transition meets a client that does
     * not list the container enrollment type; it is sent with 400 Bad Request.
     */
    private static final String COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_DALVAVIO_CONTAINER_ENROLLMENT = "could not enroll Dalvavio Container, client does not support this mode";
    /**
     * Log all the events.
     */
    private static final Logger LOGGER = Logger.getLogger(EnrollmentBeanV2.class);

    /**
     * Total length of a generated SSE ActiveSync id: prefix plus random part plus device id always
     * add up to this value.
     */
    private static final int MAX_LENGTH_ACTIVE_SYNC_ID = 32;
    /**
     * Prefix of every generated SSE ActiveSync id; its 4 characters are subtracted from the random
     * part's length.
     */
    private static final String SOPH_ACTIVE_SYNC_ID_PREFIX = "soph";

    /**
     * Used to find devices by primary key and to run the named enrollment transition query.
     */
    @PersistenceContext
    EntityManager em;

    @Inject
    ServerInformation serverInformation;

    @Inject
    EnrollmentHandlingService enrollmentHandlingService;

    /**
     * Supplies the customer-specific server URL, the GCM sender id and the vendor license key put
     * into Android payloads.
     */
    @Inject
    MdmSystemConfiguration config;

    /**
     * Fired only when a stored client certificate cannot be decoded, so the failure is reported
     * beyond the log.
     */
    @Inject
    Event<ErrorEvent> errorEvent;

    /**
     * Its central-backend flag selects CLOUD or ONPREM as the server type and is passed to every
     * license check.
     */
    @Inject
    SystemProperties systemProperties;

    /**
     * Creates the authentication token for EMM-managed AFW user enrollments.
     */
    @Inject
    AndroidForWorkConnectionManager afwConnectionManager;

    /**
     * Processes a transition after it has been marked completely failed during check-in.
     */
    @Inject
    TransitionStateHandler transitionStateHandler;

    /**
     * Returns the enrollment API versions supported by the server.
     */
    public Response getSupportedApis(String enrollmentToken) {
        // The body is a fixed JSON string listing enrollment versions v1 and v2; nothing from the
        // request or the database changes it.
        return Response
                .ok("{\"supported_api\":{"
                        + "\"enrollment\":[\"v1\",\"v2\"]"
                        + "}}", MediaType.APPLICATION_JSON_TYPE)
                .build();
    }


    /**
     * Processes the check in request of an auto enrollment for the device with the given id.
     *
     * @throws ClientApiOperationException if the device is unknown or already enrolled
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processAutoEnrollCheckIn(final CheckinRequestJson request, final Long deviceId) throws
            ClientApiOperationException, ClientApiOperationNoRollbackException  {
        // em.find returns null for an unknown id; the null is turned into EntityNotFoundException
        // so that both outcomes reach the same catch and end as 404 Not Found.
        Device device;

        try {
            device = em.find(Device.class, deviceId);
            if (device == null) {
                throw new EntityNotFoundException("could not find a device with id " + deviceId);
            }
        } catch (EntityNotFoundException e) {
            // Logged at info level because an unknown device id is an expected client error here.
            LOGGER.info("could not find a device with id " + deviceId);
            throw new ClientApiOperationException("could not find a device with id " + deviceId, e,
                    Response.status(Response.Status.NOT_FOUND).build());
        }

        // reject devices which already have a client certificate
        final String scepPublicCert = device.getPropertyValue("Client SMC App certificate");
        // A non-blank client certificate property means the device has already finished a
        // check-in, so the request is refused with 401; generateCheckinResponse repeats this check
        // because the flag passed below is true.
        if (StringUtils.isNotBlank(scepPublicCert)) {
            LOGGER.info(device + " is already enrolled with client rest interface");
            throw new ClientApiOperationException(device + " is already enrolled with client rest interface",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // No enrollment or reconfigure transition exists on this path, so both are null: the AFW
        // token becomes null, and the true flag keeps the iOS agent block out.
        return generateCheckinResponse(request, null, device, null, true);
    }


    /**
     * Processes the check in request of an enrollment identified by token and email.
     *
     * @throws ClientApiOperationException if no active enrollment transition could be found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckInEnrollment(final CheckinRequestJson request) throws
            ClientApiOperationException, ClientApiOperationNoRollbackException {
        // Matches the transition by both token and email; JPA's getSingleResult raises
        // NoResultException when nothing matches and NonUniqueResultException when more than one
        // row matches, and only the first is caught here.
        final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectEnrollment", Transition.class);
        tq.setParameter("paramToken", request.getToken());
        tq.setParameter("paramEmail", request.getEmail());

        Transition transition = null;
        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.info("could not find enrollment or reconfigure app transition with token \"" + request.getToken()
                    + "\" and email \"" + request.getEmail() + "\"");
            throw new ClientApiOperationException("could not find an enrollment transition",
                    Response.status(Response.Status.NOT_FOUND).build());
        }

        // Guards a null result with the same 404 answer as the empty result above.
        if (transition == null) {
            LOGGER.info("could not find enrollment or reconfigure app transition with token \"" + request.getToken()
                    + "\" and email \"" + request.getEmail() + "\"");
            throw new ClientApiOperationException("could not find an enrollment transition",
                    Response.status(Response.Status.NOT_FOUND).build());
        }

        // A transition that was found but is in none of the active states, for example one already
        // finished, is answered with 410 Gone rather than 404.
        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            LOGGER.info("could not handle enrollment check in request because " + transition + " is not active");
            throw new ClientApiOperationException("transition is not active", Response.status(Response.Status.GONE).build());
        }

        // The device comes from the transition, so the token and email select the device being
        // enrolled.
        final Device device = transition.getDevice();

        // look up an active app re-configuration of the device
        final Transition reconfigureTransition = findActiveTransition(device, TransitionType.reconfigure_smc_app);

        // Passing false enables the iOS agent branch, which needs the non-null transition found
        // above for its transition id.
        return generateCheckinResponse(request, transition, device, reconfigureTransition, false);
    }


    /**
     * The check-in sent with PUT: the same as the POST's, with the enrollment token of the path.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response putEnrollmentTask(final CheckinPutRequestJson request, final String enrollmentToken) throws
            ClientApiOperationException, ClientApiOperationNoRollbackException {
        // The path token replaces any token in the body, while the email still comes from the
        // body. The call below is a plain self-call, so it runs inside this method's transaction
        // rather than through the EJB proxy.
        request.setToken(enrollmentToken);
        return processCheckInEnrollment(request);
    }

    /**
     * Builds the check in response for an auto or manual enrollment.
     *
     * @throws ClientApiOperationException if the device is already enrolled, the app identifier is unsupported
     *                                     or the customer has no license for the app
     * @throws ClientApiOperationNoRollbackException if the client does not support a Dalvavio Container enrollment
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    Response generateCheckinResponse(final CheckinRequestJson request,
                                     final Transition transition,
                                     final Device device,
                                     final Transition reconfigureTransition,
                                     boolean isAutoEnrollmentOrMigration) throws
            ClientApiOperationException, ClientApiOperationNoRollbackException {

        // Only the auto path is checked again here; a token check-in may run on a device that
        // already has a client certificate.
        if (isAutoEnrollmentOrMigration) {
            final String scepPublicCert = device.getPropertyValue("Client SMC App certificate");
            if (StringUtils.isNotBlank(scepPublicCert)) {
                LOGGER.info(device + " is already enrolled with client rest interface");
                throw new ClientApiOperationException(device + " is already enrolled with client rest interface",
                        Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }

        // A container enrollment is refused when the client does not advertise container support.
        // The transition is first marked completely failed with code -118 and the device name,
        // then handed to the state handler, and the NoRollback exception carries 400 Bad Request.
        if (TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)
                && !EnrollmentUtils.isDalvavioContainerEnrollmentSupported(request.getSupportedEnrollmentTypes())) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -118,
                    device.getName());

            transitionStateHandler.handleTransitionState(transition);

            throw new ClientApiOperationNoRollbackException(
                    COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_DALVAVIO_CONTAINER_ENROLLMENT,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // The customer is reached through the device's group; its "core.ServerFqdn" property
        // becomes the base URL for the SCEP, client API and mobileconfig URLs built below.
        final Customer customer = device.getDeviceGroup().getCustomer();
        final CheckinResponseJson responseJson = new CheckinResponseJson();
        final boolean smcInCentral = systemProperties.isCentralBackend();
        // The central-backend flag decides whether the client is told CLOUD or ONPREM.
        responseJson.setServerType(smcInCentral ? ServerType.CLOUD : ServerType.ONPREM);

        final String customerFqdn = this.config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        // Transfer Server Data
        responseJson.setDeviceId(String.valueOf(device.getDeviceId()));
        responseJson.setPlatform(device.getOs().getPlatform().name());
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        responseJson.setServerVersion("SMC " + this.serverInformation.getServerVersion());

        // Each check-in creates a new random UUID challenge and writes it under the same device
        // property; the client must present this value in its SCEP request.
        final String challenge = UUID.randomUUID().toString();
        device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);
        final CheckinResponseJson.SCEP scep = new CheckinResponseJson.SCEP();
        responseJson.setScep(scep);
        scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        // The client is told to create a 2048-bit RSA key with key usage value 5 for its SCEP
        // request.
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setKeyType("RSA");
        scep.setChallenge(challenge);

        final CheckinResponseJson.SCEPSubject subject = new CheckinResponseJson.SCEPSubject();
        scep.setSubject(subject);
        // Example: app identifier "smc" and device id 42 give the common name
        // "com.dalvavio.smc.client.42". The identifier is used here before it is checked against the
        // supported values below.
        subject.setCommonName("com.dalvavio." + request.getAppIdentifier() + ".client" + "." + device.getDeviceId());
        // The subject organization is a fixed string, the same for every device.
        subject.setOrganization("Dalvavio Ltd.");

        final AppInfoJson appInfo = new AppInfoJson();
        // Both helpers fill the same appInfo object, which is later attached only under the slot
        // of the requested app.
        addIosMdmAgentIfNeeded(transition, device,
                reconfigureTransition, isAutoEnrollmentOrMigration, customerFqdn, appInfo);
        addAndroidPayloadsIfNeeded(device, appInfo);

        // The base client API URL always gets a trailing "/"; smsec then appends its name, so with
        // device id 42 smsec ends in "42/smsec" and smc in "42/".
        final StringBuilder clientApiUrl = new StringBuilder(EnrollmentUtils.generateClientApiUrl(customerFqdn, device
                .getDeviceId()));
        clientApiUrl.append("/");

        try {
            // The token stays null unless the transition is an EMM-managed AFW user enrollment; an
            // IOException while creating it ends the request with 500.
            appInfo.setAfwAuthenticationToken(generateAfwAuthenticationTokenIfNecessary(transition));
        } catch (IOException e) {
            throw new ClientApiOperationException("could not generate AFW EMM managed user authentication token",
                    e,
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        // The transferred enrollment type is the container type for container enrollment
        // transitions and FULL for all others, including the transition-less auto path.
        appInfo.setEnrollmentType(TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)
                ? SupportedEnrollmentType.DALVAVIO_CONTAINER.transferName()
                : SupportedEnrollmentType.FULL.transferName());

        // The smsec branch checks the smsec license (403 if missing), points the URL at the smsec
        // endpoint, places appInfo in the smsec slot and clears the device's active "smsec config
        // profile" assignments.
        if ("smsec".equals(request.getAppIdentifier())) {
            if (!CustomerUtils.isSmSecAvailable(customer, systemProperties.isCentralBackend())) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }

            clientApiUrl.append("smsec");
            responseJson.setSmsecApp(appInfo);

            unassignAppConfigPolicies(device, "smsec config profile");
        } else if ("smc".equals(request.getAppIdentifier())) {
            // smc needs its own license; the URL keeps only the trailing slash and appInfo goes
            // into the smc slot.
            if (!CustomerUtils.isSmcAvailable(customer, systemProperties.isCentralBackend())) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
            responseJson.setSmcApp(appInfo);

        } else {
            // Any other identifier, including sse, ssw and 3rd, is refused with 400 here; those
            // apps are enrolled through enrollSecondaryApp.
            throw new ClientApiOperationException(
                    "could not enroll app via v2 interface, unsupported app identifier " + request.getAppIdentifier(),
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // Set only after the app branch, because smsec appends to the URL above.
        responseJson.setUrl(clientApiUrl.toString());

        // A Dalvavio Container enrollment records "dalvavio_container" as the primary app, whatever
        // app identifier the request carried.
        if (TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)) {
            // The primary app property is written only after the identifier has passed the checks
            // above, so a refused request leaves it untouched.
            device.setProperty("primaryAppIdentifier", "dalvavio_container", DevicePropertyType.server);
        } else {
            device.setProperty("primaryAppIdentifier", request.getAppIdentifier(), DevicePropertyType.server);
        }

        // The CheckinResponseJson object is serialized as JSON with status 200.
        final Response response = Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
        LOGGER.info("successfully processed the v2 app enroll check in request of app "
                + request.getAppIdentifier() + " for device " + device);
        return response;
    }

    /**
     * Returns a token only for a non-null transition that is an EMM-managed AFW user enrollment,
     * using the user id of the transition's device and the transition's customer id; otherwise
     * null, which leaves the appInfo field empty.
     */
    protected String generateAfwAuthenticationTokenIfNecessary(Transition transition) throws IOException {
        if (transition != null && TransitionUtils.checkEmmManagedAfwUserEnrollmentTransition(transition)) {
            LOGGER.info("is AFW EMM managed user enrollment, need to generate AFW authentication token");

            return afwConnectionManager.generateEmmManagedUserAccountAuthenticationToken(transition.getDevice().getUser().getUserId(), transition.getCustomer().getCustomerId());
        } else {
            return null;
        }
    }

    /**
     * Adds the iOS MDM agent configuration for a manual iOS enrollment without app re-configuration.
     */
    void addIosMdmAgentIfNeeded(final Transition transition, final Device device,
                                final Transition reconfigureTransition,
                                boolean isAutoEnrollmentOrMigration,
                                final String customerFqdn,
                                final AppInfoJson appInfo) {
        // don't add and configure iOS app if this is a Dalvavio Container enrollment
        if (!isAutoEnrollmentOrMigration && device.getOs().isIosPlatform() && reconfigureTransition == null && !TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)) {
            // All four conditions must hold: a manual check-in, an iOS device, no active app
            // reconfiguration and no container enrollment. Within this class the false flag comes
            // only from processCheckInEnrollment, whose transition is non-null, so getTransitionId
            // below is reached with a transition.
            final AppInfoJson.IOSMDMAgent agentConfig = new AppInfoJson.IOSMDMAgent();
            final String mobileConfigUrl = EnrollmentUtils.generateMobileConfigUrl(customerFqdn,
                    transition.getTransitionId());
            agentConfig.setUrl(mobileConfigUrl);
            appInfo.setIosMdmAgent(agentConfig);
        }
    }

    /**
     * Android devices get the GCM sender id and the vendor license key, Android IoT devices only
     * the GCM sender id, and any other platform gets neither, leaving those appInfo fields unset.
     */
    void addAndroidPayloadsIfNeeded(Device device, AppInfoJson appInfo) {
        if (device.getOs().isAndroidPlatform()) {
            appInfo.setGcmConfiguration(generateGcmConfiguration());
            SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
            samsungSafeConfiguration.setLicenseKey(this.config.getCoreSamsungSafeVendorKey());
            appInfo.setSamsungSafeConfiguration(samsungSafeConfiguration);
        } else if (device.getOs().isAndroidIotPlatform()) {
            appInfo.setGcmConfiguration(generateGcmConfiguration());
        }
    }

    /**
     * Creates the GCM configuration with the configured sender id.
     */
    AppInfoJson.GCMConfiguration generateGcmConfiguration() {
        // A new object is built on every call, holding only the configured sender id.
        final AppInfoJson.GCMConfiguration gcmConfiguration = new AppInfoJson.GCMConfiguration();
        gcmConfiguration.setSenderId(this.config.getCoreGCMProjectId());
        return gcmConfiguration;
    }

    /**
     * checks if the given app has a valid assigned policy
     * <p>
     * 'smc' always passes the check, 'smsec', 'sse' and 'ssw' need an app related policy assignment,
     * '3rd' and unknown app identifiers never pass
     *
     * @param device
     * @throws ClientApiOperationException if no appropriated policy assignment could be found, the processing
     *                                     of the request will be aborted
     */
    public void checkIfDeviceHasAppRelatedPolicyAssignment(Device device, String appIdentifier)
            throws ClientApiOperationException {

        // smc sets the flag without looking at assignments, and 3rd keeps it false, so 3rd always
        // ends in the 406 thrown below.
        boolean foundAtLeastOneValidAssignment = false;

        if ("3rd".equals(appIdentifier)) {
            foundAtLeastOneValidAssignment = false;
        } else if ("smc".equals(appIdentifier)) {
            foundAtLeastOneValidAssignment = true;
        } else {
            // Each assignment whose assigned object is non-null is tested with the payload check
            // that belongs to the identifier; assignments with a null object are skipped. For an
            // unknown identifier no check matches, so the flag stays false.
            for (AssignedObject assignedObject : device.getAssignedObjects()) {
                if ("smsec".equals(appIdentifier)) {
                    if (assignedObject.getAssigned() != null && ManagedObjectUtils
                            .containsSmsecSpecificPayload(assignedObject.getAssigned())) {
                        foundAtLeastOneValidAssignment = true;
                    }
                } else if ("sse".equals(appIdentifier)) {
                    if (assignedObject.getAssigned() != null && ManagedObjectUtils
                            .containsDalvavioContainerConfigRelevantToSse(assignedObject.getAssigned())) {
                        foundAtLeastOneValidAssignment = true;
                    }
                }
                else if ("ssw".equals(appIdentifier)) {
                    if (assignedObject.getAssigned() != null && ManagedObjectUtils
                            .containsDalvavioContainerConfigRelevantToSsw(assignedObject.getAssigned())) {
                        foundAtLeastOneValidAssignment = true;
                    }
                }
                // Stops at the first matching assignment, since one is enough.
                if (foundAtLeastOneValidAssignment) {
                    break;
                }
            }
        }

        // 406 Not Acceptable signals that the device has no policy for the app, unlike the 403
        // used for missing licenses.
        if (!foundAtLeastOneValidAssignment) {
            throw new ClientApiOperationException(
                    "could not enroll secondary app, could not find any app related policy assignment for device with id "
                            + device.getDeviceId(),
                    Response.status(Response.Status.NOT_ACCEPTABLE).build());
        }
    }

    /**
     * Clears the active assigned object stored under the given key in all assignments of the device.
     *
     * @param device
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void unassignAppConfigPolicies(Device device, String assignedObjectKey) {
        // Only assignments that already hold the key are touched, and the key stays in the map
        // with a null value rather than being removed. A device without such assignments is left
        // unchanged.
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            if (assignedObject.getActiveAssignedObjects().containsKey(assignedObjectKey)) {
                assignedObject.getActiveAssignedObjects().put(assignedObjectKey, null);
            }
        }
    }

    /**
     * Generates a DALVAVIO container ActiveSync id, if the device has none yet.
     *
     * @param device for which the id is generated
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void generateSSEActiveSyncIDIfNeeded(final Device device) {
        // The SSE ActiveSync id is stored as a server device property under this key.
        final String activeSyncIDKey = "ActiveSync ID SSE";

        final String availableActiveSyncId = device.getPropertyValue(activeSyncIDKey);

        // An existing non-empty id is kept, so repeated sse enrollments reuse the same id.
        if (StringUtils.isEmpty(availableActiveSyncId)) {
            final String deviceId = String.valueOf(device.getDeviceId());
            // The random part fills the space left by the prefix and the device id. Example:
            // device id 42 gives 32 - 4 - 2 = 26 random characters, so "soph" + 26 random
            // characters + "42" is 32 characters long.
            final String activeSyncId = SOPH_ACTIVE_SYNC_ID_PREFIX
                    + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.generateRandomStringOfLowerCaseLettersAndDigits(
                    (MAX_LENGTH_ACTIVE_SYNC_ID - SOPH_ACTIVE_SYNC_ID_PREFIX.length() - deviceId
                            .length())) + deviceId;

            // Written as a server property of the device in the caller's transaction.
            device.setProperty(activeSyncIDKey, activeSyncId, DevicePropertyType.server);
        }
    }

    /**
     * Deserializes the raw body into the requested type with a fresh Jackson ObjectMapper on each
     * call. Any failure, including malformed JSON or a property the target type lacks, which
     * Jackson rejects by default, becomes a ClientApiOperationException.
     */
    public <T> T parseData(byte[] data, Device device, Class<T> t) throws ClientApiOperationException {

        T requestJson = null;
        try {
            ObjectMapper om = new ObjectMapper();
            requestJson = om.readValue(data, t);
        } catch (Exception e) {
            LOGGER.error("could not parse received JSON from " + device, e);
            // As on every signature-path error, the response status is 200 and the error is
            // carried in the ClientApiError JSON body instead of in the HTTP status.
            final Response response = Response.ok(ClientApiError.buildBadBodyParameter(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException("could not parse received JSON from " + device, response);
        }
        return requestJson;
    }

    public Certificate loadClientCertificate(Device device) throws ClientApiOperationException {
        // The property holds the certificate bytes in Base64, as stored by an earlier check-in; a
        // missing or empty value means the device cannot be authenticated.
        final String certB64 = device.getPropertyValue("Client SMC App certificate");
        if (StringUtils.isEmpty(certB64)) {
            LOGGER.warn("could not authenticate " + device + ", because device has no client certificate");
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException("device has no client certificate", response);
        }

        try {
            // The stored Base64 text is decoded and parsed by CertTools; any exception from either
            // step is caught below.
            final byte[] certArr = Base64.decodeBase64(certB64);
            return CertTools.getCertFromByteArray(certArr);
        } catch (Exception e) {
            // The random error id appears both in the log line and in the ErrorEvent, so the two
            // records can be matched.
            final String errid = UUID.randomUUID().toString();
            final String error = "could not load client certificate for " + device;
            LOGGER.error("[id=" + errid + "] " + error, e);
            // Fired with HIGH severity and the customer name reached through the device's group.
            errorEvent.fire(
                    new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(), null, device,
                            ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException(error, response);
        }


    }

    /**
     * Checks if the SHA-256 hash of the data equals the hash decrypted from the received b64 encoded signature.
     *
     * @param device    the device whose client certificate is used
     * @param data      the data the signature was built for
     * @param signature b64 encoded signature which matches to the hash value of the data
     * @throws ClientApiOperationException if the verification process fails, mostly the signature is wrong
     */
    protected void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
        LOGGER.debug("validateSignature()");
        // Null data is refused before the certificate is loaded, so no hash is computed over null.
        if (data == null) {
            final String error = "given data is null, signature cannot be validated";
            LOGGER.error(error);
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        // loadClientCertificate already throws for missing or undecodable certificates; the null
        // check below covers a null returned by CertTools.
        final Certificate clientCert = loadClientCertificate(device);

        if (clientCert == null) {
            final String error = "could not load client certificate of " + device;
            LOGGER.warn(error);
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        // The expected value is the lowercase hex SHA-256 of the exact bytes received, so the body
        // must not be changed before it is verified.
        final String expectedHash = DigestUtils.sha256Hex(data);
        String receivedHash = null;

        try {
            // Needs the "BC" security provider to be registered; without it,
            // NoSuchProviderException leads to an internal-server-error body instead of an
            // unauthorized one.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            // Decrypting with the certificate's public key undoes the RSA operation the client
            // performed with its private key, recovering the bytes it encrypted.
            cipher.init(Cipher.DECRYPT_MODE, clientCert);
            final byte[] decrypted = cipher.doFinal(Base64.decodeBase64(signature));
            // The decrypted bytes are turned into a hex string, so the client must have encrypted
            // the raw 32-byte digest for the comparison below to match.
            receivedHash = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.byteToHexStr(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            final String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
            LOGGER.error(error, e);
            final Response response = Response.ok(ClientApiError.buildInternalServerError(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException(error, response);
        } catch (Exception e) {
            final String error = "could not decrypt received mdm signature from " + device;
            LOGGER.error(error, e);
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        LOGGER.debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");
        // String.equals is case-sensitive, so byteToHexStr must produce the same lowercase hex as
        // sha256Hex; an empty result always fails.
        if (StringUtils.isEmpty(receivedHash) || !receivedHash.equals(expectedHash)) {
            LOGGER.warn("could not authenticate " + device + ", expected hash is \"" + expectedHash
                    + "\", received hash is \"" + receivedHash);
            final Response response = Response.ok(ClientApiError.buildUnauthorized(),
                    MediaType.APPLICATION_JSON)
                    .build();
            throw new ClientApiOperationException("signature is wrong", response);
        }
    }

    /**
     * Delegates to EnrollmentHandlingService; it returns the active transition of the given type
     * or null, and the MANDATORY attribute requires a caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device, TransitionType transitionType) {
        return enrollmentHandlingService.findActiveTransition(device, transitionType);
    }

    /**
     * Enrolls a secondary app (smc, smsec, sse, ssw or 3rd) of an already enrolled device.
     *
     * @param deviceId
     * @param signature
     * @param data
     * @return
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response enrollSecondaryApp(final Long deviceId,
                                       final String signature,
                                       final byte[] data) throws ClientApiOperationException {

        // The three input checks run before any database access, and each answers 400 Bad Request.
        if (deviceId == null) {
            throw new ClientApiOperationException("could not enroll secondary app, device id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (StringUtils.isEmpty(signature)) {
            throw new ClientApiOperationException("could not enroll secondary app, signature is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (ArrayUtils.isEmpty(data)) {
            throw new ClientApiOperationException("could not enroll secondary app, request data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // An unknown device is answered with 400 here, where the auto check-in path answers 404.
        final Device device = em.find(Device.class, deviceId);
        if (device == null) {
            throw new ClientApiOperationException(
                    "could not enroll secondary app, could not find a device with id " + deviceId,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // The signature is verified before parsing, so the body is only interpreted once it has
        // been shown to come from the holder of the device's key.
        validateSignature(device, data, signature);

        final Customer customer;

        // Parse failures reach the client as status 200 with a bad-body error JSON.
        final CheckinRequestJson requestJson = parseData(data, device, CheckinRequestJson.class);

        final CheckinResponseJson responseJson = new CheckinResponseJson();
        // Read once and reused for the server type and every license check below.
        final boolean smcInCentral = systemProperties.isCentralBackend();
        responseJson.setServerType(smcInCentral ? ServerType.CLOUD : ServerType.ONPREM);

        // checks if there is a policy assignment for the given app
        // smc passes this check without an assigned policy
        checkIfDeviceHasAppRelatedPolicyAssignment(device, requestJson.getAppIdentifier());

        // The customer's licenses decide the checks below; its server URL is used further down.
        customer = device.getDeviceGroup().getCustomer();

        // smc and smsec use their own license checks. ssw, sse and 3rd all depend on the Dalvavio
        // Container license.
        if ("smc".equals(requestJson.getAppIdentifier())) {
            // Each license check runs only when the identifier matches, and each failure answers
            // 403 with the identifier in the message.
            if (!CustomerUtils.isSmcAvailable(customer, smcInCentral)) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, requestJson.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        if ("smsec".equals(requestJson.getAppIdentifier())) {
            if (!CustomerUtils.isSmSecAvailable(customer, smcInCentral)) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, requestJson.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        if ("ssw".equals(requestJson.getAppIdentifier())) {
            // ssw is checked against the container license rather than a license of its own.
            if (!CustomerUtils.isDalvavioContainerAvailable(customer, smcInCentral)) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, requestJson.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        if ("sse".equals(requestJson.getAppIdentifier())) {
            // sse is also checked against the container license.
            if (!CustomerUtils.isDalvavioContainerAvailable(customer, smcInCentral)) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, requestJson.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        if ("3rd".equals(requestJson.getAppIdentifier())) {
            // 3rd would need the container license as well.
            if (!CustomerUtils.isDalvavioContainerAvailable(customer, smcInCentral)) {
                throw new ClientApiOperationException(MessageFormat.format(
                        COULD_NOT_ENROLL_SECONDARY_APP_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, requestJson.getAppIdentifier()),
                        Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        // The customer-specific base URL, built the same way as during check-in.
        final String customerFqdn = this.config
                .getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        // Transfer Server Data
        responseJson.setDeviceId(String.valueOf(device.getDeviceId()));
        responseJson.setPlatform(device.getOs().getPlatform().name());
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        responseJson.setServerVersion("SMC " + this.serverInformation.getServerVersion());

        // Unlike check-in, this response carries no SCEP block, iOS agent, AFW token or enrollment
        // type; appInfo holds at most the Android payloads.
        final AppInfoJson appInfo = new AppInfoJson();

        // Android and Android IoT devices get the same payloads as during check-in.
        addAndroidPayloadsIfNeeded(device, appInfo);

        // Here the base URL has no trailing slash; each named app appends "/" and its name, so
        // with device id 42 sse ends in "42/sse", while smc keeps the bare base URL.
        final StringBuilder clientApiUrl = new StringBuilder(
                EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));

        if ("smsec".equals(requestJson.getAppIdentifier())) {
            clientApiUrl.append("/");
            clientApiUrl.append("smsec");
            responseJson.setSmsecApp(appInfo);

            // at this point assignments for smsec app are also removed
            unassignAppConfigPolicies(device, "smsec config profile");
        } else if ("sse".equals(requestJson.getAppIdentifier())) {
            // sse also clears its config profile assignments and creates an ActiveSync id if the
            // device has none.
            clientApiUrl.append("/");
            clientApiUrl.append("sse");
            responseJson.setSseApp(appInfo);

            // at this point assignments for sse app are also removed
            unassignAppConfigPolicies(device, "sse config profile");

            // create a unique ActiveSync id for Dalvavio Container
            generateSSEActiveSyncIDIfNeeded(device);
        } else if ("ssw".equals(requestJson.getAppIdentifier())) {
            // ssw clears the device's active "ssw config profile" assignments.
            clientApiUrl.append("/");
            clientApiUrl.append("ssw");
            responseJson.setSswApp(appInfo);

            // at this point assignments for ssw app are also removed
            unassignAppConfigPolicies(device, "ssw config profile");
        } else if ("3rd".equals(requestJson.getAppIdentifier())) {
            // The 3rd slot uses the key "3rd party config profile", not the bare identifier.
            clientApiUrl.append("/");
            clientApiUrl.append("3rd");
            responseJson.setThirdApp(appInfo);

            // at this point assignments for 3rd app are also removed
            unassignAppConfigPolicies(device, "3rd party config profile");
        } else if ("smc".equals(requestJson.getAppIdentifier())) {
            // smc only gets its app slot; no assignments are cleared and the URL stays unchanged.
            responseJson.setSmcApp(appInfo);
        } else {
            // Unknown identifiers are answered with 400 here.
            throw new ClientApiOperationException(
                    "could not enroll secondary app, unsupported secondary app identifier "
                            + requestJson.getAppIdentifier(),
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // Set after the branch, because each named app extends the URL there.
        responseJson.setUrl(clientApiUrl.toString());

        // The response is built and logged only after every check has passed; unlike check-in, no
        // primary app property is written.
        final Response response = Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
        LOGGER.info("successfully processed the secondary app enroll check in request of app "
                + requestJson.getAppIdentifier() + " for device " + device);
        return response;
    }

}
