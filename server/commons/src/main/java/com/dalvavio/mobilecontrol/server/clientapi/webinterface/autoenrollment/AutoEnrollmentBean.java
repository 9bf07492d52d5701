/*
 * Handles iOS enrollment requests that arrive as signed property lists, either as Apple
 * Configurator auto enrollment (found by customer id and device group uuid) or as DEP enrollment
 * (found by serial and its assigned DEP profile, optionally with Basic credentials). Both flows
 * check the signature, parse UDID, serial and product, delete the customer's earlier devices with
 * the same UDID, persist a new corporate iOS device and register it as an endpoint in the central
 * system. createResponseForAutoEnrollmentRequest then takes the id of that stored device and
 * returns a signed bootstrap profile carrying a fresh SCEP challenge. It needs the device from a
 * prepare call whose new transaction has already committed. License checking and per-customer PKI
 * creation are offered alongside.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.endpoints.BasicEndpointService;
import com.dalvavio.mobilecontrol.server.commons.endpoints.EndpointService;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.license.LicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.login.dep.DepLoginService;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.security.auth.login.LoginException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.jboss.logging.Logger;

/**
 * Methods without their own attribute run with no transaction under this class default. The
 * REQUIRES_NEW methods start a fresh transaction and suspend any transaction of the caller. Calls
 * through "this" bypass the container proxy, so the protected and private helpers always run
 * inside the transaction of whichever public method called them.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class AutoEnrollmentBean {

    private static final Logger LOGGER = Logger.getLogger(AutoEnrollmentBean.class);

    /**
     * MessageFormat templates: {0} is the serial and {1} the customer id. MessageFormat formats
     * the Long through the locale's number format, so an id of 12345 may be written with grouping,
     * such as "12,345".
     */
    private static final String COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11 = "could not find an apple dep device with serial \"{0}\" and customer id {1}";
    private static final String APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1 = "apple dep device has no valid profile assigned with serial \"{0}\" and customer id {1}";

    /**
     * Keys read from the parsed request dictionary. The UDID key is also used as the name of the
     * device property that deleteDevicesWithSameUdid searches for.
     */
    private static final String PROPERTY_UDID = "UDID";
    private static final String PROPERTY_SERIAL = "SERIAL";
    private static final String PROPERTY_PRODUCT = "PRODUCT";
    private static final String PROPERTY_LANGUAGE = "LANGUAGE";

    /**
     * Removed from the Authorization header value before Base64 decoding in the DEP flow.
     */
    private static final String BASIC_HEADER_FIELD_PREFIX = "Basic ";

    /**
     * Container-managed persistence context. New devices and newly authenticated external or cloud
     * users are persisted through it inside the surrounding REQUIRES_NEW transaction.
     */
    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private LicenseDAO licenseList;

    @Inject
    private DeviceCreator deviceCreator;

    @Inject
    private AppleDepDeviceDAO appleDepDeviceDAO;

    @Inject
    private DepLoginService depLoginService;

    /**
     * The qualifier picks which EndpointService implementation is injected. Both prepare methods
     * use it to create the central endpoint for a new device.
     */
    @Inject
    @BasicEndpointService
    private EndpointService endpointService;

    @Inject
    CustomerDAO customerDAO;

    @Inject
    DeviceDAO deviceDAO;

    /**
     * validates incoming request for an iOS auto enrollment and creates an device entry with its origin serial and udid information.
     *
     * @param customerId from endpoint
     * @param uuid       from endpoint target
     * @param data       plist as byte[]
     * @return device object
     * @throws ClientApiOperationException in case of invalid request or an unexpected server error
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForAutoEnrollment(Long customerId, String uuid, byte[] data) throws ClientApiOperationException {

        LOGGER.debug("prepareDeviceForAutoEnrollment()");

        // Null and empty checks run first and return 400. Only after them are the signature check
        // (403) and the plist parsing (400) done in parseRequestData.
        this.isRequestValid(customerId, uuid, data);

        final IOSEnrollmentRequest request = this.parseRequestData(data);

        LOGGER.info("handle ios auto enrollment request for " + request);

        // The group is looked up before anything is deleted. An unknown uuid or a group with auto
        // enrollment disabled therefore rejects the request and leaves existing devices in place.
        final DeviceGroup deviceGroup = this.searchDeviceGroup(customerId, uuid);

        // Throws 403 if a stored device with this UDID has a different serial. Otherwise every
        // matching device is deleted before the new one is created.
        this.deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial());

        final Device device = deviceCreator.create(OsPlatform.ios);
        device.setDeviceGroup(deviceGroup);
        // The name is product and serial joined by a space. For example, product "iPad7,5" and
        // serial "ABC123" give "iPad7,5 ABC123".
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple Configurator auto-enrolled");
        // Stored as a device-type property under the same key that deleteDevicesWithSameUdid
        // queries. A later enrollment of the same hardware therefore finds and replaces this
        // entry.
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);
        // Email and phone number are set to empty strings, not left unset.
        device.setEmail("");
        device.setPhonenumber("");
        // The device is persisted before the endpoint call, so the endpoint service receives a
        // persisted device. An endpoint failure is reported as 500; the original exception is only
        // logged at trace level.
        this.em.persist(device);

        // create endpoint object in central system
        try {
            this.endpointService.createEndpoint(device);
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            LOGGER.trace(e);
            throw new ClientApiOperationException("could not create endpoint on central.", Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        return device;
    }

    /**
     * generates the response for the requesting iOS device with the signed MDM bootstrap profile
     *
     * @param deviceId of the device entry in database
     * @return response with the signed bootstrap profile or a server error
     * @throws ClientApiOperationException if the device could not be found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response createResponseForAutoEnrollmentRequest(Long deviceId) throws ClientApiOperationException {

        LOGGER.debug("createResponseForAutoEnrollmentRequest()");

        // Looks the device up inside this new transaction. It only finds devices whose creating
        // transaction has already committed, for example one returned by
        // prepareDeviceForAutoEnrollment.
        final Device device = this.em.find(Device.class, deviceId);

        if (device == null) {
            throw new ClientApiOperationException("create not create response for ios auto enrollment because created device could not be found", Response.status(Response.Status.FORBIDDEN).build());
        }

        // The customer is reached through the device's group. This assumes the device has a group
        // with a customer, as both prepare methods set.
        final Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();

        final Customer customer = this.customerDAO.getById(customerId, Customer_.customerProperties);

        // A random UUID string becomes the SCEP challenge. It is stored on the device as a server
        // property and also embedded in the profile.
        final String scepChallenge = UUID.randomUUID().toString();

        device.setProperty("SCEP iOS MDM challenge", scepChallenge, DevicePropertyType.server);
        // Uses the numeric string form of true. The DEP flow stores its own flags with
        // parseStringText instead.
        device.setProperty("iOS auto enrolled device", BooleanParser.parseStringNumber(true), DevicePropertyType.server);
        // The device was loaded by em.find, so these property and state changes are written at
        // commit. The generic catch below returns a response instead of rethrowing, so they are
        // committed even when building the profile fails.
        device.setManagedState(ManagedState.enrolling);

        final String customerFqdn = this.config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        String apnsTopic = null;
        // Per-customer key. It is passed to the APNS keystore tools and to customer-CA signing,
        // and its Base64 form is the password of the customer CA PKCS12 store. It is overwritten
        // in the finally block.
        final byte[] customerKey = this.config.generateCustomerSpecificKey(customer.getCustomerId());
        byte[] mobileConfigBytes = null;
        char[] keyStorePwd = null;
        // Starts as an empty array so the finally block can overwrite it without a null check when
        // no trustful signing keystore is configured.
        char[] trustfulSigningPw = new char[0];
        String publicCertB64 = null;
        try {
            final APNSKeystoreTools apnsKeystoreTools = new APNSKeystoreTools(customer, customerKey);
            apnsTopic = apnsKeystoreTools.getPushTopic();

            // get customer ca
            final String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");

            final KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
            // The PKCS12 password is the Base64 text of the customer key. keyStorePwd is only
            // assigned here, which is why the finally block checks it for null.
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();

            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
            // Reads the CA certificate by alias. A missing alias or a non-X509 entry fails at the
            // cast or at getEncoded, and the generic catch turns that into a 500.
            final X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");

            publicCertB64 = Base64.encodeBase64String(caCert.getEncoded());

            // The profile is built from the customer server URL, the device, the APNS push topic,
            // the SCEP challenge, the customer CA certificate in Base64 and the configured website
            // CA certificate.
            final String mobileConfig = EnrollmentUtils.generateIosMdmBootstrapProfile(customerFqdn, device,
                    apnsTopic, scepChallenge, publicCertB64, this.config.getCoreWebsiteCaCertificate());

            final KeyStore trustfulSigningKeystore = this.config.getCoreTrustfulSigningKeyStore();

            // Chooses the signer. The configured trustful signing keystore and its password are
            // used when present; otherwise the profile is signed with the customer's own CA using
            // the customer key.
            if (trustfulSigningKeystore != null) {
                trustfulSigningPw = this.config.getCoreTrustfulSigningKeyStorePassword();
                mobileConfigBytes = SignatureTools.signDataWithGivenKeystore(StringUtils.getBytesUtf8(mobileConfig),
                        trustfulSigningKeystore, trustfulSigningPw);
            } else {
                mobileConfigBytes = SignatureTools.signDataWithCustomerCa(StringUtils.getBytesUtf8(mobileConfig),
                        customer, customerKey);
            }

            // Sent with the content type of an Apple configuration profile.
            return Response.ok(mobileConfigBytes, "application/x-apple-aspen-config").build();
        } catch (final Exception e) {
            LOGGER.error(String.format("%s: %s", "could not create bootstrap mobile config for " + device, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return Response.serverError().build();
        } finally {
            // Runs on every exit path and overwrites the customer key and the password arrays this
            // method used.
            Arrays.fill(customerKey, (byte) 0);
            Arrays.fill(trustfulSigningPw, 'x');

            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }
    }

    /**
     * Returns the result of SignatureTools checking both the signature and its trust chain against
     * the Apple trust store from the configuration. parseRequestData calls it before parsing
     * anything.
     */
    public boolean validateSignature(byte[] data) {
        if (SignatureTools.validateSignatureAndTrustWithGivenTruststore(data, this.config.getCoreAppleTrustStore())) {
            return true;
        }
        return false;
    }

    /**
     * DEP variant. Instead of a group uuid, the target group comes from the DEP profile assigned
     * to the device's serial, and a user login may be required before the device is created.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForDepEnrollment(Long customerId, String authorization, byte[] data)
            throws ClientApiOperationException, NotAuthorizedException, LoginException {

        LOGGER.debug("prepareDeviceForDepEnrollment()");

        // Checks customer id and data, verifies the signature, parses the plist and requires a
        // non-empty serial, failing with 400 or 403.
        final IOSEnrollmentRequest request = this.verifyAndReturnRequest(customerId, data);

        LOGGER.info("handle ios auto enrollment request for " + request);

        User assignedUser = null;
        // The lookup uses only the serial. The customer check follows separately below.
        final AppleDepDevice appleDepDevice = this.appleDepDeviceDAO.findBySerialNumber(request.getSerial());

        // A missing DEP record and a record owned by another customer get the same message and 403
        // status, so the response does not tell the two cases apart. Only the log shows the
        // difference.
        if (appleDepDevice == null) {
            throw new ClientApiOperationException(MessageFormat.format(COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11, request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());

        } else if (!appleDepDevice.getCustomer().getCustomerId().equals(customerId)) {
            LOGGER.error("apple dep device has been found, but customer differs");
            throw new ClientApiOperationException(MessageFormat.format(COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11, request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        final AppleDepProfile appleDepProfile = appleDepDevice.getDepProfile();

        // Without a profile, or with a profile that has no device group, there is no target group,
        // and the request is refused with 403.
        if ((appleDepProfile == null) || (appleDepProfile.getDeviceGroup() == null)) {
            throw new ClientApiOperationException(MessageFormat.format(APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1, request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        // Credentials are only checked when the profile requires user authentication. Otherwise
        // assignedUser stays null and the device gets no user and an empty email.
        if (appleDepProfile.isUserAuthentication()) {

            LOGGER.info("DEP authentication required");

            if ((authorization == null) || authorization.isEmpty()) {
                throw new NotAuthorizedException("credentials required/invalid");
            }

            // A null, empty or "none" user management mode on the customer means no login can
            // succeed, so the request is refused before the header is decoded.
            final String userAuthMode = appleDepDevice.getCustomer().getPropertyValue("general.usermanagement.mode");
            if ((userAuthMode == null) || userAuthMode.isEmpty() || userAuthMode.equals("none")) {
                LOGGER.warn("User wants to authenticate, but there is no usermanagement mode configured");
                throw new NotAuthorizedException("credentials required/invalid");
            }

            String username = null;
            char[] password = null;
            try {
                // Every occurrence of "Basic " is removed, not just a leading one. The rest is
                // Base64-decoded as UTF-8 and split on ":" into username and password. The
                // username ends at the first colon, and all text after that colon becomes the password.
                // If the second token is missing, NoSuchElementException is thrown and the generic
                // catch below turns it into NotAuthorizedException.
                final String b64Auth = new String(Base64.decodeBase64(authorization.replace(BASIC_HEADER_FIELD_PREFIX, "")), StandardCharsets.UTF_8);
                StringTokenizer st = new StringTokenizer(b64Auth, ":");
                username = st.nextToken();
                // For example, "alice:s3cret" yields username "alice", remaining text ":s3cret"
                // and password "s3cret".
                password = st.nextToken("").substring(1).toCharArray();
                st = null;

                if ((username == null) || username.isEmpty()) {
                    LOGGER.error("Username is missing");
                    throw new NotAuthorizedException("credentials required/invalid");
                }

                // Reached with an empty password when the decoded header ends right after the
                // first colon. For example, "alice:" leaves ":" as the remaining text, and
                // substring(1) makes it empty.
                if ((password == null) || (password.length == 0)) {
                    LOGGER.error("Password is missing");
                    throw new NotAuthorizedException("credentials required/invalid");
                }

                // Filled by authenticateDepUser on success. The first element the iterator returns
                // becomes the device's user; a HashSet has no defined order if it holds more than
                // one.
                final Set<User> userSet = new HashSet<>();

                if (!this.depLoginService.authenticateDepUser(appleDepDevice.getCustomer(), username, password, userSet)) {
                    LOGGER.error("credentials wrong");
                    throw new NotAuthorizedException("credentials required/invalid");
                } else {
                    LOGGER.info("valid login of " + username);
                    assignedUser = userSet.iterator().next();
                }
            } catch (final LoginException e) {
                LOGGER.debug(e);
                throw new NotAuthorizedException("credentials required/invalid");
            } catch (final NotAuthorizedException e) {
                throw e;
            } catch (final Exception e) {
                LOGGER.debug(e);
                throw new NotAuthorizedException("credentials required/invalid");
            } finally {
                // The password characters are overwritten on every exit path, including the
                // failure cases above.
                if (password != null) {
                    Arrays.fill(password, ' ');
                }
            }
        }

        // Deletion happens only after authentication succeeds, so a failed login leaves existing
        // devices with this UDID untouched.
        this.deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial());

        final DeviceGroup deviceGroup = appleDepProfile.getDeviceGroup();

        final Device device = this.deviceCreator.create(OsPlatform.ios);
        device.setDeviceGroup(deviceGroup);
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple DEP enrolled");
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);

        if (assignedUser == null) {
            device.setEmail("");
        } else {
            device.setEmail(assignedUser.getEmail());
        }

        // External or cloud users returned by the login without a database id are persisted first.
        // This way the device is linked to a stored user entity.
        if ((assignedUser != null) && ((assignedUser instanceof ExternalUser) || (assignedUser instanceof CloudUser)) && (assignedUser.getUserId() == null)) {
            this.em.persist(assignedUser);
        }

        device.setPhonenumber("");
        // Server properties mark the device as DEP-enrolled and record whether the client is to be
        // installed afterwards, both in the text form of the boolean.
        device.setProperty("AppleDepEnrollment", BooleanParser.parseStringText(true), DevicePropertyType.server);
        device.setProperty("AppleDepEnrollmentInstallSmcClient", BooleanParser.parseStringText(appleDepProfile.isInstallClientAfterEnrollment()), DevicePropertyType.server);

        if (appleDepProfile.getTaskBundle() != null) {
            // The task bundle is recorded by its managed object id as a string, and only when the
            // profile has one.
            device.setProperty("AppleDepEnrollmentInstallTaskBundleId", appleDepProfile.getTaskBundle().getManagedObjectId().toString(), DevicePropertyType.server);
        }

        device.setUser(assignedUser);

        // Links the DEP record to the new device before the device is persisted in this
        // transaction.
        appleDepDevice.setDevice(device);
        this.em.persist(device);

        try {
            // Same endpoint handling as the auto-enrollment flow: failures become a 500
            // ClientApiOperationException.
            this.endpointService.createEndpoint(device);
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            LOGGER.trace(e);
            throw new ClientApiOperationException("could not create endpoint on central.", Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        return device;
    }

    /*
     * if there's a device with same UDID in database, it has to be deleted;
     * a device with same UDID but a different serial rejects the request.
     */
    protected void deleteDevicesWithSameUdid(Long customerId, String udid, String serial) throws ClientApiOperationException {

        LOGGER.debug("deleteDevicesWithSameUdid()");

        // The named query is scoped to the customer. The parameters are property name, property
        // value and customer id, so devices of other customers with the same UDID are not touched.
        final TypedQuery<Device> tq = this.em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
        tq.setParameter("param1", PROPERTY_UDID);
        tq.setParameter("param2", udid);
        tq.setParameter("param3", customerId);

        final List<Device> result = tq.getResultList();

        LOGGER.info("found " + result.size() + " devices with udid \"" + udid + "\" for customer with id " + customerId);

        for (final Device device : result) {

            // Devices without a "SerialNumber" property are deleted without a comparison. The
            // comparison ignores case, so request serial "abc123" matches a stored "ABC123".
            if ((device.getPropertyValue("SerialNumber") != null)
                    && !serial.equalsIgnoreCase(device.getPropertyValue("SerialNumber"))) {
                LOGGER.warn("received enrollment request for udid \"" + udid + "\" and serial \"" + serial
                        + ", but this does not to " + device + " with same udid and serial \""
                        + device.getPropertyValue("SerialNumber") + "\"");
                // Throws on the first mismatch. Devices earlier in the list have already been
                // passed to deleteWithOwnTransaction by then.
                throw new ClientApiOperationException("udid and serial does not match to device in database",
                        Response.status(Response.Status.FORBIDDEN).build());
            }

            try {
                // Each device is deleted by id with "system" as the acting name. Any of the listed
                // failures is wrapped with its cause into a 500 response.
                this.deviceDAO.deleteWithOwnTransaction(device.getDeviceId(), "system", true);
            } catch (ExternalServiceIOException | PersistenceOperationException | ConcurrentModificationException
                    | ObjectNotFoundException | ExternalServicePreconditionException e) {
                throw new ClientApiOperationException("could not remove existing device with same UDID: \"" + udid + "\" from DB",
                        e, Response.serverError().build());
            }
        }
    }

    protected DeviceGroup searchDeviceGroup(Long customerId, String uuid) throws ClientApiOperationException {

        LOGGER.debug("searchDeviceGroup()");

        final TypedQuery<DeviceGroup> tq = this.em.createNamedQuery("DeviceGroup.selectByEnrollmentUUID", DeviceGroup.class);
        // Restricts the group lookup to the requesting customer.
        tq.setParameter("param1", customerId);
        // The uuid gets a leading "%/". With a LIKE comparison this matches any stored enrollment
        // URL whose last path segment is the whole uuid.
        tq.setParameter("param2", "%/" + uuid);
        DeviceGroup result = null;

        try {
            // getSingleResult throws NoResultException when no group matches, which becomes 403.
            // More than one match raises NonUniqueResultException, a PersistenceException, which
            // becomes 500.
            result = tq.getSingleResult();
        } catch (final NoResultException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid
                    + "\" and customer id " + customerId, e, Response.status(Response.Status.FORBIDDEN).build());
        } catch (final PersistenceException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid
                    + "\" and customer id " + customerId, e, Response.serverError().build());
        }

        // A group is found but refused with 403 when auto enrollment is turned off for it.
        if (!result.getAutoEnrollmentEnabled()) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because matching device group has auto enrollment disabled", Response.status(Response.Status.FORBIDDEN).build());
        }

        return result;
    }

    /**
     * Presence checks only, each failing with 400. The content of data is checked later, in
     * parseRequestData.
     */
    private void isRequestValid(Long customerId, String uuid, byte[] data) throws ClientApiOperationException {

        LOGGER.debug("isRequestValid()");

        if (customerId == null) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because customer id is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        if ((uuid == null) || uuid.isEmpty()) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because device group uuid is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        if ((data == null) || (data.length == 0)) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * DEP requests carry no group uuid, so only customer id and data are checked before parsing. A
     * serial is then required to be non-empty, since the DEP record is looked up by it.
     */
    protected IOSEnrollmentRequest verifyAndReturnRequest(Long customerId, byte[] data) throws ClientApiOperationException {

        LOGGER.debug("isDepRequestValid()");

        if (customerId == null) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, because customer id is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        if ((data == null) || (data.length == 0)) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        final IOSEnrollmentRequest request = this.parseRequestData(data);

        if ((request.getSerial() == null) || request.getSerial().isEmpty()) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        return request;
    }

    /*
     * parse plist XML for udid, serial and product information
     */
    private IOSEnrollmentRequest parseRequestData(byte[] data) throws ClientApiOperationException {

        LOGGER.debug("parseRequestData()");

        NSDictionary dict = null;

        // The signature is checked on the raw bytes before any parsing, and a failure is 403
        // rather than 400.
        if (!this.validateSignature(data)) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because signature could not be validated", Response.status(Response.Status.FORBIDDEN).build());
        }

        try {
            // The signature envelope is stripped and the remaining bytes are parsed. The cast sits
            // inside the try, so a root object that is not a dictionary also ends as a 400 parse
            // error.
            final NSObject content = PropertyListParser.parse(SignatureTools.stripSignature(data));
            dict = (NSDictionary) content;
        } catch (final Exception e) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request", e, Response.status(Response.Status.BAD_REQUEST).build());
        }

        // UDID, serial and product are each required and fail with 400 when absent. Values are
        // taken with toString, which for plist strings gives their text.
        final NSObject udid = dict.get(PROPERTY_UDID);

        if (udid == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, udid is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        final NSObject serial = dict.get(PROPERTY_SERIAL);

        if (serial == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, serial is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        final NSObject product = dict.get(PROPERTY_PRODUCT);

        if (product == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, product is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        // Language is optional; when it is absent the request holds null for it.
        final NSObject language = dict.get(PROPERTY_LANGUAGE);

        if (language == null) {
            return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), null);
        }

        return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), language.toString());
    }

    /**
     * Throws only when a limit is reached and the device is both unsaved (no id) and has no user.
     * For example, with a maximum of 100 and 100 licenses used, a new device without a user is
     * refused, while the same device with an id or a user passes.
     */
    public void checkSaveAllowed(final Device device) throws NoMoreDevicesAllowedException {

        // Unboxes the customer id reached through the device's group, so the device needs a group
        // with a customer.
        final long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        final long licUsed = this.licenseList.countUsedLicenses();
        final long licCuUsed = this.licenseList.countUsedLicenses(Long.valueOf(customerId));
        final Long licMax = this.config.getTransitionsUser();
        Long licCuMax = device.getDeviceGroup().getCustomer().getSmcLicenses();

        boolean increasing = false;

        // A missing global license maximum refuses every device, whatever the counts.
        if (licMax == null) {
            throw new NoMoreDevicesAllowedException("No more devices allowed, license is invalid");
        }

        // A customer without its own license limit is treated as unlimited. Long.MAX_VALUE means
        // the per-customer comparison never triggers.
        if (licCuMax == null) {
            licCuMax = Long.MAX_VALUE;
        }

        // if the device is not yet in DB, has no user and all licenses are used,
        // it is not added
        if (((licUsed >= licMax) || (licCuUsed >= licCuMax)) && (
                (device.getDeviceId() == null) && (device.getUser() == null))) {
            increasing = true;
        }

        if (increasing) {
            throw new NoMoreDevicesAllowedException("No more devices allowed, please upgrade your server license.");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPkiIfNecessary(Long customerId) throws CertificateException {

        LOGGER.debug("createPkiIfNecessary()");

        // Loads the customer with its properties.
        final Customer customer = this.customerDAO.getById(customerId, Customer_.customerProperties);

        // An unknown customer id is only logged, and the method returns without an exception.
        if (customer == null) {
            LOGGER.warn("could not find customer with id " + customerId);
            return;
        }

        try {

            // The customer is saved only when CustomerUtils reports that it created PKI material.
            // An existing PKI leaves the customer unchanged.
            if (CustomerUtils.createPkiIfNecessary(customer, this.config)) {
                this.customerDAO.save(customer, "system");
            }
        } catch (final Exception e) {
            LOGGER.error(String.format("%s: %s", "could not create PKI for " + customer, e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);
            throw new CertificateException("could not create PKI for " + customer, e);
        }
    }

    /**
     * Immutable holder for the values parsed from the request plist. UDID, serial and product are
     * always set by parseRequestData, while language may be null.
     */
    public static class IOSEnrollmentRequest {

        private final String udid;
        private final String serial;
        private final String productName;
        private final String language;

        public IOSEnrollmentRequest(final String udid, final String serial, final String productName,
                                    final String language) {
            this.udid = udid;
            this.serial = serial;
            this.productName = productName;
            this.language = language;
        }

        public String getUdid() {
            return this.udid;
        }

        public String getSerial() {
            return this.serial;
        }

        public String getProductName() {
            return this.productName;
        }

        @Override
        public String toString() {
            // Fields that are null are left out. For example, udid "U", serial "S", product "P"
            // and no language give "IOSEnrollmentRequest [udid=U, serial=S, productName=P]".
            final StringBuilder builder = new StringBuilder();
            builder.append("IOSEnrollmentRequest [");
            if (this.udid != null) {
                builder.append("udid=");
                builder.append(this.udid);
                builder.append(", ");
            }
            if (this.serial != null) {
                builder.append("serial=");
                builder.append(this.serial);
                builder.append(", ");
            }
            if (this.productName != null) {
                builder.append("productName=");
                builder.append(this.productName);
            }
            if (this.language != null) {
                builder.append("language=");
                builder.append(this.language);
            }
            builder.append("]");
            return builder.toString();
        }

        public String getLanguage() {
            return this.language;
        }
    }
}
