/*
 * Serves the client-facing enrollment steps for managed devices. It finds a device's enrollment
 * transition by token and email and redirects to the client app link for the device's platform. It
 * answers client check-ins with the server URLs, a fresh SCEP challenge and the certificate
 * subject, and builds a signed iOS bootstrap profile. Each public entry point runs in its own new
 * transaction, so changes made to the managed Device and Transition entities (challenge
 * properties, state updates) happen inside that transaction. For iOS, the check-in response
 * carries a mobileconfig URL built from the enrollment transition id, the same id that
 * processGetMobileConfig looks up.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment;

import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.ejb.EJB;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * bean to handle all enrollment and bootstrapping logic
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentBean implements Serializable {

    private static final long serialVersionUID = 2342323334057266841L;

    @Inject
    private Logger logger;

    /**
     * Supplies the server version that check-in responses report to the client as "SMC <version>".
     */
    @Inject
    ServerInformation serverInformation;

    /**
     * Source of the client download links, the SaaS switch, push and vendor settings, and the
     * derivation of customer-specific keys.
     */
    @EJB
    private MdmSystemConfiguration config;

    /**
     * Entities loaded here are managed, so setter calls such as setProperty and
     * updateTransitionState go through the calling method's transaction without an explicit merge.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * process an enroll info request
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processEnroll(String enrollmentToken, String email) {
        // This 500 response is what the caller gets if the app link cannot be parsed as a URI or
        // the device OS is unsupported.
        Response response = Response.serverError().build();

        // The named query matches on both the token and the email; getSingleResult throws
        // NoResultException when nothing matches, which is turned into null below.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectEnrollment", Transition.class);
        tq.setParameter("paramToken", enrollmentToken);
        tq.setParameter("paramEmail", email);

        Transition transition = null;
        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            transition = null;
        }

        if (transition == null) {
            logger.info("could not find enrollment transition with token \"" + enrollmentToken + "\" and email \"" + email + "\"");
            response = Response.status(Status.NOT_FOUND).build();
        } else {
            // A transition that exists but is no longer in an active state gets the same 404 as an
            // unknown token, so the caller cannot tell the two cases apart.
            if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
                logger.info("could not handle enrollment request because " + transition + " is not active");
                response = Response.status(Status.NOT_FOUND).build();
            } else {
                Device device = transition.getDevice();
                String appLink = null;

                // Platforms are checked in the order Android, iOS, Windows Phone; only Android
                // takes its link from customer data rather than from global configuration.
                if (device.getOs().isAndroidPlatform()) {
                    Customer customer = null;
                    // In SaaS mode the customer is the owner of the device's group; otherwise
                    // customer id 0 is loaded, which em.find returns as null if no such row
                    // exists.
                    if (config.getCoreSMCaaS()) {
                        customer = device.getDeviceGroup().getCustomer();
                    } else {
                        // not SaaS: use the customer with id 0
                        customer = em.find(Customer.class, 0L);
                    }
                    // The customer's androidClientUrl property is resolved with the configured
                    // store URL passed as the default.
                    appLink = CustomerUtils.getPropertyValueOrDefault(customer, "androidClientUrl",config.getAndroidClientPlaystoreUrl());
                } else {
                    if (device.getOs().isIosPlatform()) {
                        appLink = config.getIosClientUrl();
                    } else {
                        if (device.getOs().isWinPhonePlatform()) {
                            appLink = config.getWinPhoneClientUrl();
                        } else {
                            logger.error("could not handle enrollment for os " + device.getOs());
                            // An unsupported OS ends the transition as completely failed with code
                            // -10 and actor "system", then returns the default 500.
                            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -10, "system");
                            return response;
                        }
                    }
                }

                try {
                    URI uri = new URI(appLink);
                    // The transition moves to notified, with the device name as actor, only after
                    // the 303 redirect has been built; a malformed link skips this, leaving the
                    // state unchanged and the response at 500.
                    response = Response.seeOther(uri).build();
                    transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, device.getName());
                    logger.info("successfully processed enrollment request of " + device + ". Redirecting to app link");
                } catch (URISyntaxException e) {
                    logger.error("could not build uri from link \"" + appLink + "\"", e);
                }

            }
        }

        return response;
    }

    /**
     * process an auto enroll check in request
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processAutoEnrollCheckIn(EnrollmentCheckInRequest request, Long deviceId) throws ClientApiOperationException {
        Response response = Response.serverError().build();

        Device device = null;

        // em.find returns null for a missing id; that case is rethrown as EntityNotFoundException
        // so both paths end in the same 404 ClientApiOperationException.
        try {
            device = em.find(Device.class, deviceId);
            if (device == null) {
                throw new EntityNotFoundException("could not find a device with id " + deviceId);
            }
        } catch (EntityNotFoundException e) {
            throw new ClientApiOperationException("could not find a device with id " + deviceId, e, Response.status(Status.NOT_FOUND).build());
        }

        // A non-empty app certificate property means the client already finished certificate
        // enrollment; the check-in is then refused with 401 before any new challenge is written.
        String scepPublicCert = device.getPropertyValue("Client SMC App certificate");
        if (scepPublicCert != null && !scepPublicCert.isEmpty()) {
            logger.info(device + " is already enrolled with client rest interface");
            throw new ClientApiOperationException(device + " is already enrolled with client rest interface", Response.status(Status.UNAUTHORIZED).build());
        }

        EnrollmentCheckInResponse checkInResponse = new EnrollmentCheckInResponse();

        Customer customer = device.getDeviceGroup().getCustomer();
        // The customer's core.ServerFqdn property is turned into the server base URL, from which
        // both the client API URL and the SCEP URL for this device are derived.
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        EnrollmentCheckInResponse.SMCApp smcApp = new EnrollmentCheckInResponse.SMCApp();
        checkInResponse.setSmcApp(smcApp);

        smcApp.setDeviceId(String.valueOf(device.getDeviceId()));
        smcApp.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        smcApp.setUrl(EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));
        smcApp.setServerVersion("SMC " + serverInformation.getServerVersion());

        // A new random UUID is generated on every call and stored on the device as a server-side
        // property; the same value is sent back as the SCEP challenge.
        String challenge = UUID.randomUUID().toString();
        device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);

        EnrollmentCheckInResponse.SCEP scep = new EnrollmentCheckInResponse.SCEP();
        smcApp.setScep(scep);

        scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        // The client is asked to generate a 2048-bit RSA key with key usage value 5 for its
        // certificate request.
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setKeyType("RSA");
        scep.setChallenge(challenge);

        EnrollmentCheckInResponse.SCEPSubject subject = new EnrollmentCheckInResponse.SCEPSubject();
        scep.setSubject(subject);

        // The common name ends with the device id, e.g. device 42 gives
        // "com.dalvavio.smc.client.42".
        subject.setCommonName("com.dalvavio.smc.client." + device.getDeviceId());
        subject.setOrganization("Dalvavio Ltd.");

        // Only Android devices get the push sender id and the vendor license key; for any other OS
        // both stay unset in the response.
        if (device.getOs().isAndroidPlatform()) {
            EnrollmentCheckInResponse.GCMConfiguration gcmConfiguration = new EnrollmentCheckInResponse.GCMConfiguration();
            gcmConfiguration.setSenderId(config.getCoreGCMProjectId());
            smcApp.setGcmConfiguration(gcmConfiguration);
            SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            smcApp.setSamsungSafeConfiguration(samsungSafeConfiguration);
        }

        // The response is a 200 response with the assembled object serialized as JSON.
        response = Response.ok(checkInResponse, "application/json").build();

        logger.info("successfully processed the auto enroll check in request of " + device);
        return response;
    }

    /**
     * process an enrollment check in request
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckInEnrollment(EnrollmentCheckInRequest request) throws ClientApiOperationException {
        // Unlike processEnroll, failures here are thrown as ClientApiOperationException carrying
        // their status: 404 when no transition matches, 410 Gone when it is inactive.
        Response response = Response.serverError().build();

        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectEnrollment", Transition.class);
        tq.setParameter("paramToken", request.getToken());
        tq.setParameter("paramEmail", request.getEmail());

        Transition transition = null;

        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find enrollment or reconfigure app transition with token \"" + request.getToken() + "\" and email \"" + request.getEmail() + "\"");
            throw new ClientApiOperationException("could not find an enrollment transition", Response.status(Status.NOT_FOUND).build());
        }

        if (transition == null) {
            logger.info("could not find enrollment or reconfigure app transition with token \"" + request.getToken() + "\" and email \"" + request.getEmail() + "\"");
            throw new ClientApiOperationException("could not find an enrollment transition", Response.status(Status.NOT_FOUND).build());
        }

        // 410 Gone tells the client that the token was valid but the transition is no longer
        // usable, unlike the 404 for an unknown token.
        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            logger.info("could not handle enrollment check in request because " + transition + " is not active");
            throw new ClientApiOperationException("transition is not active", Response.status(Status.GONE).build());
        }

        // Unlike the auto-enroll check-in, the device comes from the transition, and there is no
        // check of whether an app certificate already exists.
        Device device = transition.getDevice();
        EnrollmentCheckInResponse checkInResponse = new EnrollmentCheckInResponse();

        Customer customer = device.getDeviceGroup().getCustomer();
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        EnrollmentCheckInResponse.SMCApp smcApp = new EnrollmentCheckInResponse.SMCApp();
        checkInResponse.setSmcApp(smcApp);

        smcApp.setDeviceId(String.valueOf(device.getDeviceId()));
        smcApp.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        smcApp.setUrl(EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));
        smcApp.setServerVersion("SMC " + serverInformation.getServerVersion());

        // Each check-in replaces the stored app challenge with a new UUID, so only the challenge
        // from the latest response matches the stored property.
        String challenge = UUID.randomUUID().toString();
        device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);

        EnrollmentCheckInResponse.SCEP scep = new EnrollmentCheckInResponse.SCEP();
        smcApp.setScep(scep);

        scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setKeyType("RSA");
        scep.setChallenge(challenge);

        EnrollmentCheckInResponse.SCEPSubject subject = new EnrollmentCheckInResponse.SCEPSubject();
        scep.setSubject(subject);

        subject.setCommonName("com.dalvavio.smc.client." + device.getDeviceId());
        subject.setOrganization("Dalvavio Ltd.");

        // findActiveTransition returns null unless exactly one active reconfigure transition
        // exists, so zero matches and several matches both count as none here.
        Transition reconfigureTransition = this.findActiveTransition(device, TransitionType.reconfigure_smc_app);

        // send an ios mdm agent configuration only if
        // - the device has an ios os
        // - we don't have an reconfigure transition for an existing smc agent
        if (device.getOs().isIosPlatform() && reconfigureTransition == null) {
            EnrollmentCheckInResponse.IOSMDMAgent agentConfig = new EnrollmentCheckInResponse.IOSMDMAgent();
            // The mobileconfig URL embeds the id of the enrollment transition, not the reconfigure
            // transition, because processGetMobileConfig accepts only enroll transitions.
            String mobileConfigUrl = EnrollmentUtils.generateMobileConfigUrl(customerFqdn, transition.getTransitionId());
            agentConfig.setUrl(mobileConfigUrl);
            checkInResponse.setIosMDMAgent(agentConfig);
        } else {
            // An iOS device with an active reconfigure transition falls into this branch but gets
            // neither the agent URL nor the Android settings.
            if (device.getOs().isAndroidPlatform()) {
                EnrollmentCheckInResponse.GCMConfiguration gcmConfiguration = new EnrollmentCheckInResponse.GCMConfiguration();
                gcmConfiguration.setSenderId(config.getCoreGCMProjectId());
                smcApp.setGcmConfiguration(gcmConfiguration);
                SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
                samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
                smcApp.setSamsungSafeConfiguration(samsungSafeConfiguration);
            }
        }

        response = Response.ok(checkInResponse, "application/json").build();

        logger.info("successfully processed the check in request of " + device);
        return response;
    }

    /**
     * process a get mobileconfig request
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processGetMobileConfig(Long transitionId) throws ClientApiOperationException {
        Transition transition = null;

        // em.find normally returns null for a missing id; both the exception and the null check
        // below produce the same 404.
        try {
            transition = em.find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            logger.warn("could not find transition with id " + transitionId);
            throw new ClientApiOperationException("could not find transition", Response.status(Status.NOT_FOUND).build());
        }

        if (transition == null) {
            logger.warn("could not find transition with id " + transitionId);
            throw new ClientApiOperationException("could not find transition", Response.status(Status.NOT_FOUND).build());
        }

        // Checks run in order: enroll type (400), iOS device (400), active state (410), so a
        // non-iOS enroll transition is rejected before its state is looked at.
        if (TransitionType.enroll != transition.getTransitionType()) {
            logger.warn("could not process get mobileconfig, because " + transition + " is not an enrollment transition");
            throw new ClientApiOperationException("transition is not an enrollment transition", Response.status(Status.BAD_REQUEST).build());
        }

        if (!transition.getDevice().getOs().isIosPlatform()) {
            logger.warn("could not process get mobileconfig, because " + transition + " belongs not to an ios device");
            throw new ClientApiOperationException("device is not an ios device", Response.status(Status.BAD_REQUEST).build());
        }

        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            logger.info("could not process get mobileconfig, because " + transition + " is not active");
            throw new ClientApiOperationException("transition is not active", Response.status(Status.GONE).build());
        }

        Device device = transition.getDevice();
        Customer customer = device.getDeviceGroup().getCustomer();

        // This iOS MDM challenge is a separate property from the app challenge set during
        // check-in, and it is written before any key handling, so it stays set even when profile
        // creation fails.
        String scepChallenge = UUID.randomUUID().toString();
        device.setProperty("SCEP iOS MDM challenge", scepChallenge, DevicePropertyType.server);

        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        String apnsTopic = null;

        // One customer-specific key serves three uses: opening the APNS keystore, forming the CA
        // keystore password, and signing the profile; it is zeroed in the finally block.
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        char[] keyStorePwd = null;
        String publicCertB64 = null;

        try {
            APNSKeystoreTools apnsKeystoreTools = new APNSKeystoreTools(customer, customerKey, config.getAesInitVector());
            // The push topic comes from the customer's APNS keystore, which is opened with the
            // customer key and the configured AES init vector.
            apnsTopic = apnsKeystoreTools.getPushTopic();

            String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");

            KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
            // The CA keystore password is the Base64 text of the customer key, and the keystore
            // itself is stored Base64-encoded as PKCS12 in the customer property X509_CA_PKCS12.
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);

            // The certificate under alias smc_ca is DER-encoded and Base64-encoded so it can be
            // embedded in the profile.
            X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
            publicCertB64 = Base64.encodeBase64String(caCert.getEncoded());

            // The profile combines the server URL, device id, push topic, the new SCEP challenge,
            // the customer CA certificate and the configured website CA certificate.
            String mobileConfig = EnrollmentUtils.generateIosMdmBootstrapProfile(customerFqdn, device.getDeviceId(), apnsTopic, scepChallenge, publicCertB64, config.getCoreWebsiteCaCertificate());
            byte[] data = StringUtils.getBytesUtf8(mobileConfig);
            // The UTF-8 bytes are signed with the customer CA before being sent as an iOS
            // configuration profile.
            data = SignatureTools.signDataWithCustomerCa(data, customer, customerKey);

            logger.info("successfully processed the mobile config request of " + device);
            return Response.ok(data, "application/x-apple-aspen-config").build();
        } catch (Exception e) {
            logger.error("could not create bootstrap mobile config for " + device, e);
            return Response.serverError().build();
        } finally {
            // Clear arrays with security-related content
            Arrays.fill(customerKey, (byte) 0);
            // keyStorePwd is still null if the failure happened before the password was built, so
            // it is only overwritten when it exists.
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

    }

    /**
     * MANDATORY requires an existing transaction from the caller; the lookup filters by device id,
     * transition type and the set of active states.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device, TransitionType transitionType) {
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

        List<Transition> result = tq.getResultList();

        // Any result size other than exactly one yields null, so callers cannot tell "none" from
        // "ambiguous".
        if (result == null || result.size() != 1) {
            return null;
        }

        return result.get(0);
    }

    /**
     * Creates the CA PKI of the transition's customer if it doesn't exist yet.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPkiIfNecessary(Long transitionId) throws CertificateException {
        logger.debug("createPkiIfNecessary()");
        // An unknown transition id is only logged and the method returns normally, so callers get
        // no error for it.
        Transition transition = em.find(Transition.class, transitionId);
        if (transition == null) {
            logger.warn("could not find transition with id " + transitionId);
        }
        else {
            try {
                // Any exception from creating the customer's PKI is wrapped in a
                // CertificateException that keeps the cause, so callers handle a single checked
                // type.
                CustomerUtils.createPkiIfNecessary(transition.getCustomer(), config);
            } catch (Exception e) {
                logger.error("could not create PKI for " + transition.getCustomer(), e);
                throw new CertificateException("could not create PKI for " + transition.getCustomer(), e);
            }
        }
    }
}
