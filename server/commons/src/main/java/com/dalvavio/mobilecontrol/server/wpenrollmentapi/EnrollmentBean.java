/*
 * Serves the Windows device enrollment endpoints, plus the download of a provisioning package.
 * Discovery returns the policy and token service addresses under the configured enrollment base.
 * The policy and token requests authenticate by finding enrollment transitions whose stored user
 * or email and password match the request. The token request then checks the device OS against the
 * requested device type and opens the customer's RA and CA PKCS12 stores with a key derived per
 * customer. It signs the device CSR, stores the client certificate and fresh OMA-DM credentials on
 * the device, and answers with a security token. createPkiIfNecessary uses the same lookup to make
 * sure the customer's PKI exists, and handleGetPPKGFile builds a package for an active enrollment
 * transition once its UUID matches.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition_;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.EnrollmentProtocolUtils;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.GetPoliciesRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.GetPoliciesResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.SecurityTokenRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.SecurityTokenResponse;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.WinPhoneSecurityTokenFactory;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.WIMEnrollmentBakery;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.WIMEnrollmentBakeryException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.jboss.logging.Logger;

/**
 * This EJB handles Windows Phone enrollment.
 *
 */
@Stateless(name = "WpEnrollmentBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentBean {

    /**
     * Compared with the device type the client sends in the token request, to reject devices whose
     * OS does not fit the transition's device.
     */
    private static final String DEVICE_TYPE_WINDOWS_PHONE = "WindowsPhone";

    private static final Logger LOGGER = Logger.getLogger(EnrollmentBean.class);

    /**
     * Supplies the enrollment base URL, the per-customer key, the certificate validity and the
     * customer server URL.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Finds enrollment transitions by pairs of stored property values, optionally within one
     * customer.
     */
    @Inject
    private TransitionDAO transitionDAO;

    @Inject
    private CustomerDAO customerDAO;

    /**
     * Processes a transition after handleService marks it failed.
     */
    @Inject
    private TransitionStateHandler transitionStateHandler;
    /**
     * Builds the provisioning package bytes served by handleGetPPKGFile.
     */
    @Inject
    private WIMEnrollmentBakery wimBakery;

    /**
     * Handles discovery request.
     *
     * @param req request
     * @return response
     */
    public Response handleDiscoveryRequest(DiscoveryRequest req) {
        // The base URL is read once per request, so a configuration change takes effect on the
        // next discovery.
        String enrollmentUrl = config.getCoreWinPhoneEnrollmentUrl(null);
        // Adds a trailing slash so the service names become path segments: a base ending in
        // "enroll" becomes "enroll/PolicyService.svc" rather than "enrollPolicyService.svc".
        if (!enrollmentUrl.endsWith("/")) {
            enrollmentUrl = enrollmentUrl + "/";
        }
        String policyServiceUrl = enrollmentUrl + "PolicyService.svc";
        String serviceUrl = enrollmentUrl + "Service.svc";
        String resp = DiscoveryResponse.createDiscoverResponse(req.getMessageId(), policyServiceUrl, serviceUrl);
        // Marks the reply private so shared caches do not keep it, and sets Content-Length from
        // the length of the response string.
        return Response.ok(resp).cacheControl(CacheControl.valueOf("private")).header("Content-Length", resp.length()).build();
    }

    /**
     * Handles get policies request.
     *
     * @param req request
     * @return response
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePolicyService(GetPoliciesRequest req) {
        // Only the GetPolicies action is served here; any other action gets a bare 400 with no
        // protocol body.
        if (!req.getAction().endsWith("/IPolicy/GetPolicies")) {
            LOGGER.error("encountered unsupported action \"" + req.getAction() + "\" for Windows Phone enrollment request of type PolicyService");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        List<Transition> transitions;

        try {
            // Without a customer name, the user value is tried first as enrollment email and then
            // as enrollment user, each paired with the password. With a customer name, only the
            // enrollment user is matched, and only within that customer.
            if (req.getCustomerName() == null) {
                transitions = transitionDAO.listByTwoProperties("enrollmentEmail", req.getUser(), "enrollmentPassword", req.getPassword());
                if (transitions == null || transitions.isEmpty()) {
                    transitions = transitionDAO.listByTwoProperties("enrollmentUser", req.getUser(), "enrollmentPassword", req.getPassword());
                }
            } else {
                transitions = transitionDAO.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser", req.getUser(), "enrollmentPassword", req.getPassword());
            }
        } catch (PersistenceOperationException e) {
            LOGGER.error("database error while retrieving transition list", e);
            // A database error is handled as "no match", so the client gets an authentication
            // error rather than a server error.
            transitions = null;
        }

        // Any number of matches of one or more is accepted here, unlike handleService, which needs
        // exactly one.
        if (transitions != null && !transitions.isEmpty()) {
            String resp = GetPoliciesResponse.createGetPoliciesResponse(req.getMessageId());
            return Response.ok(resp).cacheControl(CacheControl.valueOf("private")).header("Content-Length", resp.length()).build();
        } else {
            LOGGER.error("could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
            // Authentication failures are still sent with HTTP 200, and the error is carried in
            // the protocol body.
            return Response.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate user")).build();
        }
    }

    /**
     * Handles security token request.
     *
     * @param req request
     * @return response
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleService(SecurityTokenRequest req) {
        // Only actions ending in "wstep" are served; others get a bare 400.
        if (!req.getAction().endsWith("wstep")) {
            LOGGER.error("encountered unsupported action \"" + req.getAction() + "\" for Windows Phone enrollment request of type Service");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        List<Transition> transitions;
        try {
            if (req.getCustomerName() == null) {
                // The activation token fills the role the user name has in handlePolicyService;
                // the email-then-user fallback works the same way.
                transitions = transitionDAO.listByTwoProperties("enrollmentEmail", req.getActivationToken(), "enrollmentPassword", req.getPassword());
                if (transitions == null || transitions.isEmpty()) {
                    transitions = transitionDAO.listByTwoProperties("enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
                }
            } else {
                transitions = transitionDAO.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser",
                        req.getActivationToken(), "enrollmentPassword", req.getPassword());
            }
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not list transitions for windows phone enrollment", e);
            // Unlike the policy handler, a database error here ends in HTTP 500.
            return Response.serverError().build();
        }

        // Exactly one transition must match. Zero matches fail, and so do two or more, for example
        // the same credentials found under two customers when no customer name was sent.
        if (transitions == null || transitions.size() != 1) {
            LOGGER.error(
                    "could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
            return Response.ok(
                    EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate user"))
                    .build();
        }
        Transition transition = transitions.get(0);
        Device device = transition.getDevice();

        // A phone-platform device must report device type "WindowsPhone", and a desktop-platform
        // device must not. A device on any other OS passes this check.
        if ((device.getOs().isWinPhonePlatform() && !DEVICE_TYPE_WINDOWS_PHONE.equals(req.getDeviceType())) || (device.getOs().isWinDesktopPlatform()
                && DEVICE_TYPE_WINDOWS_PHONE.equals(req.getDeviceType()))) {
            LOGGER.error("could not enroll device, the os does not match with the enrollment transition");
            // The transition is marked completely failed with code -105 by "system" and handed to
            // the state handler. The method then returns normally, so these changes are kept with
            // this method's own transaction.
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -105, "system");
            transitionStateHandler.handleTransitionState(transition);
            return Response
                    .ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_AUTHENTICATION, "could not authenticate device os"))
                    .build();
        }

        // The customer is reloaded with its properties, because the PKCS12 stores are read from
        // customer properties.
        Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        // Declared outside the try so the finally block can wipe them on every exit path, early
        // returns included.
        byte[] key = null;
        char[] keyStorePwd = null;

        Certificate raCert;
        Certificate caCert;
        Certificate clientCert;
        try {
            // The per-customer key, as Base64 text, is the password for both the RA and the CA
            // store.
            key = config.generateCustomerSpecificKey(customer.getCustomerId());
            keyStorePwd = Base64.encodeBase64String(key).toCharArray();

            KeyStore raKeyStore = null;
            // The property holds a Base64-encoded PKCS12 store. Any exception while decoding,
            // loading or reading the "smc_ra" entry ends in a "PKI unavailable" error.
            String customerRaKeyStoreB64 = customer.getPropertyValue("X509_RA_PKCS12");
            try {
                raKeyStore = KeyStore.getInstance("PKCS12");
                raKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerRaKeyStoreB64)), keyStorePwd);
                raCert = raKeyStore.getCertificate("smc_ra");
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "could not load RA key store for " + customer, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);

                return Response.ok(
                        EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "PKI unavailable")).build();
            }


            // The CA store is kept as a KeyStore, not only its certificate, because it is passed
            // on to sign the CSR.
            KeyStore caKeyStore = null;
            String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
            try {
                caKeyStore = KeyStore.getInstance("PKCS12");
                caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
                caCert = caKeyStore.getCertificate("smc_ca");
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "could not load CA key store for " + customer, e.getMessage()));
                LOGGER.error("Stacktrace of caught error", e);
                return Response.ok(
                        EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "PKI unavailable")).build();
            }


            try {
                // The subject replaces whatever subject the CSR carries. For customer 7 and device
                // 42 at millisecond time T, it is "CN=winphone-mdm-7-42-T", so every certificate
                // issued for the same device gets a different subject.
                X500Name subject = new X500Name("CN=winphone-mdm-" + device.getDeviceGroup().getCustomer().getCustomerId() + "-" + device.getDeviceId() + "-"
                        + System.currentTimeMillis());
                // Signed with the CA store and the same password, for the validity set in the
                // configuration.
                byte[] clientCertBytes = CertTools
                        .signCSRWithOtherSubject(req.getCsr(), subject, config.getCoreWinPhoneCertValidity(), caKeyStore, keyStorePwd);
                clientCert = CertTools.getCertFromByteArray(clientCertBytes);

                // The certificate is stored as Base64 DER under the device property type, while
                // the OMA-DM secrets below use the server type.
                device.setProperty("Client WP MDM certificate", Base64.encodeBase64String(clientCert.getEncoded()), DevicePropertyType.device);

                // Each value is 16 random alphanumeric characters, taken as UTF-8 bytes and
                // Base64-encoded. Sixteen bytes encode to ceil(16/3)*4 = 24 characters.
                String clientUserName = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
                String clientPassword = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
                String clientNonce = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
                String serverPassword = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
                String serverNonce = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
                // Every device gets the same fixed server id; only the passwords and nonces differ
                // from device to device.
                String serverUserName = "SMC";
                device.setProperty("OmaDmClientUsername", clientUserName, DevicePropertyType.server);
                device.setProperty("OmaDmClientPassword", clientPassword, DevicePropertyType.server);
                device.setProperty("OmaDmClientNonce", clientNonce, DevicePropertyType.server);
                device.setProperty("OmaDmServerId", serverUserName, DevicePropertyType.server);
                device.setProperty("OmaDmServerPassword", serverPassword, DevicePropertyType.server);
                device.setProperty("OmaDmServerNonce", serverNonce, DevicePropertyType.server);
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "could not sign csr for client certificate for device \"" + device + "\"", e.getMessage()));
                LOGGER.error("Stacktrace of caught error", e);

                return Response.ok(EnrollmentProtocolUtils
                        .createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_CERTIFICATE_REQUEST, "Could not sign CSR")).build();
            }
        } finally {
            // Zeroes the derived key bytes and password characters whether the block returned,
            // threw, or finished normally.
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, '\0');
            }
        }

        try {
            // The token combines the device, the new client certificate, the RA and CA
            // certificates, the configuration and the client application version. Its UTF-8 bytes
            // are embedded in the response.
            WinPhoneSecurityTokenFactory tokenFactory = new WinPhoneSecurityTokenFactory(device, clientCert, raCert, caCert, config,
                    req.getApplicationVersion());
            String securityToken = tokenFactory.createSecurityToken();
            String resp = SecurityTokenResponse.createRequestSecurityTokenResponse(req.getMessageId(), securityToken.getBytes(StandardCharsets.UTF_8));
            return Response.ok(resp).cacheControl(CacheControl.valueOf("private")).header("Content-Length", resp.length()).build();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s",
                    "could not create response to Windows Phone enrollment request of type PolicyService for device \"" + device + "\"", e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);
            // Failures here answer with a plain HTTP 500, not a protocol error body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Creates PKI if necessary.
     * @param req   request
     * @throws CertificateException generic error
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPkiIfNecessary(SecurityTokenRequest req) throws CertificateException {
        LOGGER.debug("createPkiIfNecessary()");
        // only create PKI if hand shake with device was correct
        List<Transition> transitions;
        // Uses the same credential lookup as handleService. A database error returns silently with
        // no exception.
        try {
            if (req.getCustomerName() == null) {
                transitions = transitionDAO.listByTwoProperties("enrollmentEmail", req.getActivationToken(), "enrollmentPassword", req.getPassword());
                if (transitions == null || transitions.isEmpty()) {
                    transitions = transitionDAO.listByTwoProperties("enrollmentUser", req.getActivationToken(), "enrollmentPassword", req.getPassword());
                }
            } else {
                transitions = transitionDAO.listByTwoPropertiesAndCustomerName(req.getCustomerName(), "enrollmentUser",
                        req.getActivationToken(), "enrollmentPassword", req.getPassword());
            }
        } catch (PersistenceOperationException e) {
            LOGGER.error(String.format("%s: %s", "could not list transitions for windows phone enrollment", e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);
            return;
        }

        // The same exactly-one rule as handleService applies; otherwise the method returns without
        // creating anything.
        if (transitions == null || transitions.size() != 1) {
            LOGGER.error(
                    "could not authenticate user for action \"" + req.getAction() + "\" during Windows Phone enrollment request of type PolicyService");
            return;
        }

        Device device = transitions.get(0).getDevice();

        Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        try {
            // The customer utility decides whether PKI is needed. Because the method runs in its
            // own new transaction, what it creates is committed apart from any transaction of the
            // caller.
            CustomerUtils.createPkiIfNecessary(customer, config);
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "could not create PKI for " + customer, e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);
            // Any failure is wrapped as the one checked type this method declares.
            throw new CertificateException("could not create PKI for " + customer, e);
        }
    }

    /**
     * Handles PPKG creation request.
     * @param transitionId  transition id
     * @param uuid uuid
     * @return  response
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Response handleGetPPKGFile(Long transitionId, String uuid) {
        LOGGER.debug("handleGetPPKGFile()");

        Transition transition;
        try {
            // A database error answers 500, and an unknown id answers 404.
            transition = transitionDAO.getById(transitionId,Transition_.transitionProperties);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not load transition with id " + transitionId);
            LOGGER.error("Stacktrace of caught error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (ObjectNotFoundException e) {
            LOGGER.warn("could not find a transition with id " + transitionId);
            LOGGER.debug("Stacktrace of caught error", e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // A transition that exists but is not an active enrollment answers 404, the same as a
        // missing one.
        if (!TransitionUtils.isActiveEnrollmentTransition(transition)) {
            LOGGER.warn("transition with id " + transitionId + " is not an active enrollment t");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // A UUID mismatch also answers 404, so the caller cannot tell it apart from a missing
        // transition.
        if (!StringUtils.equals(uuid,transition.getPropertyValue("windowsEnrollmentUUID"))) {
            LOGGER.warn("windows enrollment uuid does not with the received uuid");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The customer is loaded with its properties, because its server URL and name go into the
        // package.
        Customer customer = customerDAO.getById(transition.getCustomer().getId(), Customer_.customerProperties);

        String fqdn = config.getCustomerizedServerUrl(customer);
        String secret = transition.getPropertyValue("enrollmentPassword");
        // Joins the customer name and enrollment user with the backslash sequence written in the
        // literal. Together with the enrollment password, these are the values that the
        // customer-scoped lookup in the enrollment endpoints matches.
        String upnName = customer.getName() + "\\\\" + transition.getPropertyValue("enrollmentUser");

        try {
            // The package embeds the credentials, the server address and the same UUID that was
            // checked above.
            byte[] ppkg = wimBakery.createEnrollmentImage(upnName,secret,fqdn, transition.getPropertyValue("windowsEnrollmentUUID"));
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            // replaceAll discards headers already set on the builder, so Cache-Control is repeated
            // in the map. The content type is set after replaceAll so that it is not discarded
            // too.
            CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            headers.add("Content-Disposition", "attachment; filename=\"DalvavioMobileControl.ppkg\";");
            headers.add("Content-Transfer-Encoding", "binary");
            // The package's byte count, so the download length is exact for this binary body.
            headers.add("Content-Length", ppkg.length);
            return Response.ok(ppkg).cacheControl(cacheControl)
                    .replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .build();
        } catch (WIMEnrollmentBakeryException e) {
            // The shared helper logs the known exception, and the client gets only a bare 500.
            ExceptionConstants.handleKnownException(LOGGER,e,"Failed creating WIM image");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

    }
}
