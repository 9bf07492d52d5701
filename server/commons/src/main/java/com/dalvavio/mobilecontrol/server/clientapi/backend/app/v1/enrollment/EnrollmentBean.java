/*
 * Serves the server side of client app enrollment. It redirects an enrollment link to the app
 * download for the device platform, and answers the app's check-in with the client API URL, SCEP
 * settings and platform-specific push data. It also builds the custom-scheme link that opens the
 * app with enrollment data. Transitions are found by token and email, or by id, and must be in an
 * active state; failures leave as JAX-RS responses, either returned or carried inside
 * ClientApiOperationException. The request-handling methods each start a new transaction, while
 * findActiveTransition needs one already open and mobile config, PKI and transition lookup are
 * delegated to EnrollmentHandlingService.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment;

import static com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants.SUPPORTED_API_VERSIONS;
import static com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils.getPropertyValueOrDefault;
import static com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils.isSmSecAvailable;
import static com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils.isSmcAvailable;
import static com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils.ACTIVE_TRANSITION_STATES;
import static com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils.checkEmmManagedAfwUserEnrollmentTransition;
import static com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils.isAfwDeviceOwnerEnrollmentTransition;
import static com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils.isDalvavioContainerEnrollmentTransition;
import static javax.ejb.TransactionAttributeType.MANDATORY;
import static javax.ejb.TransactionAttributeType.REQUIRES_NEW;

import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse.GCMConfiguration;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse.IOSMDMAgent;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse.SCEP;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse.SCEPSubject;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment.EnrollmentCheckInResponse.SMCApp;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Methods default to running without a transaction, so each one that touches entities opts in
 * explicitly; business calls through the container also pass DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class EnrollmentBean {

    private static final Logger LOGGER = Logger.getLogger(EnrollmentBean.class);

    // These messages are used both as log text and as exception text; the SMC-only message guards
    // the two check-in methods, the general one guards processEnroll, which accepts either
    // license.
    private static final String COULD_NOT_ENROLL_SMC_CUSTOMER_IS_MISSING_PROPER_LICENSE = "could not enroll SMC, customer is missing proper license";

    private static final String COULD_NOT_ENROLL_CUSTOMER_IS_MISSING_PROPER_LICENSE = "could not enroll, customer is missing proper license";

    private static final String COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_DALVAVIO_CONTAINER_ENROLLMENT = "could not enroll Dalvavio Container, client does not support this mode";

    private static final String COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_AFW_DEVICE_OWNER_ENROLLMENT = "could not enroll AFW device owner mode, client does not support this mode";

    // Supplies the version reported to the app as "SMC " followed by this value.
    @Inject
    ServerInformation serverInformation;

    // Backs the three pure delegating methods near the end and the active-transition lookup used
    // during check-in.
    @Inject
    EnrollmentHandlingService enrollmentHandlingService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private CustomerDAO customerDAO;

    // Used only to create the authentication token for AFW EMM managed user enrollments.
    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    // Entities loaded here are changed in place, so state and property updates made inside a
    // REQUIRES_NEW method are written when that method's transaction commits.
    @PersistenceContext
    private EntityManager em;

    // Turns an enrollment link click into a 303 redirect to the client download: 404 when token
    // and email match no transition or it is inactive, 403 when the customer has neither license,
    // and the default 500 when the platform is unsupported, no link is found or the link is not a
    // valid URI.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processEnroll(String enrollmentToken, String email) {

        // Kept as the result for every failure path below that returns without building another
        // response.
        Response response = Response.serverError().build();
        Transition transition = null;

        // Both token and email must match; zero rows raise NoResultException, caught below, but
        // other query exceptions such as more than one match are not caught here.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectEnrollment", Transition.class);
        tq.setParameter("paramToken", enrollmentToken);
        tq.setParameter("paramEmail", email);

        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            // it will be handled below
        }

        if (transition == null) {
            LOGGER.info("could not find enrollment transition with token \"" + enrollmentToken + "\" and email \"" + email + "\"");
            response = Response.status(Status.NOT_FOUND).build();
        } else if (!ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            LOGGER.info("could not handle enrollment request because " + transition + " is not active");
            response = Response.status(Status.NOT_FOUND).build();
        } else {
            Device device = transition.getDevice();

            // Either license is enough at this point, so a customer with only the SmSec license
            // passes and the link choice below picks the matching download.
            if (!isSmcAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())
                    && !isSmSecAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())) {
                LOGGER.error(COULD_NOT_ENROLL_CUSTOMER_IS_MISSING_PROPER_LICENSE);
                return Response.status(Status.FORBIDDEN).build();
            }

            // get app link based on the devices platform
            String appLink = null;
            // Android and iOS choose the link by license, preferring SMC when both are present;
            // only Android lets the customer properties "androidClientUrl" or
            // "androidClientSmSecUrl" override the configured store URL, while Windows Phone takes
            // its config value with no license test.
            if (device.getOs().isAndroidPlatform()) {
                // getCustomer may return customer 0 instead of the device's own customer, so the
                // license read here can differ from the one checked above; if it holds neither,
                // appLink stays null and the default 500 is returned.
                Customer customer = getCustomer(device);
                if (isSmcAvailable(customer, systemProperties.isCentralBackend())) {
                    appLink = getPropertyValueOrDefault(customer, "androidClientUrl", config.getAndroidClientPlaystoreUrl());
                } else if (isSmSecAvailable(customer, systemProperties.isCentralBackend())) {
                    appLink = getPropertyValueOrDefault(customer, "androidClientSmSecUrl", config.getAndroidClientSmSecPlaystoreUrl());
                }
            } else if (device.getOs().isIosPlatform()) {
                Customer customer = getCustomer(device);
                if (isSmcAvailable(customer, systemProperties.isCentralBackend())) {
                    appLink = config.getIosClientUrl();
                } else if (isSmSecAvailable(customer, systemProperties.isCentralBackend())) {
                    appLink = config.getIosClientSmSecUrl();
                }
            } else if (device.getOs().isWinPhonePlatform()) {
                appLink = config.getWinPhoneClientUrl();
            } else {
                // For an unsupported platform the transition is marked completely failed by
                // "system" and handed to the state handler before the default 500 is returned.
                LOGGER.error("could not handle enrollment for os " + device.getOs());
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -10, "system");
                transitionStateHandler.handleTransitionState(transition);
                return response;
            }

            if (appLink == null) {
                LOGGER.error("could not determine app link for enrollment of " + device);
                return response;
            }

            // create response with location header
            try {
                // The transition moves to notified, in the device's name, only after the link
                // parses; a malformed link is logged, the state is left unchanged and the 500
                // response stands.
                URI uri = new URI(appLink);
                response = Response.seeOther(uri).build();
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, device.getName());
                LOGGER.info("successfully processed enrollment request of " + device + ". Redirecting to app link");
            } catch (URISyntaxException e) {
                LOGGER.error(String.format("%s: %s", "could not build uri from link \"" + appLink + "\"", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }

        return response;
    }

    // Selects the customer whose settings shape the client: the device group's customer in SaaS or
    // central backend mode, otherwise the entity with id 0 loaded through the entity manager; this
    // runs under the class default of no transaction.
    public Customer getCustomer(Device device) {
        Customer customer;
        // if we are in the standalone version (SMC Appliance) we need to determine always the 0-Customer for sending config info to the apps.
        if (config.getCoreSMCaaS() || systemProperties.isCentralBackend()) {
            customer = device.getDeviceGroup().getCustomer();
        } else {
            customer = em.find(Customer.class, 0L);
        }
        return customer;
    }

    // Check-in for a device known by id instead of a token: 404 for an unknown device, 401 if it
    // already holds an app certificate, 403 without the SMC license, else 200 JSON with API URL,
    // SCEP settings and, on Android, push and vendor license data, but no enrollment type, AFW
    // token or iOS agent part.
    @TransactionAttribute(REQUIRES_NEW)
    public Response processAutoEnrollCheckIn(EnrollmentCheckInRequest request, Long deviceId) throws ClientApiOperationException {
        Device device;
        try {
            device = em.find(Device.class, deviceId);
            // A missing id makes em.find return null; the exception thrown here is caught just
            // below, so both cases end in the same 404 ClientApiOperationException.
            if (device == null) {
                throw new EntityNotFoundException("could not find a device with id " + deviceId);
            }
        } catch (EntityNotFoundException e) {
            LOGGER.info("could not find a device with id " + deviceId);
            throw new ClientApiOperationException("could not find a device with id " + deviceId, e, Response.status(Status.NOT_FOUND).build());
        }

        String scepPublicCert = device.getPropertyValue("Client SMC App certificate");

        // A missing property and an empty value both count as not yet enrolled; any other value
        // blocks a second auto enrollment.
        if (StringUtils.isNotEmpty(scepPublicCert)) { // if we already have a client application certificate
            LOGGER.info(device + " is already enrolled with client rest interface");
            throw new ClientApiOperationException(device + " is already enrolled with client rest interface", Response.status(Status.UNAUTHORIZED).build());
        }

        if (!isSmcAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())) {
            throw new ClientApiOperationException(COULD_NOT_ENROLL_SMC_CUSTOMER_IS_MISSING_PROPER_LICENSE, Response.status(Status.FORBIDDEN).build());
        }

        // generate check in response
        EnrollmentCheckInResponse checkInResponse = new EnrollmentCheckInResponse();

        Customer customer = device.getDeviceGroup().getCustomer();
        // The customer's "core.ServerFqdn" property becomes the base URL for both the client API
        // URL and the SCEP URL, so both point at the same host.
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        SMCApp smcApp = new SMCApp();
        checkInResponse.setSmcApp(smcApp);

        smcApp.setDeviceId(String.valueOf(device.getDeviceId()));
        smcApp.setPlatform(device.getOs().getPlatform().name());
        smcApp.setSupportedApiVersions(SUPPORTED_API_VERSIONS);
        smcApp.setUrl(EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));
        smcApp.setServerVersion("SMC " + serverInformation.getServerVersion());

        // A new random challenge is stored on the device as a server property and sent in the SCEP
        // block, so each check-in replaces any earlier challenge and both sides hold the same
        // value.
        String challenge = UUID.randomUUID().toString();
        device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);

        SCEP scep = new SCEP();
        smcApp.setScep(scep);
        scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        // Key size, usage and type are the same for every device; only the URL, the challenge and
        // the subject common name vary per device.
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setKeyType("RSA");
        scep.setChallenge(challenge);

        SCEPSubject subject = new SCEPSubject();
        scep.setSubject(subject);
        // The subject common name is built from the device id, e.g. device 42 gives
        // "com.dalvavio.smc.client.42".
        subject.setCommonName("com.dalvavio.smc.client." + device.getDeviceId());
        subject.setOrganization("Dalvavio Ltd.");

        // Only Android receives the push sender id and the vendor license key; other platforms get
        // neither field.
        if (device.getOs().isAndroidPlatform()) {
            smcApp.setGcmConfiguration(generateGcmConfguration());

            SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            smcApp.setSamsungSafeConfiguration(samsungSafeConfiguration);
        }

        // Auto enrollment always records "smc" as the primary app, whereas the token check-in
        // below may record the container app instead.
        device.setProperty("primaryAppIdentifier", "smc",
                DevicePropertyType.server);

        // The response body is the check-in object serialized as JSON; the device property changes
        // above commit with this method's transaction.
        Response response = Response.ok(checkInResponse, MediaType.APPLICATION_JSON).build();

        LOGGER.info("successfully processed the auto enroll check in request of " + device);
        return response;
    }

    /**
     * Generates a GCM Configuration and sets the sender id in it.
     *
     * @return The freshly configured gcm configuration.
     */
    GCMConfiguration generateGcmConfguration() {
        GCMConfiguration gcmConfiguration;
        gcmConfiguration = new GCMConfiguration();
        // The sender id comes from global configuration, not from the customer, so every Android
        // device receives the same value.
        gcmConfiguration.setSenderId(config.getCoreGCMProjectId());
        return gcmConfiguration;
    }

    // Token-based check-in by the client app: finds the active transition by token and email,
    // checks that the client supports the transition's mode and that the customer has the SMC
    // license, then returns 200 JSON with the auto-enrollment data plus the enrollment type, an
    // optional AFW token and platform parts; errors give 404, 410, 400, 403 or 500.
    @TransactionAttribute(REQUIRES_NEW)
    public Response processCheckInEnrollment(EnrollmentCheckInRequest request)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectEnrollment", Transition.class);

        tq.setParameter("paramToken", request.getToken());
        tq.setParameter("paramEmail", request.getEmail());

        Transition transition = null;

        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            // it will be handled below
        }

        // Unlike processEnroll, an inactive transition here yields 410 rather than 404, so the
        // client can tell an inactive transition from an unknown one.
        if (transition == null) {
            LOGGER.info("could not find enrollment or reconfigure app transition with token \"" + request.getToken() + "\" and email \"" + request.getEmail()
                    + "\"");
            throw new ClientApiOperationException("could not find an enrollment transition", Response.status(Status.NOT_FOUND).build());
        } else if (!ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            LOGGER.info("could not handle enrollment check in request because " + transition + " is not active");
            throw new ClientApiOperationException("transition is not active", Response.status(Status.GONE).build());
        } else {
            Device device = transition.getDevice();

            // These mode checks come before the license check and are the only exits that change
            // state: the transition is marked completely failed in the device's name and passed to
            // the state handler, then the no-rollback exception type is thrown with 400, e.g. a
            // container transition whose client lists no container support.
            if (isDalvavioContainerEnrollmentTransition(transition)
                    && !EnrollmentUtils.isDalvavioContainerEnrollmentSupported(request.getSupportedEnrollmentTypes())) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -118, device.getName());
                transitionStateHandler.handleTransitionState(transition);
                throw new ClientApiOperationNoRollbackException(COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_DALVAVIO_CONTAINER_ENROLLMENT,
                        Response.status(Status.BAD_REQUEST).build());
            }
            if (isAfwDeviceOwnerEnrollmentTransition(transition)
                    && !EnrollmentUtils.isAfwDeviceOwnerEnrollmentSupported(request.getSupportedEnrollmentTypes())) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -118, device.getName());
                transitionStateHandler.handleTransitionState(transition);
                throw new ClientApiOperationNoRollbackException(COULD_NOT_ENROLL_CLIENT_DOES_NOT_SUPPORT_AFW_DEVICE_OWNER_ENROLLMENT,
                        Response.status(Status.BAD_REQUEST).build());
            }

            // A customer with only the SmSec license is rejected here with 403, although
            // processEnroll would have redirected it to the SmSec download.
            if (!isSmcAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())) {
                throw new ClientApiOperationException(COULD_NOT_ENROLL_SMC_CUSTOMER_IS_MISSING_PROPER_LICENSE, Response.status(Status.FORBIDDEN).build());
            }

            // generate check in response
            EnrollmentCheckInResponse checkInResponse = new EnrollmentCheckInResponse();

            Customer customer = device.getDeviceGroup().getCustomer();
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            SMCApp smcApp = new SMCApp();
            checkInResponse.setSmcApp(smcApp);

            smcApp.setDeviceId(String.valueOf(device.getDeviceId()));
            smcApp.setPlatform(device.getOs().getPlatform().name());
            smcApp.setSupportedApiVersions(SUPPORTED_API_VERSIONS);
            smcApp.setUrl(EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));
            smcApp.setServerVersion("SMC " + serverInformation.getServerVersion());

            // The enrollment type and the AFW token both come from the transition; the token is
            // null except for EMM managed user AFW enrollments, and an IOException while creating
            // it becomes a 500.
            smcApp.setEnrollmentType(EnrollmentUtils.getEnrollmentType(transition));

            try {
                smcApp.setAfwAuthenticationToken(generateAfwAuthenticationTokenIfNecessary(transition));
            } catch (IOException e) {
                throw new ClientApiOperationException("could not generate AFW EMM managed user authentication token", e,
                        Response.status(Status.INTERNAL_SERVER_ERROR).build());
            }

            // As in auto enrollment, a new challenge replaces any earlier one on the device before
            // the SCEP block is filled.
            String challenge = UUID.randomUUID().toString();
            device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);

            SCEP scep = new SCEP();
            smcApp.setScep(scep);
            scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
            scep.setKeySize(2048);
            scep.setKeyUsage(5);
            scep.setKeyType("RSA");
            scep.setChallenge(challenge);

            SCEPSubject subject = new SCEPSubject();
            scep.setSubject(subject);
            subject.setCommonName("com.dalvavio.smc.client." + device.getDeviceId());
            subject.setOrganization("Dalvavio Ltd.");

            // Invoked directly on this instance, so it runs inside this method's transaction
            // rather than through a container call.
            Transition reconfigureTransition = findActiveTransition(device, TransitionType.reconfigure_smc_app);

            // The iOS agent part goes only to a plain iOS enrollment: an iOS device that also has
            // an active reconfigure_smc_app transition fails this test and, not being Android,
            // every later branch too, so its response carries no agent URL.
            if (device.getOs().isIosPlatform() && reconfigureTransition == null
                    && !isDalvavioContainerEnrollmentTransition(transition)) {
                // Check if the transition is a reconfiguration transition or an
                // enrollment transition.
                // In case of an enrollment we need to create the ios mobile
                // config xml.
                IOSMDMAgent agentConfig = new IOSMDMAgent();
                // The URL is keyed by transition id, the same kind of id that
                // processGetMobileConfig and getConfigRedirectUrl accept.
                String mobileConfigUrl = EnrollmentUtils.generateMobileConfigUrl(customerFqdn, transition.getTransitionId());

                agentConfig.setUrl(mobileConfigUrl);
                checkInResponse.setIosMDMAgent(agentConfig);
            } else if (device.getOs().isAndroidPlatform()) {
                smcApp.setGcmConfiguration(generateGcmConfguration());

                SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
                samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
                smcApp.setSamsungSafeConfiguration(samsungSafeConfiguration);
            } else if (device.getOs().isAndroidIotPlatform()) {
                smcApp.setGcmConfiguration(generateGcmConfguration());
            }

            // Container transitions record "dalvavio_container" as the primary app, and every other
            // check-in records "smc".
            if (isDalvavioContainerEnrollmentTransition(transition)) {
                device.setProperty("primaryAppIdentifier", "dalvavio_container", DevicePropertyType.server);
            } else {
                device.setProperty("primaryAppIdentifier", "smc", DevicePropertyType.server);
            }

            Response response = Response.ok(checkInResponse, MediaType.APPLICATION_JSON).build();

            LOGGER.info("successfully processed the check in request of " + device);
            return response;
        }
    }

    // Returns a token only for an EMM managed AFW user enrollment, built from the device user's id
    // and the transition customer's id; otherwise null, which leaves the response field empty, and
    // an IOException goes to the caller, which reports it as 500.
    protected String generateAfwAuthenticationTokenIfNecessary(Transition transition) throws IOException {
        if (checkEmmManagedAfwUserEnrollmentTransition(transition)) {
            LOGGER.info("is AFW EMM managed user enrollment, need to generate AFW authentication token");
            return afwConnectionManager.generateEmmManagedUserAccountAuthenticationToken(transition.getDevice().getUser().getUserId(),
                    transition.getCustomer().getCustomerId());
        } else {
            return null;
        }
    }

    // Delegates in its own new transaction; the response and any exception come straight from the
    // service.
    @TransactionAttribute(REQUIRES_NEW)
    public Response processGetMobileConfig(Long transitionId) throws ClientApiOperationException {
        return enrollmentHandlingService.processGetMobileConfig(transitionId);
    }

    // A container call without an open transaction is rejected; the check-in caller treats a null
    // result as no active transition of that type.
    @TransactionAttribute(MANDATORY)
    public Transition findActiveTransition(Device device, TransitionType transitionType) {
        return enrollmentHandlingService.findActiveTransition(device, transitionType);
    }

    // Runs the service in its own new transaction, so its work commits or rolls back apart from
    // any caller's, and a CertificateException reaches the caller.
    @TransactionAttribute(REQUIRES_NEW)
    public void createPkiIfNecessary(Long transitionId) throws CertificateException {
        enrollmentHandlingService.createPkiIfNecessary(transitionId);
    }

    // Builds the link that opens the client app with enrollment data: the transition must exist,
    // be of type enroll or reconfigure_smc_app, be active and hold the same "enrollmentToken" as
    // the parameter; every failure, including errors while building the URL, becomes a 400
    // ClientApiOperationException.
    @TransactionAttribute(REQUIRES_NEW)
    public String getConfigRedirectUrl(Long transitionId, String enrollmentToken) throws ClientApiOperationException {
        // get and validate input data
        Transition transition = null;

        String couldNotFindTransition = "could not find transition with id " + transitionId;
        try {
            // A null id makes em.find throw IllegalArgumentException, which lands in this catch
            // and gives the same 400 as a missing row.
            transition = em.find(Transition.class, transitionId);
        } catch (Exception e) {
            LOGGER.info(couldNotFindTransition, e);
            throw new ClientApiOperationException(couldNotFindTransition, Response.status(Status.BAD_REQUEST).build());
        }

        if (transition == null) {
            LOGGER.info(couldNotFindTransition);
            throw new ClientApiOperationException(couldNotFindTransition, Response.status(Status.BAD_REQUEST).build());
        }

        // For example, an active transition of another type, or an enroll transition in an
        // inactive state, is rejected here.
        if ((!TransitionType.enroll.equals(transition.getTransitionType())
                && !TransitionType.reconfigure_smc_app.equals(transition.getTransitionType()))
                || !ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {

            String message = transition + " is not an active enrollment transition";
            LOGGER.info(message);
            throw new ClientApiOperationException(message, Response.status(Status.BAD_REQUEST).build());
        }

        String transitionToken = transition.getPropertyValue("enrollmentToken");
        // The match is exact and case-sensitive; a transition with no stored token never matches a
        // non-null parameter.
        if (!enrollmentToken.equals(transitionToken)) {
            String message = "transition enrollment token does not match to parameter token";
            LOGGER.info(message);
            throw new ClientApiOperationException(message, Response.status(Status.BAD_REQUEST).build());
        }

        // create configuration URL for User based on the transition id
        try {
            Long customerId = transition.getCustomer().getCustomerId();

            // The customer is reloaded through the DAO with its properties requested, so
            // "core.ServerFqdn" can be read from it.
            Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            String url = null;
            // Windows Phone links carry no certificate hashes and always use the FULL type; other
            // platforms include the configured SSL certificate hashes and the type derived from
            // the transition.
            if (transition.getDevice().getOs().isWinPhonePlatform()) {
                url = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transitionToken, transition.getPropertyValue("enrollmentEmail"),
                        null, SupportedEnrollmentType.FULL);
            } else {
                url = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transitionToken, transition.getPropertyValue("enrollmentEmail"),
                        config.getCoreServerSSLCertificateHashes(), EnrollmentUtils.getEnrollmentTypeEnum(transition));
            }

            // the link should redirect the user to the smc client app, so we
            // need to replace https with smc
            url = url.replaceFirst("https", "smc");

            return url;
        } catch (Exception e) {
            // Any failure while loading the customer or building the URL is logged with its stack
            // and reported as 400, not 500.
            String message = "could not create client configuration link";
            LOGGER.error(message, e);
            throw new ClientApiOperationException(message, Response.status(Status.BAD_REQUEST).build());
        }
    }

}
