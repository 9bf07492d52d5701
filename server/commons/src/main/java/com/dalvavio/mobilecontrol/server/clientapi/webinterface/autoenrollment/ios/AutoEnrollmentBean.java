package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.ios;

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
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.endpoints.BasicEndpointService;
import com.dalvavio.mobilecontrol.server.commons.endpoints.EndpointService;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.login.autoenrollment.AutoEnrollmentLoginService;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Provides methods for checking and handling iOS auto enrollment requests.
 *
 */
@Stateless(name = "IosAutoEnrollmentBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class AutoEnrollmentBean {
    private static final Logger LOGGER = Logger.getLogger(AutoEnrollmentBean.class);
    private static final String COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11 = "could not find an apple dep device with serial \"{0}\" and customer id {1}";
    private static final String APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1 = "apple dep device has no valid profile assigned with serial \"{0}\" and customer id {1}";
    private static final String PROPERTY_UDID = "UDID";
    private static final String PROPERTY_SERIAL = "SERIAL";
    private static final String PROPERTY_PRODUCT = "PRODUCT";
    private static final String PROPERTY_LANGUAGE = "LANGUAGE";
    private static final String BASIC_HEADER_FIELD_PREFIX = "Basic ";
    @PersistenceContext
    private EntityManager em;
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private DeviceCreator deviceCreator;
    @Inject
    private AppleDepDeviceDAO appleDepDeviceDAO;
    @Inject
    private AutoEnrollmentLoginService loginService;
    @Inject
    @BasicEndpointService
    private EndpointService endpointService;
    @Inject
    CustomerDAO customerDAO;
    @Inject
    DeviceDAO deviceDAO;

    /**
     * Creates and returns a fully initialized instance of a device for upcoming registration.
     *
     * @param customerId     the customer id to which the device will belong
     * @param uuid           the uuid part of the enrollment url typed by the end user
     * @param requestContent the body content received on the wire
     * @return a fully initialized instance of a device for upcoming registration
     * @throws ClientApiOperationException if anything goes wrong. error message is not localized, thus it is not suitable to pass to the client.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForAutoEnrollment(Long customerId, String uuid, byte[] requestContent) throws ClientApiOperationException {
        // The steps run in order: validate input, parse, find the group, remove older devices with
        // the same UDID, create and persist, and finally create the endpoint. An earlier failure
        // skips all later steps.
        LOGGER.debug("prepareDeviceForAutoEnrollment()");

        // ensure the content in the request is valid
        isRequestValid(customerId, uuid, requestContent);

        // extract the content of the request
        final IOSEnrollmentRequest request = parseRequestData(requestContent);
        LOGGER.info("handle ios auto enrollment request for " + request);

        // search the assigned device group
        final DeviceGroup deviceGroup = searchDeviceGroup(customerId, uuid);

        // If there is a device already existing having the same UDID in the same customer then it's data
        // may possibly be moved to the newly creating new device chosen as recipient. If this happens
        // we must only delete the old device after successfully retrieving the data to transfer. The
        // retrieved recipient is then trustfully restored in persist call below.
        RecoverLostModeDTO recoveryLostModeData = null;
        // This must run before the new device is created. It can throw FORBIDDEN on a serial
        // mismatch, and it captures any lost-mode data before the old device is deleted.
        recoveryLostModeData = deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial(),null);

        // create and store the device entity
        final Device device = deviceCreator.create(OsPlatform.ios);
        device.setDeviceGroup(deviceGroup);
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple Configurator auto-enrolled");
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);
        device.setEmail("");
        device.setPhonenumber("");

        // if we have recovery-lost-mode-data transfer them to the new device
        if (recoveryLostModeData !=null){
            recoveryLostModeData.transferToDevice(device);
        }

        // The device is persisted before the endpoint is created. A failure there is rethrown as a
        // 500.
        em.persist(device);

        // create the endpoint on central
        try {
            endpointService.createEndpoint(device);
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            LOGGER.trace(e);
            throw new ClientApiOperationException(
                    "could not create endpoint on central.",
                    Response.status(
                            Response.Status.INTERNAL_SERVER_ERROR).build());
        }
        return device;
    }

    /**
     * Builds the signed bootstrap mobile config for the created device. Errors are returned as
     * HTTP error status codes.
     *
     * @param createdDeviceId the id of the created device
     * @return a Response with correct http status code
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response createResponseForAutoEnrollmentRequest(Long createdDeviceId) throws ClientApiOperationException {
        LOGGER.debug("createResponseForAutoEnrollmentRequest()");
        // search the newly created device
        Device createdDevice = em.find(Device.class, createdDeviceId);
        // A missing device is answered with FORBIDDEN rather than NOT_FOUND.
        if (createdDevice == null) {
            // Whatever has happened here, we should return a forbidden access.
            throw new ClientApiOperationException(
                    "create not create response for apple auto enrollment because created device could not be found",
                    Response.status(Response.Status.FORBIDDEN).build());
        }
        // The customer is reached through the device's group, so a device without a group or
        // customer fails here with an exception, not a FORBIDDEN.
        final Long customerId = createdDevice.getDeviceGroup().getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        // generate the scep challenge
        final String scepChallenge = UUID.randomUUID().toString();
        // store challenge and auto-enrollment info in device
        createdDevice.setProperty("SCEP iOS MDM challenge", scepChallenge, DevicePropertyType.server);
        createdDevice.setProperty("iOS auto enrolled device", BooleanParser.parseStringNumber(true),
                DevicePropertyType.server);
        // The device stays in the enrolling state until enrollment completes elsewhere.
        createdDevice.setManagedState(ManagedState.enrolling);
        // get servername
        final String serverName = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
        // generate apns topic
        String pushTopic = null;
        // These key bytes serve three purposes: the push-topic lookup, the CA keystore password
        // and, when no trustful signing keystore is set, signing with the customer CA. They are
        // cleared in the finally block.
        byte[] customerCaKeytStorePw = config.generateCustomerSpecificKey(customer.getCustomerId());
        char[] caKeyStorePw = null;
        // This starts empty and is only replaced when a trustful signing keystore exists. The
        // finally block clears it either way.
        char[] sigKeyStorePw = new char[0];
        String base64CaCert = null;

        try {
            pushTopic = new APNSKeystoreTools(customer, customerCaKeytStorePw).getPushTopic();
            // create the bootstrap-mobileconfig xml document
            String coreIssuedCustomerCa = customer.getPropertyValue("X509_CA_PKCS12");
            KeyStore customerCaKeyStore = KeyStore.getInstance("PKCS12");
            // The PKCS12 password is the Base64 text of the customer-specific key bytes, not the
            // raw bytes.
            caKeyStorePw = Base64.encodeBase64String(customerCaKeytStorePw).toCharArray();
            customerCaKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(coreIssuedCustomerCa)),
                    caKeyStorePw);
            // The certificate is read under the alias "smc_ca". If the keystore has no such entry,
            // the result is null and the exception ends up in the catch-all below.
            X509Certificate customerCaCert = (X509Certificate) customerCaKeyStore.getCertificate(
                    "smc_ca");
            base64CaCert = Base64.encodeBase64String(customerCaCert.getEncoded());
            final String mobileConfig;
            // The platform stored on the device picks the macOS bootstrap profile. Every other
            // platform gets the iOS profile.
            if (createdDevice.getOs().isMacOsPlatform()) {
                mobileConfig = EnrollmentUtils
                        .generateMacOsMdmBootstrapProfile(serverName, createdDevice, pushTopic,
                                scepChallenge, base64CaCert, config.getCoreWebsiteCaCertificate());
            } else {
                mobileConfig = EnrollmentUtils
                        .generateIosMdmBootstrapProfile(serverName, createdDevice, pushTopic,
                                scepChallenge, base64CaCert, config.getCoreWebsiteCaCertificate());
            }
            final byte[] mobileConfigSig;
            KeyStore trustfulSigningKeyStore = config.getCoreTrustfulSigningKeyStore();
            // A configured core trustful signing keystore takes precedence. Otherwise the profile
            // is signed with the customer CA.
            if (trustfulSigningKeyStore != null) {
                sigKeyStorePw = config.getCoreTrustfulSigningKeyStorePassword();
                mobileConfigSig = SignatureTools
                    .signDataWithGivenKeystore(mobileConfig.getBytes(StandardCharsets.UTF_8), trustfulSigningKeyStore, sigKeyStorePw);
            } else {
                mobileConfigSig = SignatureTools
                    .signDataWithCustomerCa(mobileConfig.getBytes(StandardCharsets.UTF_8), customer, customerCaKeytStorePw);
            }
            return Response.ok(mobileConfigSig, "application/x-apple-aspen-config").build();

        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s",
                            "could not create bootstrap mobile config for " + createdDevice, e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return Response.serverError().build();
        } finally {
            // The key material is cleared on both the success and the error path.
            CommonUtilities.clearByteArrays(customerCaKeytStorePw);
            CommonUtilities.clearCharArrays(sigKeyStorePw, caKeyStorePw);
        }
    }

    /**
     * Validates a signature by using the Apple trust store of the system.
     *
     * @param fileContent the file to verify
     * @return true, if and only if the file was signed by a certificate trusted by the Apple trust store
     * and the signed content was not modified.
     */
    public boolean validateSignature(byte[] fileContent) {
        // check the signature against Apple's trust store
        if (SignatureTools.validateSignatureAndTrustWithGivenTruststore(fileContent, config.getCoreAppleTrustStore())) {
            return true;
        }
        return false;
    }



    /**
     * Creates and returns a fully initialized instance of a device for upcoming registration.
     *
     * @param customerId the customer id to which the device will belong
     * @param basicUser Basic auth Header Value
     * @param requestContent the body content received on the wire
     * @return a fully initialized instance of a device for upcoming registration
     * @throws ClientApiOperationException if anything goes wrong. error message is not localized, thus
     * it is not suitable to pass to the client.
     * @throws NotAuthorizedException the provided @basicUser is not valid, incorrect or unparsable
     * @throws LoginException unexpected input in authentication routine
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Device prepareDeviceForDepEnrollment(Long customerId, String basicUser, byte[] requestContent)
            throws ClientApiOperationException, NotAuthorizedException, LoginException {
        LOGGER.debug("prepareDeviceForDepEnrollment()");

        // ensure the content in the request is valid
        IOSEnrollmentRequest request = verifyAndReturnRequest(customerId, requestContent);

        User assignedUser = null;

        LOGGER.info("handle dep enrollment request for " + request);

        // search device from database
        final AppleDepDevice appleDevice =
         appleDepDeviceDAO.findBySerialNumberAndCustomerId(request.getSerial(), customerId);
        if (appleDevice == null) {
            throw new ClientApiOperationException(
                    MessageFormat.format(COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11, request.getSerial(), customerId),
                    Response.status(
                            Response.Status.FORBIDDEN).build());
        }
        // check if unique constrained customer id of device fits
        if (!appleDevice.getCustomer().getCustomerId().equals(customerId)) {
            LOGGER.error("apple dep device has been found, but customer differs");
            throw new ClientApiOperationException(
                    MessageFormat.format(COULD_NOT_FIND_AN_APPLE_DEP_DEVICE_WITH_SERIAL_0_AND_CUSTOMER_ID_11, request.getSerial(), customerId),
                    Response.status(
                            Response.Status.FORBIDDEN).build());
        }

        // get profile from appleDevice
        final AppleDepProfile appleDepProfile = appleDevice.getDepProfile();
        // A DEP device without a profile, or whose profile has no device group, cannot be placed
        // in a group, so enrollment is refused.
        if (appleDepProfile == null || appleDepProfile.getDeviceGroup() == null) {
            throw new ClientApiOperationException(
                    MessageFormat.format(APPLE_DEP_DEVICE_HAS_NO_VALID_PROFILE_ASSIGNED_WITH_SERIAL_0_AND_CUSTOMER_ID_1, request.getSerial(), customerId),
                    Response.status(Response.Status.FORBIDDEN).build());
        }

        // If user authenticated is enabled, we try to assign a user to the newly created device
        if (appleDepProfile.isUserAuthentication()) {
            assignedUser = handleUserAuthentication(basicUser, appleDevice);
        }

        // If there is a device already existing having the same UDID in the same customer then it's data
        // may possibly be moved to the newly creating new device chosen as recipient. If this happens
        // we must only delete the old device after successfully retrieving the data to transfer. The
        // retrieved recipient is then trustfully restored in persist call below.
        Long userId = null;
        if(assignedUser != null){
            userId = assignedUser.getUserId();
        }
        // Passing the user being assigned stops deleteDevicesWithSameUdid from deleting that same
        // user along with the old device.
        RecoverLostModeDTO recoveryLostModeData = deleteDevicesWithSameUdid(customerId, request.getUdid(), request.getSerial(), userId);

        OsPlatform osPlatform = OsPlatform.ios;
        // Only a device family of "Mac" (in any case) enrolls as macOS. Any other value, including
        // null, enrolls as iOS.
        if("Mac".equalsIgnoreCase(appleDevice.getDeviceFamily())){
            osPlatform = OsPlatform.macos;
        }

        DeviceGroup deviceGroup = appleDepProfile.getDeviceGroup();

        // create the device entity
        final Device device = deviceCreator.create(osPlatform);
        device.setDeviceGroup(deviceGroup);
        device.setName(request.getProductName() + " " + request.getSerial());
        device.setDescription("Apple DEP enrolled");
        device.setProperty(PROPERTY_UDID, request.getUdid(), DevicePropertyType.device);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);


        // if we have recovery-lost-mode-data transfer them to the new device
        if (recoveryLostModeData !=null){
            recoveryLostModeData.transferToDevice(device);
        }

        if (assignedUser == null) {
            device.setEmail("");
        } else {
            device.setEmail(assignedUser.getEmail());
        }
        // an external or cloud user that is not persisted yet must be persisted first
        if (assignedUser != null && (assignedUser instanceof ExternalUser || assignedUser instanceof CloudUser) && assignedUser.getUserId() == null) {
            em.persist(assignedUser);
        }
        device.setPhonenumber("");
        device.setProperty("AppleDepEnrollment", BooleanParser.parseStringText(true), DevicePropertyType.server);
        device.setProperty("AppleDepEnrollmentInstallSmcClient",
                BooleanParser.parseStringText(appleDepProfile.isInstallClientAfterEnrollment()),
                DevicePropertyType.server);

        // The task bundle id is stored for every platform, but policies are assigned directly only
        // for macOS.
        if (appleDepProfile.getTaskBundle() != null) {
            // assign policies for MacOS
            if(device.getOs().isMacOsPlatform()){
                assignPoliciesFromTaskbundle(device, appleDepProfile.getTaskBundle());
            }
            device.setProperty("AppleDepEnrollmentInstallTaskBundleId",
                    appleDepProfile.getTaskBundle().getManagedObjectId().toString(), DevicePropertyType.server);
        }
        device.setUser(assignedUser);
        em.persist(device);
        // The DEP record is linked to the new device only after the device has been persisted.
        appleDevice.setDevice(device);

        // create the endpoint on central
        try {
            endpointService.createEndpoint(device);
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            LOGGER.trace(e);
            throw new ClientApiOperationException(
                    "could not create endpoint on central.",
                    Response.status(
                            Response.Status.INTERNAL_SERVER_ERROR).build());
        }

        return device;
    }

    /**
     * Assigns the install_profile tasks of a task bundle directly to the device, with "system" as
     * the actor.
     */
    protected void assignPoliciesFromTaskbundle(Device device, TaskBundle taskBundle) {
        LOGGER.debug("assignPoliciesFromTaskbundle()");

        // This replaces any previously assigned objects. Only tasks with the install_profile
        // transition are assigned.
        device.setAssignedObjects(new HashSet<>());

        taskBundle.getTaskBundleTasks().stream()
                .filter(tbt -> TransitionType.install_profile.equals(tbt.getTransitionType()))
                .forEach(tbt -> DeviceUtils.assignManagedObjectToDevice(device, tbt.getManagedObject(),
                        "system"));
    }

    /**
     * Returns the authenticated user or throws NotAuthorizedException. It never returns null.
     */
    User handleUserAuthentication(String basicUser, AppleDepDevice appleDmpDevice) throws NotAuthorizedException {

        User assignedUser = null;

        LOGGER.info("DEP authentication required");

        // Every rejection uses the same message, so the client cannot tell which check failed.
        if (StringUtils.isEmpty(basicUser)) {
            throw new NotAuthorizedException("credentials required/invalid");
        }

        String userAuthMode = appleDmpDevice.getCustomer().getPropertyValue("general.usermanagement.mode");

        // A customer with no user management mode, or mode "none", cannot authenticate anyone.
        if (StringUtils.isEmpty(userAuthMode) || userAuthMode.equals("none")) {
            LOGGER.warn("User wants to authenticate, but there is no usermanagement mode configured");
            throw new NotAuthorizedException("credentials required/invalid");
        }

        String username = null;
        char[] password = null;

        try {
            // handle plain base64 authentication
            String b64Auth = new String(Base64.decodeBase64(basicUser.replace(BASIC_HEADER_FIELD_PREFIX, "")), StandardCharsets.UTF_8);
            String[] splitArray = b64Auth.split(":", 2);

            // A decoded value without a colon has no password part.
            if (splitArray.length < 2) {
                throw new NotAuthorizedException("credentials required/invalid");
            }

            username = splitArray[0];
            password = splitArray[1].toCharArray();
            splitArray = null;

            Set<User> userSet = new HashSet<>();

            if (!loginService.authenticateUser(appleDmpDevice.getCustomer(), username, password, userSet)) {
                LOGGER.error("credentials wrong");
                throw new NotAuthorizedException("credentials required/invalid");
            } else {
                LOGGER.info("valid login of " + username);
                // authenticateUser fills userSet, and only its first element is used. An empty set
                // would throw NoSuchElementException, which the catch-all turns into
                // NotAuthorizedException.
                assignedUser = userSet.iterator().next();
            }

        } catch (LoginException e) {
            LOGGER.debug(e);
            throw new NotAuthorizedException("credentials required/invalid");
        } catch (NotAuthorizedException e) {
            // Catch NotAuthorizedException and rethrow it. Otherwise the NotAuthorizedException
            // would get caught by the following catch all block.
            throw e;
        } catch (Exception e) {
            LOGGER.debug(e);
            throw new NotAuthorizedException("credentials required/invalid");
        } finally {
            // Only the password characters are cleared. The username remains an ordinary String.
            CommonUtilities.clearCharArrays(password);
        }
        return assignedUser;
    }

    /**
     * Searches all devices for the customer matching the given UDID and deletes it
     *
     * @param customerId the id of the customer holding the device(s) to delete
     * @param udid the udid of the device(s) to delete
     * @return A recovery lost mode object if device has been lost and will be re-enrolled with same UDID
     * @throws ClientApiOperationException in case of problems
     */
    protected RecoverLostModeDTO deleteDevicesWithSameUdid(Long customerId, String udid, String serial, Long userId) throws ClientApiOperationException {
        // Deletes every device of the customer that carries this UDID, and returns lost-mode data
        // when one of them had lost mode enabled. It returns null when nothing matched or none was
        // in lost mode.
        LOGGER.debug("deleteDevicesWithSameUdid()");

        // The query parameters are the property name, the UDID value and the customer id.
        TypedQuery<Device> tq = em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
        tq.setParameter("param1", PROPERTY_UDID);
        tq.setParameter("param2", udid);
        tq.setParameter("param3", customerId);

        RecoverLostModeDTO returnVal = null;

        // Iterate all devices matching the same UDID in the same customer.
        // If we find a device in lost mode then store data to recover.
        List<Device> result = tq.getResultList();
        LOGGER.info("found " + result.size() + " devices with udid \"" + udid + "\" for customer with id " + customerId);
        for (Device device : result) {
            // A device that stores a SerialNumber different from the request (ignoring case)
            // aborts the whole enrollment with FORBIDDEN. A device that has no SerialNumber
            // property is deleted without this check. Devices earlier in the list may already have
            // been deleted when this throws.
            if (device.getPropertyValue("SerialNumber") != null &&
                    !serial.equalsIgnoreCase(device.getPropertyValue("SerialNumber"))) {
                LOGGER.warn("received enrollment request for udid \"" + udid + "\" and serial \"" + serial
                        + ", but this does not to " + device + " with same udid and serial \"" + device.getPropertyValue("SerialNumber") + "\"");
                throw new ClientApiOperationException("udid and serial does not match to device in database",
                        Response.status(Response.Status.FORBIDDEN).build());
            }

            try {
                // Data of lost mode is migrated to retrieve device positions on new device.
                if (BooleanParser.isValueTrue(device.getPropertyValue("IsMDMLostModeEnabled"))) {
                    // When several matching devices are in lost mode, the last one in the result
                    // list supplies the recovery data.
                    returnVal = new RecoverLostModeDTO(device);
                }

                // The old device's user is kept only when it is the user being assigned to the new
                // device. In every other case, including userId null or no user on the old device,
                // deleteUser stays true.
                boolean deleteUser = true;
                if (userId != null && device.getUser() != null && userId.equals(device.getUser().getUserId())){
                    deleteUser = false;
                }
                deviceDAO.delete(device.getDeviceId(), "system",true, deleteUser, true);
            } catch (ExternalServiceIOException | PersistenceOperationException | ConcurrentModificationException
                    | ObjectNotFoundException | ExternalServicePreconditionException e) {
                // Any deletion failure stops the loop, and devices after it are left untouched.
                throw new ClientApiOperationException("could not remove existing device with same UDID: \"" +
                        udid + "\" from DB", e, Response.serverError().build());
            }
        }
        return returnVal;
    }

    /**
     * Searches and returns the {@link DeviceGroup} for the given {@code uuid} and {@code customerId} combination.
     * Will throw {@link ClientApiOperationException} if no such object could be found or the
     * '{@code autoEnrollmentEnabled}' flag is not explicitely enabled.
     *
     * @param customerId the customer id the device group must be matching
     * @param uuid the uuid of the device group
     * @return the found device group from the entity manager
     * @throws ClientApiOperationException if any error condition arises during the search
     */
    protected DeviceGroup searchDeviceGroup(Long customerId, String uuid) throws ClientApiOperationException {
        LOGGER.debug("searchDeviceGroup()");
        final TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.selectByEnrollmentUUID", DeviceGroup.class);
        tq.setParameter("param1", customerId);
        // The uuid is prefixed with "%/", so a pattern comparison in the named query matches
        // stored URLs whose last path segment is the whole uuid.
        tq.setParameter("param2", "%/" + uuid);
        DeviceGroup result = null;
        try {
            // No match gives FORBIDDEN. More than one match raises NonUniqueResultException, a
            // PersistenceException, and gives a 500.
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid +
                    "\" and customer id " + customerId, e, Response.status(Response.Status.FORBIDDEN).build());
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not find a device group with uuid \"" + uuid +
                    "\" and customer id " + customerId, e, Response.serverError().build());
        }
        // A group that exists but has auto enrollment switched off is refused the same way as a
        // missing one.
        if (!result.getAutoEnrollmentEnabled()) {
             throw new ClientApiOperationException("could not handle ios auto enrollment request, because matching device group has auto enrollment disabled",
                     Response.status(Response.Status.FORBIDDEN).build());
        }
        return result;
    }

    /**
     * Checks if all parameters provide valid input.
     *
     * @param customerId the customer id to be checked
     * @param uuid the device group uuid to be checked
     * @param requestContent the incoming request content to be checked
     */
    private void isRequestValid(Long customerId, String uuid, byte[] requestContent)
            throws ClientApiOperationException {
        // Null customer id, empty or non-GUID uuid, and empty content are each rejected with
        // BAD_REQUEST.
        LOGGER.debug("isRequestValid()");
        
        if (customerId == null) {
            throw new ClientApiOperationException(
                    "could not handle ios auto enrollment request, because customer id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (StringUtils.isEmpty(uuid)) {
             throw new ClientApiOperationException(
                     "could not handle ios auto enrollment request, because device group uuid is missing",
                     Response.status(Response.Status.BAD_REQUEST).build());
        }

        // This runs after the empty check, so an empty uuid reports "missing" rather than
        // "invalid".
        if (!CommonUtilities.isValidGuid(uuid)) {
             throw new ClientApiOperationException(
                     "could not handle ios auto enrollment request, because device group uuid is invalid",
                     Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (ArrayUtils.isEmpty(requestContent)) {
            throw new ClientApiOperationException(
                    "could not handle ios auto enrollment request, because request data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
    }
    
    /**
     * Checks if the input provides valid input and return a parsed request.
     *
     * @param customerId the customer id to be checked
     * @param requestContent the incoming request content to be checked
     */
    protected IOSEnrollmentRequest verifyAndReturnRequest(Long customerId, byte[] requestContent)
            throws ClientApiOperationException {
        LOGGER.debug("isDepRequestValid()");

        // Unlike the auto-enrollment check, no uuid is involved here, because the device group
        // comes from the DEP profile.
        if (customerId == null) {
            throw new ClientApiOperationException(
                    "could not handle ios dep enrollment request, because customer id is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        if (ArrayUtils.isEmpty(requestContent)) {
            throw new ClientApiOperationException(
                    "could not handle ios dep enrollment request, because request data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // extract the content of the request
        final IOSEnrollmentRequest request = parseRequestData(requestContent);
        // DEP enrollment needs a non-empty serial because the DEP device is looked up by it. The
        // auto-enrollment path only requires the key to be present.
        if (StringUtils.isEmpty(request.getSerial())) {
            throw new ClientApiOperationException(
                    "could not handle ios dep enrollment request, because request data is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        return request;
    }

    private IOSEnrollmentRequest parseRequestData(byte[] requestContent) throws ClientApiOperationException {
        LOGGER.debug("parseRequestData()");

        // This repeats the callers' empty check so that the method also guards itself.
        if (ArrayUtils.isEmpty(requestContent)) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        NSDictionary dict;
        try {
            // The signature wrapper is removed before parsing. A root that is not a dictionary
            // fails the cast, which is caught and reported as BAD_REQUEST.
            NSObject content = PropertyListParser.parse(SignatureTools.stripSignature(requestContent));
            dict = (NSDictionary) content;
        } catch (Exception e) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request",
                    e, Response.status(Response.Status.BAD_REQUEST).build());
        }

        // UDID, SERIAL and PRODUCT are required. Their values are taken with toString().
        final NSObject udid = dict.get(PROPERTY_UDID);
        if (udid == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, udid is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        final NSObject serial = dict.get(PROPERTY_SERIAL);
        if (serial == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, serial is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        final NSObject product = dict.get(PROPERTY_PRODUCT);
        if (product == null) {
            throw new ClientApiOperationException("could not parse ios auto enrollment request, product is missing",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        // LANGUAGE is optional, and the request stores null when it is absent.
        final NSObject language = dict.get(PROPERTY_LANGUAGE);
        if (language == null) {
            return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), null);
        }
        return new IOSEnrollmentRequest(udid.toString(), serial.toString(), product.toString(), language.toString());
    }


    /**
     * Immutable holder for the fields parsed from an enrollment plist. Any field may be null when
     * built directly.
     */
    public static class IOSEnrollmentRequest {
        private final String udid;
        private final String serial;
        private final String productName;
        private final String language;
        
        public IOSEnrollmentRequest(String udid, String serial, String productName, String language) {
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
        
        @Override
        public String toString() {
            // Null fields are left out of the output.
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
            if (language != null) {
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

    /**
     * Ensures that the given customer id has it's PKI installed and initialized.
     * 
     * @param customerId the customer id to initialize PKI for
     * @throws CertificateException if any error occurs or data could not be saved
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPkiIfNecessary(Long customerId) throws CertificateException {
        LOGGER.debug("createPkiIfNecessary()");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        // A missing customer is only logged, and the method then returns normally.
        if (customer == null) {
            LOGGER.warn("could not find customer with id " + customerId);
        } else {
            try {
                // The customer is saved only when PKI material was actually created.
                if (CustomerUtils.createPkiIfNecessary(customer, config)) {
                    customerDAO.save(customer, "system");
                }
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s",
                        "could not create PKI for " + customer, e.getMessage()));
                LOGGER.error("Stacktrace of caught error", e);
                throw new CertificateException("could not create PKI for " + customer, e);
            }
        }
    }

    /**
     * Checks if the provided {@code customerId} and {@code uuid} fit together logically and return true.
     *
     * @param customerId the Dalvavio Mobile Control customer id
     * @param uuid the uuid to check
     * @return true if the provided parms fit together, false otherwise
     */
    public boolean verifyAutoEnrollmentDiscoveryRequest(Long customerId, String uuid) {
        // Unlike searchDeviceGroup, this never throws. Every failure, including a disabled group,
        // yields false.
        if (customerId == null){
            return false;
        }
        if (!CommonUtilities.isValidGuid(uuid)) {
            return false;
        }
        try {
            return searchDeviceGroup(customerId, uuid) != null;
        } catch (ClientApiOperationException e) {
            LOGGER.warn("Bad ios autoenrollment discovery request");
            LOGGER.trace("Stacktrace of caught error", e);
            return false;
        }
    }
}
