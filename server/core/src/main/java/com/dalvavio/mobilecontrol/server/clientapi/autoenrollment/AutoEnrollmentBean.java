/*
 * Handles iOS enrollment requests that arrive as signed property lists: Apple Configurator
 * auto-enrollment, which finds its device group by a UUID, and DEP enrollment, which finds the
 * device by its serial. Both prepare methods validate and parse the request, remove the customer's
 * earlier devices with the same UDID, then create and persist a new corporate iOS device in a new
 * transaction. The DEP path may first authenticate a user from a Basic authorization header and
 * assign that user to the device. createResponseForAutoEnrollmentRequest later loads a device by
 * id and answers with a signed bootstrap MDM profile built from the customer's APNs topic and CA
 * certificate. License checking and PKI creation are separate entry points.
 */
package com.dalvavio.mobilecontrol.server.clientapi.autoenrollment;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepDeviceGateway;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.DeletedDevice;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.tools.login.dep.DepLoginBean;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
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
 * Class-level NOT_SUPPORTED applies to methods without their own attribute when called through the
 * bean; the protected and private helpers are called directly from the REQUIRES_NEW methods, so
 * they share that method's transaction and entity manager.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class AutoEnrollmentBean {

    /**
     * MessageFormat pattern filled with the serial and customer id; it is used both for an unknown
     * serial and for a serial owned by another customer, so both cases give the same message and
     * 403 status.
     */
    private static final String COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11 =
            "could not find an apple dep device with serial \"{0}\" and customer id {1}";
    /**
     * Pattern for a DEP device whose profile is missing or has no device group, filled with serial
     * and customer id.
     */
    private static final String APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1 =
            "apple dep device has no valid profile assigned with serial \"{0}\" and customer id {1}";
    /**
     * Keys read from the request property list; UDID is also the name of the device property that
     * stores the UDID.
     */
    private static final String PROPERTY_UDID = "UDID";
    private static final String PROPERTY_SERIAL = "SERIAL";
    private static final String PROPERTY_PRODUCT = "PRODUCT";
    private static final String PROPERTY_LANGUAGE = "LANGUAGE";

    /**
     * Removed from the Authorization header before the remainder is Base64-decoded into
     * user:password.
     */
    private static final String BASIC_HEADER_FIELD_PREFIX = "Basic ";

    @Inject
    private Logger logger;

    /**
     * Changes to managed entities made here are written when the surrounding REQUIRES_NEW
     * transaction commits.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Supplies the customer server URL, the per-customer key and AES init vector, the server
     * license maximum and the website CA certificate.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Counts licenses in use, server-wide and per customer, for checkSaveAllowed.
     */
    @Inject
    private LicenseList licenseList;

    @Inject
    private DeviceCreator deviceCreator;

    @Inject
    private AppleDepDeviceGateway appleDepDeviceGateway;

    /**
     * Checks DEP credentials against the customer's user management and fills a set with the
     * matched user.
     */
    @EJB
    private DepLoginBean depLoginBean;


    /**
     * Runs in its own transaction, so the removal of older devices and the new device are
     * committed together when it returns, independent of any caller transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForAutoEnrollment(Long customerId, String uuid, byte[] data) throws
            ClientApiOperationException {
        logger.debug("prepareDeviceForAutoEnrollment()");
        // Only checks that customer id, group UUID and body are present; each missing value is a
        // 400.
        isRequestValid(customerId, uuid, data);
        IOSEnrollmentRequest request = parseRequestData(data);
        logger.info("handle ios auto enrollment request for " + request);

        // Looked up before any deletion, so an unknown UUID or a group with auto enrollment
        // disabled fails with 403 without removing existing devices.
        DeviceGroup deviceGroup = searchDeviceGroup(customerId, uuid);

        // Removes prior devices with the request's UDID, or aborts with 403 when one of them
        // carries a different serial.
        deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial());

        // create new device
        Device device = deviceCreator.create(OsPlatform.ios);
        device.setDeviceGroup(deviceGroup);
        // Name is product and serial joined by a space, e.g. product "iPad" and serial "ABC" give
        // "iPad ABC".
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple Configurator auto-enrolled");
        // Stored under the same property name that deleteDevicesWithSameUdid queries, so a later
        // enrollment with this UDID finds this device.
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);
        device.setEmail("");
        device.setPhonenumber("");

        em.persist(device);

        return device;
    }

    /**
     * An unknown device id is reported by throwing with a 403 response, while any failure while
     * building the profile is logged and answered as a plain 500 instead of thrown.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response createResponseForAutoEnrollmentRequest(Long deviceId) throws ClientApiOperationException {
        logger.debug("createResponseForAutoEnrollmentRequest()");

        Device device = em.find(Device.class, deviceId);
        if (device == null) {
            throw new ClientApiOperationException("create not create response for ios auto enrollment" +
                    " because created device could not be found", Response.status(Response.Status.FORBIDDEN).build());
        }

        // Requires the device to have a device group with a customer; the customer supplies the
        // FQDN property, APNs data and CA keystore.
        Customer customer = device.getDeviceGroup().getCustomer();

        // create challenge
        String scepChallenge = UUID.randomUUID().toString();
        device.setProperty("SCEP iOS MDM challenge", scepChallenge, DevicePropertyType.server);
        device.setProperty("iOS auto enrolled device", BooleanParser.parseStringNumber(true), DevicePropertyType.server);
        // Because the catch below swallows exceptions, the transaction still commits, so this
        // state and the challenge are saved even when a 500 is returned.
        device.setManagedState(ManagedState.enrolling);

        // get server fqdn
        String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue
                ("core.ServerFqdn"));
        // create mobile config for bootstrapping
        String apnsTopic = null;
        // Passed to the APNs keystore tools and the signer and, Base64-encoded, used as the CA
        // keystore password; it is zeroed in finally.
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        char[] keyStorePwd = null;
        String publicCertB64 = null;
        try {
            // get apns push topic
            APNSKeystoreTools apnsKeystoreTools = new APNSKeystoreTools(customer, customerKey,
                    config.getAesInitVector());
            apnsTopic = apnsKeystoreTools.getPushTopic();

            // get KeyStore for customer
            String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
            KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
            X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
            publicCertB64 = Base64.encodeBase64String(caCert.getEncoded());

            // The profile carries server FQDN, device id, push topic, SCEP challenge, customer CA
            // and the website CA certificate.
            String mobileConfig = EnrollmentUtils.generateIosMdmBootstrapProfile(customerFqdn, device.getDeviceId(),
                    apnsTopic, scepChallenge, publicCertB64, config.getCoreWebsiteCaCertificate());
            // sign the mobile config
            byte[] mobileConfigBytes = SignatureTools.signDataWithCustomerCa(StringUtils
                    .getBytesUtf8(mobileConfig), customer, customerKey);

            // Content type used for iOS configuration profiles.
            return Response.ok(mobileConfigBytes,  "application/x-apple-aspen-config")
                    .build();

        } catch (Exception e) {
            logger.error("could not create bootstrap mobile config for " +  device, e);
            return Response.serverError().build();

        } finally {
            // Wipes the key and the password copy whatever the outcome; the password array exists
            // only once the keystore step was reached, hence the null check.
            Arrays.fill(customerKey, (byte)0);
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }
    }

    /**
     * The device group comes from the DEP profile assigned to the serial rather than from a UUID,
     * and that profile decides whether a user must authenticate first; every missing or failed
     * authentication ends in NotAuthorizedException with the welcome message key and the request
     * language.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForDepEnrollment(Long customerId, String authorization, byte[] data) throws
            ClientApiOperationException, NotAuthorizedException, LoginException {
        logger.debug("prepareDeviceForDepEnrollment()");

        // Requires customer id, body and a non-empty serial; UDID and product are required by the
        // parser.
        IOSEnrollmentRequest request = verifyAndReturnRequest(customerId, data);

        logger.info("handle ios auto enrollment request for " + request);


        User assignedUser = null;
        // Found by serial alone; ownership is compared with customerId below.
        AppleDepDevice appleDepDevice = appleDepDeviceGateway.findBySerialNumber(request.getSerial());

        if (appleDepDevice == null) {
            throw new ClientApiOperationException(MessageFormat.format
                    (COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11,
                            request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        if (!appleDepDevice.getCustomer().getCustomerId().equals(customerId)) {
            logger.error("apple dep device has been found, but customer differs");
            throw new ClientApiOperationException(MessageFormat.format
                    (COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11 ,
                            request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        AppleDepProfile appleDepProfile = appleDepDevice.getDepProfile();
        // A device group is needed to place the new device, so a profile without one is refused as
        // well.
        if (appleDepProfile == null || appleDepProfile.getDeviceGroup() == null) {
            throw new ClientApiOperationException(MessageFormat.format
                    (APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1 ,
                            request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        // check if user needs to authenticate
        if (appleDepProfile.isUserAuthentication()) {
            logger.info("DEP authentication required");
            // An absent or empty header ends the request before any device is touched.
            if (authorization == null || authorization.isEmpty()) {
                // the welcome message is localized with the language from the request
                throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message",
                        request.getLanguage());
            }

            String userAuthMode = appleDepDevice.getCustomer().getPropertyValue("general.usermanagement.mode");
            // With no user management mode, or mode "none", no user can be checked, so the request
            // is refused the same way.
            if (userAuthMode == null || userAuthMode.isEmpty() || userAuthMode.equals("none")) {
                logger.warn("User wants to authenticate, but there is no usermanagement mode configured");
                throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message",
                        request.getLanguage());
            }

            String username = null;
            char[] password = null;
            try {
                // Every "Basic " occurrence is removed, the rest is Base64-decoded as UTF-8 and
                // split at the first colon: "user:pa:ss" yields user "user" and password "pa:ss";
                // text without a colon makes indexOf return -1, substring throws, and the catch
                // below turns that into NotAuthorizedException.
                String b64Auth = new String(Base64.decodeBase64(authorization.replace(BASIC_HEADER_FIELD_PREFIX,
                        "")), "UTF-8");
                // split at the first colon only, the password may contain colons
                int separatorIndex = b64Auth.indexOf(':');
                username = b64Auth.substring(0, separatorIndex);
                password = b64Auth.substring(separatorIndex + 1).toCharArray();

                // sanity check
                if (username == null || username.isEmpty()) {
                    logger.error("Username is missing");
                    throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message", request
                            .getLanguage());
                }
                if (password == null || password.length == 0) {
                    logger.error("Password is missing");
                    throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message", request
                            .getLanguage());
                }

                Set<User> userSet = new HashSet<>();
                if (!depLoginBean.authenticateDepUser(appleDepDevice.getCustomer(), username, password, userSet)) {
                    logger.error("credentials wrong");
                    throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message", request
                            .getLanguage());

                } else {
                    logger.info("valid login of " + username);
                    // Takes the first user that the successful authentication put into the set; an
                    // empty set would throw NoSuchElementException, which the generic catch maps
                    // to NotAuthorizedException.
                    assignedUser = userSet.iterator().next();
                }

            } catch (LoginException e) {
                logger.debug(e);
                throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message",
                        request.getLanguage());

            } catch (Exception e) {
                logger.debug(e);
                throw new NotAuthorizedException("apple_dep_userauthentication_welcome_message",
                        request.getLanguage());
            } finally {
                // Overwrites the password characters whether authentication succeeded or not.
                if (password != null) {
                    Arrays.fill(password, ' ');
                }
            }
        }

        // Older devices with this UDID are removed only after authentication passed, so a refused
        // login leaves them in place.
        deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial());

        DeviceGroup deviceGroup = appleDepProfile.getDeviceGroup();

        // create new device
        Device device = deviceCreator.create(OsPlatform.ios);
        device.setDeviceGroup(deviceGroup);
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple DEP enrolled");
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);

        // Without authentication the device gets an empty email and no user.
        if (assignedUser == null) {
            device.setEmail("");
        } else {
            device.setEmail(assignedUser.getEmail());
        }
        // an authenticated external user may be provided without having been saved in the database yet
        if (assignedUser != null && assignedUser instanceof ExternalUser && assignedUser.getUserId() == null) {
            em.persist(assignedUser);
        }

        device.setPhonenumber("");

        // flag UDID-enrollment as dep-enrollment
        device.setProperty("AppleDepEnrollment",
                BooleanParser.parseStringText(true), DevicePropertyType.server);
        // set flag to install client during enrollment
        device.setProperty("AppleDepEnrollmentInstallSmcClient",
                BooleanParser.parseStringText(appleDepProfile.isInstallClientAfterEnrollment()),
                DevicePropertyType.server);

        device.setUser(assignedUser);
        // Links the DEP record to the new device before the device is persisted.
        appleDepDevice.setDevice(device);
        em.persist(device);

        return device;
    }

    /**
     * Finds all devices of the customer whose UDID property equals udid and archives each as a
     * DeletedDevice before removing it; a device whose SerialNumber property differs from serial
     * ignoring case aborts with 403, while a device without SerialNumber is replaced on UDID
     * alone. serial must be non-null whenever any device matches, because equalsIgnoreCase is
     * called on it.
     */
    protected void deleteDevicesWithSameUdid(Long customerId, String udid, String serial) throws
            ClientApiOperationException {
        logger.debug("deleteDevicesWithSameUdid()");

        // get devices with same udid
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
        // Same literal as PROPERTY_UDID, the name under which new devices store their UDID.
        tq.setParameter("param1", "UDID");
        tq.setParameter("param2", udid);
        tq.setParameter("param3", customerId);

        List<Device> result = tq.getResultList();
        logger.info("found " + result.size() + " devices with udid \"" + udid + "\" for customer with id "
                + customerId);

        // delete devices with same udid and serial
        // we can delete devices with similar udid if there is no serial property
        for (Device device : result) {
            // Example: stored "abc123" with request "ABC123" passes; stored "XYZ" with request
            // "ABC123" throws, after devices earlier in the loop were already removed in the
            // persistence context.
            if (device.getPropertyValue("SerialNumber") != null
                    && !serial.equalsIgnoreCase(device.getPropertyValue("SerialNumber"))) {
                logger.warn("received enrollment request for udid \"" + udid + "\" and serial \"" + serial +
                        ", but this does not to " + device + " " +
                        "with same udid and serial \"" + device.getPropertyValue("SerialNumber")
                        + "\"");
                throw new ClientApiOperationException("udid and serial does not match to device in database",
                        Response.status(Response.Status.FORBIDDEN).build());
            }

            // Set before the DeletedDevice copy is built from this device.
            device.setUpdatedBy("system");
            DeletedDevice deletedDevice = new DeletedDevice(device);
            em.persist(deletedDevice);
            em.remove(device);
        }
    }

    /**
     * Finds the customer's single device group whose enrollment value ends in "/" plus uuid and
     * requires auto enrollment to be enabled on it.
     */
    protected DeviceGroup searchDeviceGroup(Long customerId, String uuid) throws ClientApiOperationException {
        logger.debug("searchDeviceGroup()");

        TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.selectByEnrollmentUUID", DeviceGroup.class);
        tq.setParameter("param1", customerId);
        // LIKE pattern, e.g. uuid "abc" gives "%/abc".
        tq.setParameter("param2", "%/" + uuid);

        DeviceGroup result = null;
        try {
            // No match is a 403; other persistence errors, including more than one match
            // (NonUniqueResultException is a PersistenceException), become a 500.
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid + "\" and" +
                    " customer id " + customerId, Response.status(Response.Status.FORBIDDEN).build());
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid + "\" and" +
                    " customer id " + customerId, e, Response.serverError().build());
        }

        if (!result.getAutoEnrollmentEnabled()) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, because matching " +
                    "device group has auto enrollment disabled",
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        return result;
    }

    /**
     * Presence checks only, signalling failure by throwing a 400; the body's content is checked
     * later by parseRequestData.
     */
    private void isRequestValid(Long customerId, String uuid, byte[] data) throws ClientApiOperationException {
        logger.debug("isRequestValid()");
        if (customerId == null) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, " +
                    "because customer id is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (uuid == null || uuid.isEmpty()) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, " +
                    "because device group uuid is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (data == null || data.length == 0) {
            throw new ClientApiOperationException("could not handle ios auto enrollment request, " +
                    "because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Needs no group UUID but parses the body and additionally rejects an empty serial with 400; a
     * missing serial is already rejected by the parser.
     */
    protected IOSEnrollmentRequest verifyAndReturnRequest(Long customerId, byte[] data)
            throws ClientApiOperationException {
        logger.debug("isDepRequestValid()");
        if (customerId == null) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, " +
                    "because customer id is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (data == null || data.length == 0) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, " +
                    "because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        IOSEnrollmentRequest request = parseRequestData(data);

        if (request.getSerial() == null || request.getSerial().isEmpty()) {
            throw new ClientApiOperationException("could not handle ios dep enrollment request, " +
                    "because request data is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }

        return request;
    }

    /**
     * Strips the signature wrapper, parses the property list and reads UDID, SERIAL and PRODUCT,
     * each required with 400 if missing; LANGUAGE is optional and becomes null when absent.
     */
    private IOSEnrollmentRequest parseRequestData(byte[] data) throws ClientApiOperationException {
        logger.debug("parseRequestData()");

        NSDictionary dict = null;
        try {
            NSObject content = PropertyListParser.parse(SignatureTools.stripSignature(data));
            // The cast sits inside the try, so a list whose root is not a dictionary is a 400 like
            // any signature or syntax error.
            dict = (NSDictionary) content;
        } catch (Exception e) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request", e,
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // parse UDID, Serial and Product
        NSObject udid = dict.get(PROPERTY_UDID);
        if (udid == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, udid is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        NSObject serial = dict.get(PROPERTY_SERIAL);
        if (serial == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, serial is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        NSObject product = dict.get(PROPERTY_PRODUCT);
        if (product == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, product is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        NSObject language = dict.get(PROPERTY_LANGUAGE);
        if (language == null){
            // Values are taken from the plist objects' toString.
            return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), null);
        } else {
            return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), language.toString());
        }
    }


    /**
     * Detaches all entities from the persistence context when the container discards this
     * instance.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        em.clear();
    }

    /**
     * Throws when a new, unassigned device would exceed the server-wide or the customer license
     * count; only devices with no id and no user are compared, a missing server maximum always
     * throws as an invalid license, and a missing customer maximum means unlimited.
     */
    public void checkSaveAllowed(Device device) throws NoMoreDevicesAllowedException {


        long customerId = device.getDeviceGroup().getCustomer().getCustomerId();

        long licUsed = this.licenseList.countUsedLicenses();
        long licCuUsed = this.licenseList.countUsedLicenses(customerId);
        Long licMax = this.config.getTransitionsUser();
        Long licCuMax = device.getDeviceGroup().getCustomer().getSmcLicenses();

        boolean increasing = false;

        if (licMax == null) {
            throw new NoMoreDevicesAllowedException("No more devices allowed, license is invalid");
        }

        if (licCuMax == null) {
            licCuMax = Long.MAX_VALUE;
        }

        // Example: server maximum 100 with 100 used blocks a new unassigned device; with 99 used
        // but the customer at 5 of 5 it is blocked too; an existing device or one with a user is
        // never blocked by the counts.
        if ((licUsed >= licMax || licCuUsed >= licCuMax) && device.getDeviceId() == null && device.getUser() == null) {
            increasing = true;
        }

        if (increasing) {
            throw new NoMoreDevicesAllowedException("No more devices allowed, please upgrade your server license.");
        }
    }

    /**
     * Loads the customer in a new transaction and delegates PKI creation; an unknown id only logs
     * a warning, while any failure during creation is rethrown as CertificateException.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPkiIfNecessary(Long customerId) throws CertificateException {
        logger.debug("createPkiIfNecessary()");

        Customer customer = em.find(Customer.class, customerId);
        if (customer == null) {
            logger.warn("could not find customer with id " + customerId);
        } else {
            try {
                CustomerUtils.createPkiIfNecessary(customer, config);
            } catch (Exception e) {
                logger.error("could not create PKI for " + customer, e);
                throw new CertificateException("could not create PKI for " + customer, e);
            }
        }
    }

    /**
     * Parsed values of one enrollment request, set once in the constructor and only read
     * afterwards; language may be null.
     */
    public static class IOSEnrollmentRequest {

        private String udid;
        private String serial;
        private String productName;
        private String language;

        public IOSEnrollmentRequest(String udid, String serial, String productName, String language) {
            super();
            this.udid = udid;
            this.serial = serial;
            this.productName = productName;
            this.language = language;
        }

        public String getUdid() {
            return udid;
        }

        public String getSerial() {
            return serial;
        }

        public String getProductName() {
            return productName;
        }

        /**
         * Lists only non-null fields, so absent values stay out of the log lines.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("IOSEnrollmentRequest [");
            if (udid != null) {
                builder.append("udid=");
                builder.append(udid);
                builder.append(", ");
            }
            if (serial != null) {
                builder.append("serial=");
                builder.append(serial);
                builder.append(", ");
            }
            if (productName != null) {
                builder.append("productName=");
                builder.append(productName);
            }
            if (language != null){
                builder.append("language=");
                builder.append(language);
            }
            builder.append("]");
            return builder.toString();
        }

        public String getLanguage() {
            return language;
        }
    }
}
