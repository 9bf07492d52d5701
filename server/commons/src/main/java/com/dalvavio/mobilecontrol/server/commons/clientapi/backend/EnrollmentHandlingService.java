/*
 * Turns an enrollment token or a transition ID into a signed Apple MDM bootstrap profile for an
 * iOS or macOS device. getMobileConfig is the token entry point. It validates the token, resolves
 * exactly one matching transition through the enrollment wizard, checks the transition's type,
 * platform and status, makes sure the customer PKI exists via createPkiIfNecessary, then calls
 * processGetMobileConfig and unwraps its Response into a MobileConfigResultDTO.
 * processGetMobileConfig repeats the transition checks, stores a fresh SCEP challenge on the
 * device, opens the customer CA keystore, builds the profile and signs it. In the token path,
 * failures come back as error codes inside the DTO rather than as exceptions.
 */
package com.dalvavio.mobilecontrol.server.commons.clientapi.backend;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * By default this container-managed bean runs its methods without a transaction (NOT_SUPPORTED);
 * the public methods that work with entities override this with REQUIRED or MANDATORY.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class EnrollmentHandlingService {
    private static final String COULD_NOT_FIND_TRANSITION = "could not find transition";
    private static final String COULD_NOT_FIND_TRANSITION_WITH_ID = "could not find transition with id ";
    private static final Logger LOGGER = Logger.getLogger(EnrollmentHandlingService.class);
    // Upper bound on the token length getMobileConfig accepts; a 21-character token is rejected
    // before any transition lookup.
    private static final int MAX_TOKEN_LENGTH = 20;
    // Error codes that getMobileConfig puts into errorMsg. ERROR marks server-side failures such
    // as an ambiguous token or a failed PKI or profile step, while TOKEN_INVALID marks a token
    // that does not lead to a usable transition.
    private static final String ENROLL_IOS_BY_TOKEN_ERROR = "enroll_ios_by_token_error";
    private static final String ENROLL_IOS_BY_TOKEN_TOKEN_INVALID = "enroll_ios_by_token_token_invalid";
    // Returned when the device's platform differs from the platform the request asked for.
    private static final String ENROLL_WRONG_OS_PLATFORM = "enroll_wrong_os_platform";

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private EnrollmentWizard enrollmentWizard;

    @PersistenceContext
    private EntityManager em;

    /**
     * Holds either the entity (the signed mobileconfig) or, if it could not be generated,
     * a flag for outline input, the token and an error message.
     */
    public static class MobileConfigResultDTO{
        /**
         * Every construction in this class leaves this false.
         */
        private boolean outlineInput;
        private String token;
        // error message to show if one occurred
        private String errorMsg;
        /**
         * Signed profile bytes; null when the error constructor was used, in which case errorMsg
         * carries a code instead.
         */
        private byte[] entity;

        /**
         * Success result: only entity is set, so token and errorMsg stay null.
         */
        public MobileConfigResultDTO(final byte[] entity) {
            this.entity = entity;
        }

        /**
         * Failure result with entity left null; token is "" when the supplied token was blank or
         * malformed, and the original token otherwise.
         */
        public MobileConfigResultDTO(boolean outlineInput, String token, final String errorMsg) {
            this.outlineInput = outlineInput;
            this.token = token;
            this.errorMsg = errorMsg;
        }

        public boolean isOutlineInput() {
            return outlineInput;
        }

        public String getToken() {
            return token;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public byte[] getEntity() {
            return entity;
        }
    }

    /**
     * Generates a signed iOS or Mac OS MDM bootstrap profile for the device of the given enrollment transition.
     *
     * @param transitionId the ID of the enrollment transition for the iOS or Mac OS device
     * @return response with the mobileconfig entity, or a server error response if it could not be created
     * @throws ClientApiOperationException if the transition is missing, not an active enrollment transition
     *         or does not belong to an iOS or Mac OS device
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Response processGetMobileConfig(final Long transitionId) throws ClientApiOperationException {
        // A missing row makes find return null, but an EntityNotFoundException is mapped to the
        // same 404 as well, so the caller sees both cases alike.
        Transition transition = null;
        try {
            transition = em.find(Transition.class, transitionId);
        } catch (EntityNotFoundException e) {
            LOGGER.warn(COULD_NOT_FIND_TRANSITION_WITH_ID + transitionId);
            throw new ClientApiOperationException(COULD_NOT_FIND_TRANSITION, Response.status(Response.Status.NOT_FOUND).build());
        }

        if (transition == null) {
            LOGGER.warn(COULD_NOT_FIND_TRANSITION_WITH_ID + transitionId);
            throw new ClientApiOperationException(COULD_NOT_FIND_TRANSITION, Response.status(Response.Status.NOT_FOUND).build());
        }
        // The checks run in a fixed order, each with its own status: a wrong type or a non-Apple
        // platform gives 400, and an inactive transition gives 410 (GONE).
        if (TransitionType.enroll != transition.getTransitionType()) {
            LOGGER.warn("could not process get mobileconfig, because " + transition + " is not an enrollment transition");
            throw new ClientApiOperationException("transition is not an enrollment transition", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (!transition.getDevice().getOs().isIosPlatform() && !transition.getDevice().getOs().isMacOsPlatform()) {
            LOGGER.warn("could not process get mobileconfig, because " + transition + " belongs not to an ios device");
            throw new ClientApiOperationException("device is not an ios device", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            LOGGER.info("could not process get mobileconfig, because " + transition + " is not active");
            throw new ClientApiOperationException("transition is not active", Response.status(Response.Status.GONE).build());
        }


        Device device = transition.getDevice();
        Customer customer = device.getDeviceGroup().getCustomer();

        // A new random challenge is created on every call and saved as a server-side device
        // property, and the same string is embedded in the profile below, so each fetch writes a
        // new value under that property name.
        String scepChallenge = UUID.randomUUID().toString();
        device.setProperty("SCEP iOS MDM challenge", scepChallenge, DevicePropertyType.server);
        // The customer's configured server FQDN property is turned into the server URL written
        // into the profile.
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        String apnsTopic = null;
        char[] keyStorePwd = null;

        // Customer-specific key material, passed to the APNs keystore helper and the customer-CA
        // signer; the finally block zeroes it, so nothing may keep using it after this method
        // returns.
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        // Starts as an empty array so the finally block can wipe it without a null check when no
        // trustful signing keystore is configured.
        char[] trustfulSigningPw = new char[0];
        String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
        // The catch block below also covers building this stream, so a failure while preparing it
        // also ends in the server-error response.
        try (
                final InputStream in =  new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64));
                ) {
            String publicCertB64;
            APNSKeystoreTools apnsKeystoreTools = new APNSKeystoreTools(customer, customerKey);
            apnsTopic = apnsKeystoreTools.getPushTopic();

            KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
            // The PKCS12 CA keystore is opened with the Base64 text of the customer key as its
            // password; keyStorePwd is declared outside the try so the finally block can wipe it.
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
            caKeyStore.load(in, keyStorePwd);

            // Only the certificate under this alias is used; a missing alias makes getCertificate
            // return null, and the getEncoded call then fails into the catch block.
            X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
            publicCertB64 = Base64.encodeBase64String(caCert.getEncoded());

            String mobileConfig = null;

            // Is it a MacOS platform?
            if (device.getOs().isMacOsPlatform()) {
                // Generate a MacOS MDM bootstrap profile
                mobileConfig = EnrollmentUtils.generateMacOsMdmBootstrapProfile(customerFqdn,
                        device, apnsTopic, scepChallenge, publicCertB64, config.getCoreWebsiteCaCertificate());
            } else {
                // Generate an iOS MDM bootstrap profile
                mobileConfig = EnrollmentUtils.generateIosMdmBootstrapProfile(customerFqdn,
                        device, apnsTopic, scepChallenge, publicCertB64, config.getCoreWebsiteCaCertificate());
            }

            // The profile text is encoded as UTF-8 before signing, so the signature covers exactly
            // these bytes.
            byte[] data = StringUtils.getBytesUtf8(mobileConfig);
            // sign data with trustful signing keystore (if configured)
            KeyStore trustfulSigningKeystore = config.getCoreTrustfulSigningKeyStore();
            // The customer-CA signature is only the fallback; when a trustful keystore exists, its
            // password is fetched here and wiped in the finally block.
            if(trustfulSigningKeystore != null) {
                trustfulSigningPw = config.getCoreTrustfulSigningKeyStorePassword();
                data = SignatureTools.signDataWithGivenKeystore(data, trustfulSigningKeystore, trustfulSigningPw);
            } else {
                // Sign the data with customer specific CA
                data = SignatureTools.signDataWithCustomerCa(data, customer, customerKey);
            }
            LOGGER.info("successfully processed the mobile config request of " + device);
            // The signed bytes go out with the Apple configuration-profile media type, and
            // getMobileConfig later casts this entity back to byte[].
            return Response.ok(data, "application/x-apple-aspen-config").build();
        } catch (Exception e) {
            // Any failure is logged and not propagated, so the method falls through to the 500
            // response at the end.
            LOGGER.error("could not create bootstrap mobile config for " + device, e);
        } finally {
            // Runs on success and on failure alike, overwriting the customer key with zeros and
            // both password arrays with 'x'.
            Arrays.fill(customerKey, (byte) 0);
            Arrays.fill(trustfulSigningPw, 'x');
            // Null when the failure happened before the keystore password was derived.
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }
        return Response.serverError().build();
    }

    /**
     * finds an active transition for the given device and type
     * @param device the target device
     * @param transitionType the requested transition type
     * @return the active transition or null if none could be found
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(final Device device, final TransitionType transitionType) {
        // Declared MANDATORY, so it must be called inside an existing transaction. The named query
        // takes the device ID, the requested type and the set of active states as param1 to
        // param3.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", transitionType);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        // Exactly one match is required. No match and an ambiguous result, for example two active
        // enrollment transitions for one device, both return null.
        if (result != null && result.size() == 1) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * creates the pki for the customer the transition belongs to if necessary
     * @param transitionId the transition
     * @throws CertificateException if the pki could not be created
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void createPkiIfNecessary(final Long transitionId) throws CertificateException {
        LOGGER.debug("createPkiIfNecessary()");
        Transition transition = em.find(Transition.class, transitionId);
        // A missing transition is only logged and the method returns normally; getMobileConfig
        // then goes on, and its processGetMobileConfig call fails with 404, which is reported as
        // the ERROR code.
        if(transition == null){
            LOGGER.warn(COULD_NOT_FIND_TRANSITION_WITH_ID + transitionId);
        } else {
            try {
                // Any failure from the PKI helper, checked or unchecked, is wrapped in a
                // CertificateException, which getMobileConfig treats as final and does not retry.
                CustomerUtils.createPkiIfNecessary(transition.getCustomer(), config);
            } catch (Exception e) {
                LOGGER.error("could not create PKI for " + transition.getCustomer(), e);
                throw new CertificateException("could not create PKI for " + transition.getCustomer(), e);
            }
        }
    }

    // Resolves an enrollment token to a signed profile for the requested platform and returns a
    // result object instead of throwing; a blank or malformed token is rejected before any
    // transition lookup.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public MobileConfigResultDTO getMobileConfig(String token, OsPlatform osPlatform) {
        if (org.apache.commons.lang3.StringUtils.isBlank(token)) {
            return new MobileConfigResultDTO(false, "", ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }

        // Accepts at most 20 letters or digits, so "abc-123" fails on the hyphen; as with a blank
        // token, the rejected value is not echoed back and the DTO gets "" instead.
        if (token.length() > MAX_TOKEN_LENGTH || !org.apache.commons.lang3.StringUtils.isAlphanumeric(token)) {
            return new MobileConfigResultDTO(false, "", ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }

        // The token must map to exactly one transition: none gives TOKEN_INVALID, and several give
        // ERROR so that an ambiguous token never picks one of them.
        List<Transition> transitions =  enrollmentWizard.getTransitionsForEnrollmentToken(token);
        if (transitions.isEmpty()) {
            LOGGER.debug("could not find transition for enrollment token \"" + token + "\"");
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }
        if (transitions.size() > 1) {
            LOGGER.warn("found "+ transitions.size() +" transitions for enrollment token \"" + token + "\", rejecting request");
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_ERROR);
        }
        if (TransitionType.enroll != transitions.get(0).getTransitionType()) {
            LOGGER.warn("could not enroll iOS device because "+ transitions.get(0) +" is not an enrollment transition");
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }
        if (!transitions.get(0).getDevice().getOs().isIosPlatform() && !transitions.get(0).getDevice().getOs().isMacOsPlatform()) {
            LOGGER.info("could not process get mobileconfig, because " + transitions.get(0) + " does not belong to an iOS device or macOS device");
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }
        // Runs after the iOS/macOS check, so here only a mismatch between the two Apple platforms
        // is left, such as a macOS device requested as iOS, which yields the wrong-platform code.
        if (!transitions.get(0).getDevice().getOs().getPlatform().equals(osPlatform)) {
            LOGGER.info("os platform does not match with device os platform");
            return new MobileConfigResultDTO(false, token, ENROLL_WRONG_OS_PLATFORM);
        }
        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transitions.get(0).getStatus())) {
            LOGGER.info("could not process get mobileconfig, because " + transitions.get(0) + " is not active");
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_TOKEN_INVALID);
        }

        // PKI creation is retried: a CertificateException ends the method at once, while any other
        // exception leads to another attempt. For example, two unchecked failures followed by a
        // success carry on to profile generation on the third pass.
        boolean pkiFinal = false;
        int pkiAttempts = 0;
        while (!pkiFinal) {
            pkiAttempts++;
            try {
                createPkiIfNecessary(transitions.get(0).getTransitionId());
                pkiFinal = true;
            } catch (CertificateException e) {
                // We weren't able to get a ca certificate
                LOGGER.error("could not get ca certificate for transition with id " + transitions.get(0).getTransitionId(), e);
                return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_ERROR);
            } catch(Exception e) {
                // The counter is raised before each attempt, so the first two other failures loop
                // again and the third returns ERROR.
                if (pkiAttempts > 2) {
                    LOGGER.error("could not get ca certificate for transition with id " + transitions.get(0).getTransitionId(), e);
                    return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_ERROR);
                }
            }
        }

        // A non-200 response and a thrown ClientApiOperationException (missing, wrong or inactive
        // transition) both become the ERROR code; the response's own status is only logged.
        try {
            Response resp = processGetMobileConfig(transitions.get(0).getTransitionId());
            if (resp.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("could not generate mobileconfig, status is " + resp.getStatus());
                return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_ERROR);
            }
            // On a 200 response, processGetMobileConfig has set the signed byte array as the
            // entity, so this cast holds.
            return new MobileConfigResultDTO((byte[]) resp.getEntity());
        } catch (ClientApiOperationException e) {
            LOGGER.error("could not generate mobileconfig", e);
            return new MobileConfigResultDTO(false, token, ENROLL_IOS_BY_TOKEN_ERROR);
        }
    }

    /**
     * sets the enrollment wizard
     * @param enrollmentWizard the enrollmentWizard
     */
    public void setEnrollmentWizard(final EnrollmentWizard enrollmentWizard) {
        // Overwrites the injected wizard that getMobileConfig uses to look up transitions for a
        // token.
        this.enrollmentWizard = enrollmentWizard;
    }
}
