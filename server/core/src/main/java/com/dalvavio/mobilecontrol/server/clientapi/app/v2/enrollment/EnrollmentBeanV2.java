package com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json.AppInfoJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json.SecondaryAppCheckinRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.enrollment.json.SecondaryAppCheckinResponseJson;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Implementation of an API enrollment.
 * <p>
 * The enrollment token is not required.
 * </p>
 */
@Stateless(name = "EnrollmentBeanV2")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentBeanV2 implements Serializable {

    /**
     * Max length of ActiveSync ID
     */
    private static final int MAX_LENGTH_ACTIVE_SYNC_ID = 32;

    /**
     * Prefix of the ActiveSync ID
     */
    private static final String SOPH_ACTIVE_SYNC_ID_PREFIX = "soph";


    private static final long serialVersionUID = -1564695608706051797L;
    @Inject
    private Logger logger;
    @PersistenceContext
    private EntityManager em;
    @Inject
    ServerInformation serverInformation;

    @EJB
    private MdmSystemConfiguration config;

    @Inject
    protected Event<ErrorEvent> errorEvent;

    public Response getSupportedApis(String enrollmentToken) {
        // we do not check enrollment token here, anybody can request a list of supported API versions
        return Response
                .ok("{\"supported_api\":{\"enrollment\":[\"v1\",\"v2\"]}}", MediaType.APPLICATION_JSON_TYPE)
                .build();
    }


    /**
     * Enroll a secondary app
     * <p>
     * This method runs in a new transaction.
     * </p>
     *
     * @param deviceId  database id of the device
     * @param signature signature over the whole content of the json data string
     * @param data      json data string
     * @return a {@link javax.ws.rs.core.Response}
     * @throws ClientApiOperationException in case of bad request or internal server error
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response enrollSecondaryApp(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        // These checks must run before em.find. JPA throws IllegalArgumentException for a null
        // primary key, and an empty body would otherwise be hashed and checked.
        if (deviceId == null) {
            throw new ClientApiOperationException("could not enroll secondary app, device id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (signature == null || signature.isEmpty()) {
            throw new ClientApiOperationException("could not enroll secondary app, signature is missing"
                    , Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (data == null || data.length < 1) {
            throw new ClientApiOperationException("could not enroll secondary app, request data is missing"
                    , Response.status(Response.Status.BAD_REQUEST).build());
        }

        Device device = em.find(Device.class, deviceId);
        if (device == null) {
            throw new ClientApiOperationException("could not enroll secondary app, could not find a device with id "
                    + deviceId, Response.status(Response.Status.BAD_REQUEST).build());
        }

        // throws ClientApiOperationException with response UNAUTHORIZED if signature is wrong
        // or the device has no client cert
        validateSignature(device, data, signature);

        // Parsing happens only after the signature has been verified, so an unsigned or forged
        // body never reaches Jackson.
        SecondaryAppCheckinRequestJson requestJson = parseData(data, device, SecondaryAppCheckinRequestJson.class);

        // prepare response object, this object will be sent as json string in the response body
        SecondaryAppCheckinResponseJson responseJson = new SecondaryAppCheckinResponseJson();

        // An identifier that is null or not one of the known values never sets the flag in the
        // check. It fails there with NOT_ACCEPTABLE before the license or the identifier branches
        // are reached.
        checkIfDeviceHasAppRelatedPolicyAssignment(device, requestJson.getAppIdentifier());

        // Device has policy assignments that are related to the requested app, proceed with enrollment

        Customer customer = device.getDeviceGroup().getCustomer();

        // The license is checked only after the app-related assignment check, so a device without
        // such an assignment gets NOT_ACCEPTABLE even when the license is also missing.
        if (!customer.getAdvancedLicense()) {
            throw new ClientApiOperationException("could not enroll secondary app, customer is missing advanced license"
                    , Response.status(Response.Status.FORBIDDEN).build());
        }
        // The customer's configured server FQDN is turned into the customer-specific base URL used
        // for the client API URL below.
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue(
                "core.ServerFqdn"));

        // set response values
        responseJson.setDeviceId(String.valueOf(device.getDeviceId()));
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        // The server version is reported with an "SMC " prefix.
        responseJson.setServerVersion("SMC " + serverInformation.getServerVersion());

        // on android, add push and Samsung SAFE configuration from server config
        AppInfoJson appInfo = new AppInfoJson();
        // Non-Android devices get an empty AppInfoJson without push or Samsung SAFE settings.
        if (device.getOs().isAndroidPlatform()) {
            AppInfoJson.GCMConfiguration gcmConfiguration = new AppInfoJson.GCMConfiguration();
            gcmConfiguration.setSenderId(config.getCoreGCMProjectId());
            appInfo.setGcmConfiguration(gcmConfiguration);

            SamsungSafeConfiguration samsungSafeConfiguration = new SamsungSafeConfiguration();
            samsungSafeConfiguration.setLicenseKey(config.getCoreSamsungSafeVendorKey());
            appInfo.setSamsungSafeConfiguration(samsungSafeConfiguration);
        }

        StringBuilder clientApiUrl = new StringBuilder(EnrollmentUtils
                .generateClientApiUrl(customerFqdn, device.getDeviceId()));
        // The URL always ends with "/", and for smsec, sse, ssw and 3rd the app identifier
        // follows, e.g. "<client api url>/sse". For smc nothing is appended, so its URL keeps the
        // trailing slash.
        clientApiUrl.append("/");

        if ("smsec".equals(requestJson.getAppIdentifier())) {

            clientApiUrl.append("smsec");

            responseJson.setSmsecApp(appInfo);
            // This changes the managed device's assignments inside the REQUIRES_NEW transaction of
            // this request. The change is persisted only when that transaction commits.
            unassignAppConfigPolicies(device, "smsec config profile");

        } else if ("sse".equals(requestJson.getAppIdentifier())) {
            clientApiUrl.append("sse");

            responseJson.setSseApp(appInfo);
            unassignAppConfigPolicies(device, "sse config profile");
            // Only sse check-ins create an ActiveSync ID. Other apps leave the property as it is.
            generateSSEActiveSyncIDIfNeeded(device);

        } else if ("ssw".equals(requestJson.getAppIdentifier())) {
            clientApiUrl.append("ssw");

            responseJson.setSswApp(appInfo);
            unassignAppConfigPolicies(device, "ssw config profile");

        } else if ("3rd".equals(requestJson.getAppIdentifier())) {
            clientApiUrl.append("3rd");

            responseJson.setThirdApp(appInfo);
            unassignAppConfigPolicies(device, "3rd party config profile");

        } else if ("smc".equals(requestJson.getAppIdentifier())) {
            responseJson.setSmcApp(appInfo);

        } else {
            throw new ClientApiOperationException("could not enroll secondary app, unsupported secondary app identifier "
                    + requestJson.getAppIdentifier(),
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // set customer specific api url
        responseJson.setUrl(clientApiUrl.toString());

        Response response = Response.ok(responseJson, "application/json").build();

        logger.info("successfully processed the secondary app enroll check in request of app "
                + requestJson.getAppIdentifier() + " for device " + device);

        return response;
    }

    /**
     * check if a device has at least one active assignment that contains the necessary profile property for the app
     *
     * @param device        the device
     * @param appIdentifier identifier of secondary app as it is send by the client app in enrollment json
     * @throws ClientApiOperationException in case of no app related policy assignments
     */
    public void checkIfDeviceHasAppRelatedPolicyAssignment(Device device, String appIdentifier) throws ClientApiOperationException {
        // check if device has at least one active assignment that contains the necessary profile property for the app
        boolean foundAtLeastOneValidAssignment = false;
        // "3rd" and "smc" need no policy assignment. Only smsec, sse and ssw require a matching
        // configuration in at least one assignment.
        if ("3rd".equals(appIdentifier) ||
                "smc".equals(appIdentifier)) {
            foundAtLeastOneValidAssignment = true;
        } else {
            for (AssignedObject assignedObject : device.getAssignedObjects()) {
                // Assignments whose assigned object is null are skipped. The first matching
                // assignment ends the search.
                if (assignedObject.getAssigned() != null) {
                    if ("smsec".equals(appIdentifier)) {
                        if (ManagedObjectUtils.containsSmsecConfiguration(assignedObject.getAssigned())) {
                            foundAtLeastOneValidAssignment = true;
                            break;
                        }
                    } else if ("sse".equals(appIdentifier)) {
                        if (ManagedObjectUtils.containsDalvavioContainerSseConfig(assignedObject.getAssigned())) {
                            foundAtLeastOneValidAssignment = true;
                            break;
                        }
                    } else if ("ssw".equals(appIdentifier)) {
                        if (ManagedObjectUtils.containsDalvavioContainerSswConfig(assignedObject.getAssigned())) {
                            foundAtLeastOneValidAssignment = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!foundAtLeastOneValidAssignment) {
            throw new ClientApiOperationException("could not enroll secondary app, could not find any app related policy assignment for device with id "
                    + device.getDeviceId(),
                    Response.status(Response.Status.NOT_ACCEPTABLE).build());
        }
    }


    /**
     * set the value for the given key in the active assigned objects of the device to <code>null</code>
     *
     * @param device            the device
     * @param assignedObjectKey key of the app config profile in the active assigned objects
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void unassignAppConfigPolicies(Device device, String assignedObjectKey) {
        // set the entry in assigned objects to null
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // The key is kept with a null value rather than removed. Entries that never had the
            // key are left untouched.
            if (assignedObject.getActiveAssignedObjects().containsKey(assignedObjectKey)) {
                assignedObject.getActiveAssignedObjects().put(assignedObjectKey, null);
            }
        }
    }

    /**
     * generates an active sync id for sse if it does not exist
     *
     * @param device the device
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void generateSSEActiveSyncIDIfNeeded(Device device) {
        // A missing or empty property both count as absent. An existing ID is kept, so repeated
        // sse check-ins do not change it.
        if (device.getPropertyValue("ActiveSync ID SSE") == null ||
                device.getPropertyValue("ActiveSync ID SSE").isEmpty()) {

            String deviceId = String.valueOf(device.getDeviceId());
            // The ID is always 32 characters: the "soph" prefix, then random lowercase letters and
            // digits, then the device id. For device id 12345 the random part is 32 - 4 - 5 = 23
            // characters, giving 4 + 23 + 5 = 32.
            String activeSyncId = SOPH_ACTIVE_SYNC_ID_PREFIX +
                    StringUtils.generateRandomStringOfLowerCaseLettersAndDigits(MAX_LENGTH_ACTIVE_SYNC_ID
                            - SOPH_ACTIVE_SYNC_ID_PREFIX.length() - deviceId.length()) + deviceId;

            device.setProperty("ActiveSync ID SSE",
                    activeSyncId, DevicePropertyType.server);
        }
    }

    /**
     * parse json in to an object
     *
     * @param data   byte[] from request body
     * @param device the device
     * @param t      the output Class<T>
     * @param <T>    the type
     * @return T, the deserialized object
     * @throws ClientApiOperationException parse failed
     */
    public <T> T parseData(byte[] data, Device device, Class<T> t) throws ClientApiOperationException {
        // parse body string to json object
        try {
            // A default ObjectMapper rejects unknown JSON fields. Any parse failure, including
            // that one, is reported as a bad body parameter.
            ObjectMapper om = new ObjectMapper();
            return om.readValue(data, t);
        } catch (Exception e) {
            // parsing of json string of received message failed
            logger.error("could not parse received JSON from " + device, e);
            // The error goes back in the JSON body with status 200, not as an HTTP error status.
            // The same applies to every ClientApiError response in this class.
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json")
                    .build();
            throw new ClientApiOperationException("could not parse received JSON from " + device,
                    response);
        }
    }


    /**
     * loads the client certificate of a device
     *
     * @param device the device
     * @return the Certificate
     * @throws ClientApiOperationException if the device has no client certificate or it cannot be loaded
     */
    public Certificate loadClientCertificate(Device device) throws ClientApiOperationException {

        Certificate clientCert = null;

        String certB64 = device.getPropertyValue("Client SMC App certificate");
        if (certB64 != null && !certB64.isEmpty()) {
            try {
                // The certificate is stored base64-encoded in a device property. Any decode or
                // parse failure is logged, raised as a HIGH severity ErrorEvent and answered as
                // unauthorized.
                clientCert = CertTools.getCertFromByteArray(Base64.decodeBase64(certB64));
                return clientCert;

            } catch (Exception e) {
                // The same random id is written to the log and to the ErrorEvent, so the two can
                // be matched.
                final String errid = UUID.randomUUID().toString();
                final String error = "could not load client certificate for " + device;
                logger.error("[id=" + errid + "] " + error, e);
                errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(),
                        null, device, ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));

                Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                        .build();
                throw new ClientApiOperationException(error, response);
            }

        } else {
            // A device with no stored certificate cannot authenticate any signed request.
            logger.warn("could not authenticate " + device + ", because device has no client certificate");
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                    .build();
            throw new ClientApiOperationException("device has no client certificate", response);
        }
    }

    /**
     * Validates the signature and creates exceptions and response object in case of failures
     *
     * @param device    the {@link Device}
     * @param data      the received json data string, the signature is related to this data
     * @param signature the received signature
     */
    protected void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
        logger.debug("validateSignature()");

        if (data == null) {
            String error = "given data is null, signature cannot be validated";
            logger.error(error);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        // loadClientCertificate either returns a certificate or throws.
        Certificate clientCert = loadClientCertificate(device);

        if (clientCert == null) {
            String error = "could not load client certificate of " + device;
            logger.warn(error);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        // decrypt signature of received data  with client cert
        String expectedHash = null;
        String receivedHash = null;
        try {
            // build sha256 from received data
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            // The expected hash is the lowercase or uppercase hex form produced by byteToHexStr
            // over exactly the received bytes. Any re-encoding of the body before this point would
            // break the match.
            expectedHash = StringUtils.byteToHexStr(digest.digest());

        } catch (NoSuchAlgorithmException e) {
            final String errid = UUID.randomUUID().toString();
            final String error = "could not create sha256 over received status data content";
            logger.error("[id=" + errid + "] " + error, e);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getDeviceGroup().getCustomer().getName(),
                    null, device, ErrorEvent.Severity.HIGH, error, ErrorEvent.ErrorCategory.OTHER, errid));
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        try {
            // initialize cipher for RSA/ECB/PKCS1Padding
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, clientCert);
            // Decrypting with the certificate's public key recovers whatever the client encrypted
            // with its private key. The client must therefore encrypt the bare 32-byte SHA-256
            // digest of the body. A value wrapped in any other structure decrypts to different
            // bytes and never equals the expected hash.
            byte[] decrypted = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(signature));
            receivedHash = StringUtils.byteToHexStr(decrypted);

        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
            logger.error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);

        } catch (Exception e) {
            String error = "could not decrypt received mdm signature from " + device;
            logger.warn(error, e);
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json")
                    .build();
            throw new ClientApiOperationException(error, response);
        }

        logger.debug("expected hash is \"" + expectedHash + "\", received hash is \"" + receivedHash + "\"");

        // Both sides are rendered by the same byteToHexStr, so the comparison is independent of
        // hex letter case. A null or empty decryption result is always rejected.
        if (receivedHash != null && !receivedHash.isEmpty() && receivedHash.equals(expectedHash)) {
            return;
        }

        logger.warn("could not authenticate " + device + ", expected hash is \"" + expectedHash
                + "\", received hash is \"" + receivedHash);
        Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
        throw new ClientApiOperationException("signature is wrong", response);
    }
}
