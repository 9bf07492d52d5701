/*
 * Serves one JSON POST endpoint that an Android device calls to be auto-enrolled, keyed by the id
 * of stored auto-enrollment settings. postAutoenrollment checks the path id, the X-MDM-Token
 * header and the request body, loads the settings and hands off by settings type to the Samsung
 * KME, zero-touch or QR code handler. Each handler derives a customer-specific AES key, decrypts
 * the settings payload, compares its token with the header, authenticates the user from a Basic
 * Authorization header where required, creates an enrolling corporate device, starts an enrollment
 * transition and schedules a task bundle. Success and the expected refusals (403, 401, 409) return
 * Base64 text of data signed with the customer CA using that key, which each handler wipes in a
 * finally block.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.android;

import com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json.AndroidAutoEnrollmentData;
import com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json.AutoenrollmentRequest;
import com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json.AutoenrollmentResponse;
import com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json.ErrorResponse;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidAutoEnrollmentSettings;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidAutoEnrollmentSettingsDAO;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidEnterpriseQrCodeEnrollmentData;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.transitions.TransitionPerformanceEvent;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.login.autoenrollment.AutoEnrollmentLoginService;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless EJB, so each request keeps its data in locals and none in fields; the interceptors
 * wrap every call for debug logging of calls, requests and responses, and for HTTP request
 * performance tracking.
 */
@Path("/android-auto-enrollment")
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class AndroidAutoEnrollmentInterface {
    private static final Logger LOGGER = Logger.getLogger(AndroidAutoEnrollmentInterface.class);

    // Each prefix becomes the device description and, followed by a space and the serial number,
    // the device name; a KME device with serial R58N123 is named "Samsung KME R58N123".
    private static final String SAMSUNG_KME_PREFIX = "Samsung KME";
    private static final String ZEROTOUCH_PREFIX = "Android Enterprise Zero-touch";
    public static final String QR_CODE_ENROLLMENT_PREFIX = "Android Enterprise";

    private static final String MSG_NO_USER_MANAGEMENT_CONFIGURED = "No user management configured";
    private static final String MSG_AUTHORIZATION_MUST_NOT_BE_NULL = "Authorization must not be null";
    private static final String MSG_CREDENTIALS_REQUIRED_INVALID = "credentials required/invalid";
    static final String MSG_AES_KEY_MUST_NOT_BE_NULL = "AESKey must not be null";
    static final String MSG_STATUS_MUST_NOT_BE_NULL = "Status must not be null";
    static final String MSG_JSON_ENTITY_MUST_NOT_BE_NULL = "JsonEntity must not be null";
    static final String MSG_AUTOENROLLMENT_REQUEST_MUST_NOT_BE_NULL = "AutoenrollmentRequest must not be null";
    static final String MSG_MDM_TOKEN_MUST_NOT_BE_NULL = "MdmToken must not be null";
    static final String MSG_CUSTOMER_MUST_NOT_BE_NULL = "Customer must not be null";
    private static final String MSG_AUTO_ENROLLMENT_FAILED = "Auto-enrollment failed";
    private static final String MSG_ZERO_TOUCH_ONLY_SUPPORTS_AFW_DEVICE_OWNER = "ZeroTouch only supports AFW Device Owner";
    static final String MSG_SETTINGS_MUST_NOT_BE_NULL = "Settings must not be null";

    // Tokens longer than this are rejected with 400 before any settings are loaded; a token of 88
    // characters passes, one of 89 does not.
    private static final int TOKEN_MAX_LENGTH = 88;
    private static final String HEADER_X_MDM_TOKEN = "X-MDM-Token";
    // Stripped from the Authorization header before the rest is Base64-decoded into user:password
    // text.
    private static final String BASIC_HEADER_FIELD_PREFIX = "Basic ";

    // Supplies the per-customer AES key, the core server FQDN and certificate hashes for the
    // enrollment URL, and the per-user AFW device limit.
    @Inject
    private MdmSystemConfiguration config;

    // Checks username and password against the customer's user management and, on success, adds
    // the matched user to a set passed in by the caller.
    @Inject
    private AutoEnrollmentLoginService loginService;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private DeviceCreator deviceCreator;

    @Inject
    private EnrollmentWizard enrollmentWizard;

    @Inject
    private TaskBundleWizard taskBundleWizard;

    // Counts the AFW devices a user has already enrolled and registers the EMM managed account for
    // a user.
    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    @Inject
    private AndroidAutoEnrollmentSettingsDAO androidAutoEnrollmentSettingsDAO;

    // Passed into transition state updates when registration of the managed AFW user fails.
    @Inject
    private Event<TransitionPerformanceEvent> transitionPerformanceEvents;

    // Used only to reload the authenticated user, so the User returned by handleUserAuthentication
    // is attached to the persistence context.
    @PersistenceContext
    private EntityManager em;

    /**
     * Create a device for android zero-touch, samsung enterprise (KME = knox mobile enrollment) or android enterprise QR code enrollment
     *
     * The device will be created as 'enrolling'
     * When authorization is required, but not sent in the request the service responds with a not authorized status
     * The response will be signed with the customer certificate
     *
     * @param uuid       unique identifier of the auto-enrollment settings
     * @param authHeader Authorization header
     * @return Response
     */
    @POST
    @Path("/{uuid}")
    @Consumes("application/json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.ANDROID_AUTO_ENROLLMENT)
    public Response postAutoenrollment(
            @PathParam("uuid") String uuid,
            @HeaderParam("Authorization") String authHeader,
            @HeaderParam(HEADER_X_MDM_TOKEN) String mdmToken,
            AutoenrollmentRequest requestJson) {
        // Input checks run before any database access and each answers 400 without a body; the
        // GUID check matters because UUID.fromString below would otherwise throw into the generic
        // catch and give 500.
        try {
            if (!CommonUtilities.isValidGuid(uuid)) {
                LOGGER.debug("UUID invalid");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            if (StringUtils.isBlank(mdmToken) || mdmToken.length() > TOKEN_MAX_LENGTH) {
                LOGGER.debug("MDM Token invalid");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // isAndroidEnterpriseDeviceOwner returns a Boolean wrapper; rejecting null here lets
            // the handlers unbox it without a NullPointerException.
            if (requestJson == null || requestJson.isAndroidEnterpriseDeviceOwner() == null || StringUtils.isBlank(requestJson.getSerialNumber())) {
                LOGGER.debug("Invalid requestJson");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            //load settings
            AndroidAutoEnrollmentSettings settings = androidAutoEnrollmentSettingsDAO.getById(UUID.fromString(uuid));

            //using the type to decide which payload class and what to do next
            switch (settings.getType()) {
                // Each handler returns its own signed response; an IllegalArgumentException or
                // IllegalStateException it throws falls to the generic catch below and becomes an
                // unsigned 500.
                case KNOX_MOBILE_ENROLLMENT:
                    return handleKME(settings, mdmToken, authHeader, requestJson);
                case ZERO_TOUCH:
                    return handleZeroTouch(settings, mdmToken, authHeader, requestJson);
                case QR_CODE:
                    return handleOrCodeEnrollment(settings, mdmToken, authHeader, requestJson);
                // A settings type not handled above gets 400, the same as invalid input.
                default:
                    LOGGER.error(MSG_AUTO_ENROLLMENT_FAILED);
                    return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } catch (ObjectNotFoundException e) {
            // An unknown settings id makes the DAO throw ObjectNotFoundException, which is
            // answered with 400 rather than 500.
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            // Every other failure, including OperationFailedException wrapped by the QR code
            // handler, gives an unsigned 500 without a body.
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            return Response.serverError().build();
        }
    }

    /* ************************************************************************
     * Zero touch
     * ************************************************************************
     */

    Response handleZeroTouch(AndroidAutoEnrollmentSettings settings, String mdmToken, String authHeader, AutoenrollmentRequest requestJson) throws SignatureException, DecryptionException, ExternalServiceIOException, ExternalServicePreconditionException, UnsupportedEncodingException, UnknownException {
        // Zero-touch accepts only device owner requests, always requires the Authorization header
        // and always enrolls as AFW device owner with the AFW task bundle.
        LOGGER.debug("Handle ZeroTouch");
        validateAutoEnrollmentParameter(settings, mdmToken, requestJson);

        // A false flag throws instead of answering, so the device gets an unsigned 500 from
        // postAutoenrollment.
        if (!requestJson.isAndroidEnterpriseDeviceOwner()) {
            throw new IllegalArgumentException(MSG_ZERO_TOUCH_ONLY_SUPPORTS_AFW_DEVICE_OWNER);
        }

        // Declared before the try so the finally block can wipe it and the NotAuthorizedException
        // branch can sign with it.
        byte[] aesKey = null;
        try {
            // The same customer key decrypts the payload and signs every response of this request.
            aesKey = config.generateCustomerSpecificKey(settings.getCustomer().getCustomerId());

            //decrypting payload
            AndroidAutoEnrollmentData customData = getAndroidautoEnrollmentDataForZeroTouch(settings, aesKey);

            //check mdmToken
            if (!StringUtils.equalsIgnoreCase(mdmToken, customData.getToken())) {
                // The comparison ignores case, so a header token differing only in letter case
                // still matches the decrypted token.
                LOGGER.debug("MDM Token mismatch");
                return buildSignedForbiddenResponse(settings.getCustomer(), aesKey);
            }

            //since AFW is necessary, we can assume that user management is active and required
            User assignedUser = null;
            if (StringUtils.isBlank(authHeader)) {
                LOGGER.debug("Authorization required - header missing");
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            }

            // Throws NotAuthorizedException on bad credentials or when user management is not set;
            // the catch below turns that into a signed 401.
            assignedUser = handleUserAuthentication(authHeader, settings.getCustomer());
            LOGGER.debug("Authorized " + assignedUser);

            //check customer properties
            if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(settings.getCustomer())) {
                LOGGER.debug("Device requested to be AFW enrolled but AFW is not configured on the server side");
                return buildSignedConflictAfwNotConfiguredResponse(settings.getCustomer(), aesKey);
            }

            // The device gets the authenticated user, which the registration helper requires to be
            // non-null.
            Device device = prepareDevice(settings.getCustomer(), requestJson, assignedUser, ZEROTOUCH_PREFIX, settings.getDeviceGroup());

            Transition enrollmentTransition = createAfwDeviceOwnerTransitionForEmmManagedUser(device);
            // register the afw emm managed user before generating the enrollment url
            boolean registrationSucceeded = createEmmManagedAfwUserIfNecessary(enrollmentTransition, device);
            // On false the helper has usually already marked the transition as completely failed;
            // throwing ends the request with 500.
            if (!registrationSucceeded) {
                throw new IllegalStateException("There is no managed afw user because registration failed");
            }

            //create url
            String url = EnrollmentUtils.generateEnrollmentUrl(config.getCoreServerFqdn(), enrollmentTransition.getPropertyValue("enrollmentToken"), enrollmentTransition.getPropertyValue("enrollmentEmail"), config.getCoreServerSSLCertificateHashes(), SupportedEnrollmentType.AFW_DEVICE_OWNER);

            // The bundle is scheduled only after the URL has been built; a null AFW bundle
            // schedules nothing.
            handleEnrollmentBundle(settings.getCustomer(), device, settings.getTaskBundleForAfw());

            // The body is the Base64 text of the signed UTF-8 JSON carrying the enrollment URL,
            // the same encoding the error responses use.
            return Response.status(Response.Status.OK).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(new AutoenrollmentResponse(url).getJsonString().getBytes(StandardCharsets.UTF_8), settings.getCustomer(), aesKey))).build();
        } catch (NotAuthorizedException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            // aesKey is always set here, because NotAuthorizedException can only come from
            // handleUserAuthentication, which runs after the key is derived.
            return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
        } finally {
            // Wipes the key on every exit path, including the early signed returns.
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    // Base64-decodes and AES-decrypts the stored settings payload with the customer key and parses
    // the clear bytes in the zero-touch format.
    protected AndroidAutoEnrollmentData getAndroidautoEnrollmentDataForZeroTouch(AndroidAutoEnrollmentSettings settings, byte[] aesKey) throws DecryptionException {
        return AndroidAutoEnrollmentData.fromZeroTouchByteArray(AES.decodeAndDecrypt(settings.getPayload(), aesKey));
    }

    /* ************************************************************************
     * KME
     * ************************************************************************
     */

    /**
     * Handling of KME requests
     */
    Response handleKME(AndroidAutoEnrollmentSettings settings, String mdmToken, String authHeader, AutoenrollmentRequest requestJson) throws DecryptionException, SignatureException, ExternalServiceIOException, ExternalServicePreconditionException, UnsupportedEncodingException, UnknownException, PersistenceOperationException {
        // Unlike zero-touch, KME accepts both device owner and full enrollments, and asks for
        // credentials only when shouldCareAboutAuthenticationDuringKme returns true.
        LOGGER.debug("Handle KME");
        validateAutoEnrollmentParameter(settings, mdmToken, requestJson);

        byte[] aesKey = null;
        try {
            aesKey = config.generateCustomerSpecificKey(settings.getCustomer().getCustomerId());

            //decrypting payload
            AndroidAutoEnrollmentData customData = getAndroidautoEnrollmentDataForKme(settings, aesKey);

            //check mdmToken
            if (!StringUtils.equalsIgnoreCase(mdmToken, customData.getToken())) {
                LOGGER.debug("MDM Token mismatch");
                return buildSignedForbiddenResponse(settings.getCustomer(), aesKey);
            }

            // Stays null when authentication is not required, which leaves the device without a
            // user and with an empty email.
            User assignedUser = null;
            //we handle authentication
            boolean shouldCareAboutAuth = shouldCareAboutAuthenticationDuringKme(settings);
            if (shouldCareAboutAuth && StringUtils.isBlank(authHeader)) {
                LOGGER.debug("Authorization required - header missing");
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            }

            if (shouldCareAboutAuth) {
                assignedUser = handleUserAuthentication(authHeader, settings.getCustomer());
                LOGGER.debug("Authorized " + assignedUser);
            }

            //check customer properties
            if (requestJson.isAndroidEnterpriseDeviceOwner() && !CustomerUtils.isAfwManagedGoogleAccountsConfigured(settings.getCustomer())) {
                LOGGER.debug("Device requested to be AFW enrolled but AFW is not configured on the server side");
                return buildSignedConflictAfwNotConfiguredResponse(settings.getCustomer(), aesKey);
            }

            Device device = prepareDevice(settings.getCustomer(), requestJson, assignedUser, SAMSUNG_KME_PREFIX, settings.getDeviceGroup());

            // The transition is created first and the AFW flags are then set on it, so they are
            // present before the URL is built from its properties.
            Transition enrollmentTransition = enrollmentWizard.autoEnrollAndroidDevice(device);
            SupportedEnrollmentType set;

            // A device owner request without an authenticated user cannot pass: the registration
            // helper returns false for a null user, and the method then throws, giving 500.
            if (requestJson.isAndroidEnterpriseDeviceOwner()) {
                set = SupportedEnrollmentType.AFW_DEVICE_OWNER;
                enrollmentTransition.setProperty("afwEmmManagedUserEnrollment", "1");
                enrollmentTransition.setProperty("afwDeviceOwnerEnrollment", "1");
                enrollmentTransition.setProperty("isAfwEnrollment", "1");

                // register the afw emm managed user before generating the enrollment url
                boolean registrationSucceeded = createEmmManagedAfwUserIfNecessary(enrollmentTransition, device);
                if (!registrationSucceeded) {
                    throw new IllegalStateException("There is no managed afw user because registration failed");
                }
            } else {
                // A full enrollment needs no EMM managed account, so no registration call is made
                // and the URL uses the FULL type.
                set = SupportedEnrollmentType.FULL;
            }
            //create url
            String url = EnrollmentUtils.generateEnrollmentUrl(config.getCoreServerFqdn(), enrollmentTransition.getPropertyValue("enrollmentToken"), enrollmentTransition.getPropertyValue("enrollmentEmail"), config.getCoreServerSSLCertificateHashes(), set);

            // The bundle is chosen by the same device owner flag; a null bundle schedules nothing.
            TaskBundle enrollmentBundle = null;
            if (requestJson.isAndroidEnterpriseDeviceOwner()) {
                enrollmentBundle = settings.getTaskBundleForAfw();
            } else {
                enrollmentBundle = settings.getTaskBundleNonAfw();
            }

            handleEnrollmentBundle(settings.getCustomer(), device, enrollmentBundle);

            return Response.status(Response.Status.OK).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(new AutoenrollmentResponse(url).getJsonString().getBytes(StandardCharsets.UTF_8), settings.getCustomer(), aesKey))).build();
        } catch (NotAuthorizedException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
        } finally {
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    // Same decryption as for zero-touch, but the clear bytes are parsed in the KME format.
    protected AndroidAutoEnrollmentData getAndroidautoEnrollmentDataForKme(AndroidAutoEnrollmentSettings settings, byte[] aesKey) throws DecryptionException {
        return AndroidAutoEnrollmentData.fromKmeByteArray(AES.decodeAndDecrypt(settings.getPayload(), aesKey));
    }


    /* ************************************************************************
     * Commons
     * ************************************************************************
     */
    Device prepareDevice(Customer customer, AutoenrollmentRequest requestJson, User assignedUser, String prefix, DeviceGroup deviceGroup) throws ExternalServiceIOException, ExternalServicePreconditionException {
        //using the serial number of the request and create name + description with prefix depending on the android enterprise enrollment type
        Device device = deviceCreator.create(OsPlatform.android);
        // assignedUser may be null here, for a KME request without authentication.
        device.setUser(assignedUser);
        device.setDeviceGroup(deviceGroup);
        // The name joins prefix, space and serial, e.g. "Android Enterprise-touch" is not
        // produced; the QR prefix gives "Android Enterprise R58N123".
        device.setName(prefix + " " + requestJson.getSerialNumber());
        device.setDescription(prefix);

        //set serial number of device and the rcs mcc property
        device.setProperty("serial_number", requestJson.getSerialNumber(), DevicePropertyType.device);
        // A server-side property, unlike the serial number, which is stored as a device property.
        device.setProperty("RCS_MCC", "MANUAL_HREF", DevicePropertyType.server);

        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);
        device.setPhonenumber("");
        device.setManagedState(ManagedState.enrolling);
        // The email copies the user's when there is one, otherwise an empty string rather than
        // null.
        if (assignedUser != null) {
            device.setEmail(assignedUser.getEmail());
        } else {
            device.setEmail("");
        }

        //save and un-manage devices with same serial
        device = deviceDAO.save(device, "system");
        // Called with the saved instance returned by save, not with the unsaved one created above.
        deviceDAO.unmanageDevicesWithSameSerial(device, "system");
        return device;
    }

    // Guards each handler: a null settings object, customer, token or request throws
    // IllegalArgumentException, which postAutoenrollment answers with 500; the token and request
    // checks repeat those in postAutoenrollment for callers that reach a handler directly.
    void validateAutoEnrollmentParameter(AndroidAutoEnrollmentSettings settings, String mdmToken, AutoenrollmentRequest requestJson) {
        if (settings == null) {
            throw new IllegalArgumentException(MSG_SETTINGS_MUST_NOT_BE_NULL);
        }

        if (settings.getCustomer() == null) {
            throw new IllegalArgumentException(MSG_CUSTOMER_MUST_NOT_BE_NULL);
        }

        if (mdmToken == null) {
            throw new IllegalArgumentException(MSG_MDM_TOKEN_MUST_NOT_BE_NULL);
        }

        if (requestJson == null) {
            throw new IllegalArgumentException(MSG_AUTOENROLLMENT_REQUEST_MUST_NOT_BE_NULL);
        }
    }

    /**
     * Builds a forbidden response whose body is signed with the customer certificate
     *
     * @throws SignatureException
     */
    Response buildSignedForbiddenResponse(Customer customer, byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.FORBIDDEN, ErrorResponse.buildForbiddenJsonString());
    }

    // Signed 401, sent when the Authorization header is missing or authentication fails.
    Response buildSignedUnauthorizedResponse(Customer customer, byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.UNAUTHORIZED, ErrorResponse.buildUnauthorizedJsonString());
    }

    // Signed 409, sent when a device owner enrollment is requested but AFW managed Google accounts
    // are not configured for the customer.
    Response buildSignedConflictAfwNotConfiguredResponse(Customer customer, byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.CONFLICT, ErrorResponse.buildConflictAfwNotConfiguredJsonString());
    }

    // Shared by the three signed error builders: it rejects a null JSON body, status, key or
    // customer with IllegalArgumentException, then signs the UTF-8 bytes of the JSON with the
    // customer CA and returns them Base64-encoded as the entity with the given status.
    Response buildErrorResponse(Customer customer, byte[] aesKey, Response.Status status, String jsonEntity) throws SignatureException {
        if (jsonEntity == null) {
            throw new IllegalArgumentException(MSG_JSON_ENTITY_MUST_NOT_BE_NULL);
        }

        if (status == null) {
            throw new IllegalArgumentException(MSG_STATUS_MUST_NOT_BE_NULL);
        }

        if (aesKey == null) {
            throw new IllegalArgumentException(MSG_AES_KEY_MUST_NOT_BE_NULL);
        }

        if (customer == null) {
            throw new IllegalArgumentException(MSG_CUSTOMER_MUST_NOT_BE_NULL);
        }

        return Response.status(status).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(jsonEntity.getBytes(StandardCharsets.UTF_8), customer, aesKey))).build();
    }

    // Returns false at the first key whose customer property is blank (null, empty or whitespace)
    // and true otherwise; an empty list yields true.
    boolean validateAutoEnrollmentCustomerProperties(Customer customer, List<String> propertyKeys) {
        for (String cpKey : propertyKeys) {
            if (StringUtils.isBlank(customer.getPropertyValue(cpKey))) {
                return false;
            }
        }

        return true;
    }

    // True only when the settings require user authentication and the customer's user management
    // mode is not none; when authentication is required but no user management is set, the
    // mismatch is logged and KME goes on without credentials.
    boolean shouldCareAboutAuthenticationDuringKme(AndroidAutoEnrollmentSettings settings) {
        boolean userManagementModeConfigured = !CustomerUtils.isUserManagementModeNone(settings.getCustomer().getPropertyValue("general.usermanagement.mode"));

        if (settings.getRequireUserAuthentication() && !userManagementModeConfigured) {
            LOGGER.debug("User auth for KME is configured but there is no user management.");
        }

        return settings.getRequireUserAuthentication() && userManagementModeConfigured;
    }

    // Schedules the given task bundle for the device as a system transition starting now; a null
    // bundle does nothing.
    void handleEnrollmentBundle(Customer customer, Device device, TaskBundle enrollmentBundle) throws UnknownException {
        if (enrollmentBundle != null) {
            taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(), enrollmentBundle.getManagedObjectId(), new Date(), customer.getCustomerId(), "system", TransitionCreator.system);
        }
    }

    /**
     * Checks if the provided user credentials are valid.
     *
     * @param authorization Authorization header containing user credentials
     * @param customer      customer the user has to be in
     * @return the authenticated user
     */
    User handleUserAuthentication(String authorization, Customer customer) throws NotAuthorizedException {
        // A blank header or null customer signals a caller error through IllegalArgumentException,
        // not an authentication failure.
        if (StringUtils.isBlank(authorization)) {
            throw new IllegalArgumentException(MSG_AUTHORIZATION_MUST_NOT_BE_NULL);
        }

        if (customer == null) {
            throw new IllegalArgumentException(MSG_CUSTOMER_MUST_NOT_BE_NULL);
        }

        User assignedUser;

        // An empty or "none" mode means no user management, so the request is refused as
        // unauthorized before any credentials are checked.
        String userAuthMode = customer.getPropertyValue("general.usermanagement.mode");
        if (StringUtils.isEmpty(userAuthMode) || userAuthMode.equals("none")) {

            LOGGER.warn("User wants to authenticate, but there is no usermanagement mode configured");
            throw new NotAuthorizedException(MSG_NO_USER_MANAGEMENT_CONFIGURED);
        }

        String username = null;
        char[] password = null;

        try {
            // Removes the Basic prefix, Base64-decodes the rest and reads the bytes as UTF-8
            // user:password text.
            String b64Auth = new String(Base64.decodeBase64(authorization.replace(BASIC_HEADER_FIELD_PREFIX, "")), StandardCharsets.UTF_8);
            // Limit 2 splits only at the first colon, so passwords may contain colons:
            // "alice:pa:ss" gives user alice and password pa:ss, while text with no colon yields
            // one element and is rejected.
            String[] splitArray = b64Auth.split(":", 2);
            if (splitArray.length < 2) {
                throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID);
            }

            username = splitArray[0];
            // The password is held as a char array so the finally block can wipe it.
            password = splitArray[1].toCharArray();
            // The login service adds the matched user to this set when authentication succeeds.
            Set<User> userSet = new HashSet<>();
            if (!loginService.authenticateUser(customer, username, password, userSet)) {
                LOGGER.debug(MSG_CREDENTIALS_REQUIRED_INVALID);
                throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID);
            }
            // fetch the user through the entity manager to get an attached object
            assignedUser = userSet.iterator().next();
            // A user with a null id is returned as the login service gave it; if the set were
            // empty, next() would throw NoSuchElementException, which the generic catch reports as
            // invalid credentials.
            if (assignedUser.getUserId() != null) {
                assignedUser = em.find(User.class, assignedUser.getUserId());
            }
        } catch (NotAuthorizedException e) {
            // Rethrown unchanged so the generic branch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            LOGGER.debug(e);
            // Any other failure is reported as invalid credentials, with the original exception
            // kept as the cause.
            throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID, e);
        } finally {
            CommonUtilities.clearCharArrays(password);
        }

        return assignedUser;
    }

    // Returns true once the EMM managed AFW user is registered for the device's user and customer.
    // It returns false after marking the transition completely failed with a fixed code when the
    // device has no user, when an AFW EMM managed user already has the maximum number of enrolled
    // devices, or when registration throws; a failure while counting devices returns false without
    // touching the transition.
    boolean createEmmManagedAfwUserIfNecessary(Transition transition, Device device) {
        User user = device.getUser();
        if (user == null) {
            transition.updateTransitionState(
                    TransitionState.STATE_COMPLETELY_FAILED,
                    -114,
                    "system",
                    transitionPerformanceEvents);
            return false;
        }

        if (UserUtils.isAfwEmmManagedAccount(user)) {
            int amountOfAlreadyEnrolledDevicesForCurrentUser;
            try {
                amountOfAlreadyEnrolledDevicesForCurrentUser = afwConnectionManager.retrieveAlreadyEnrolledDevicesOfCurrentUser(user);
                LOGGER.debug("User with user id: " + user.getUserId() + " - amount of already enrolled devices for current user: " + amountOfAlreadyEnrolledDevicesForCurrentUser);
            } catch (IOException e) {
                LOGGER.error("Could not retrieve amount of already enrolled devices the user with the id: " + user.getUserId(), e);
                return false;
            }

            // The limit is inclusive: with a maximum of 5, a user with 5 enrolled devices is
            // refused, one with 4 may enroll another.
            if (amountOfAlreadyEnrolledDevicesForCurrentUser >= config.getAfwMaxAllowedDevicesPerUser()) {
                transition.updateTransitionState(
                        TransitionState.STATE_COMPLETELY_FAILED,
                        -128,
                        "system",
                        transitionPerformanceEvents);
                return false;
            }
        }
        try {
            // The customer id is taken from the device group's customer, so the device must carry
            // a device group.
            afwConnectionManager.createEmmManagedUserIfNecessary(device.getUser().getUserId(), device.getDeviceGroup().getCustomer().getCustomerId());
        } catch (IOException | AFWOperationFailedException e) {
            LOGGER.error("could not create emm managed afw user for " + device + "[" + e.getMessage() + "]");
            LOGGER.debug(e);
            transition.updateTransitionState(
                    TransitionState.STATE_COMPLETELY_FAILED,
                    -27,
                    "system",
                    transitionPerformanceEvents);
            return false;
        }
        return true;
    }

    Response handleOrCodeEnrollment(AndroidAutoEnrollmentSettings settings, String mdmToken, String authHeader, AutoenrollmentRequest requestJson) throws OperationFailedException {
        // QR code enrollment is device owner only and always needs credentials like zero-touch,
        // but it checks AFW configuration before authenticating, so an unconfigured customer gets
        // 409 even when the header it sends holds wrong credentials.
        LOGGER.trace("handleOrCodeEnrollment()");
        validateAutoEnrollmentParameter(settings, mdmToken, requestJson);

        if (!requestJson.isAndroidEnterpriseDeviceOwner()) {
            throw new IllegalArgumentException("Android Enterprise QR code enrollment only supports AFW Device Owner");
        }

        byte[] aesKey = null;
        try {
            aesKey = config.generateCustomerSpecificKey(settings.getCustomer().getCustomerId());

            //decrypting payload
            AndroidEnterpriseQrCodeEnrollmentData customData = parseAndroidEnterpriseQrCodeEnrollmentDataFromSettings(settings, aesKey);

            //check mdmToken
            if (!StringUtils.equalsIgnoreCase(mdmToken, customData.getAdminExtraBundle().getToken())) {
                // The token sits in the admin extra bundle of the QR code data and is compared
                // without regard to case, as in the other handlers.
                LOGGER.debug("MDM Token mismatch");
                return buildSignedForbiddenResponse(settings.getCustomer(), aesKey);
            }

            if (StringUtils.isBlank(authHeader)) {
                LOGGER.debug("Authorization required - header missing");
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            }

            if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(settings.getCustomer())) {
                LOGGER.debug("Device requested to be AFW enrolled but AFW is not configured on the server side");
                return buildSignedConflictAfwNotConfiguredResponse(settings.getCustomer(), aesKey);
            }

            //authorization = authentication
            User assignedUser = handleUserAuthentication(authHeader, settings.getCustomer());

            Device device = prepareDevice(settings.getCustomer(), requestJson, assignedUser, QR_CODE_ENROLLMENT_PREFIX, settings.getDeviceGroup());

            Transition enrollmentTransition = createAfwDeviceOwnerTransitionForEmmManagedUser(device);
            // register the afw emm managed user before generating the enrollment url
            boolean registrationSucceeded = createEmmManagedAfwUserIfNecessary(enrollmentTransition, device);
            if (!registrationSucceeded) {
                throw new IllegalStateException("There is no managed afw user because registration failed");
            }

            //create url
            String url = EnrollmentUtils.generateEnrollmentUrl(config.getCoreServerFqdn(), enrollmentTransition.getPropertyValue("enrollmentToken"), enrollmentTransition.getPropertyValue("enrollmentEmail"), config.getCoreServerSSLCertificateHashes(), SupportedEnrollmentType.AFW_DEVICE_OWNER);
            handleEnrollmentBundle(settings.getCustomer(), device, settings.getTaskBundleForAfw());

            // Same signed OK body as the other handlers, built through buildOkayResponse.
            return buildOkayResponse(settings, aesKey, url);
        } catch (NotAuthorizedException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            // Signing the 401 can itself fail; that failure is wrapped so the method throws only
            // OperationFailedException.
            try {
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            } catch (SignatureException e1) {
                throw new OperationFailedException(e1);
            }
        } catch (SignatureException | DecryptionException | ExternalServiceIOException |
                 ExternalServicePreconditionException | UnknownException | UnsupportedEncodingException e) {
            // The remaining checked failures are wrapped, and postAutoenrollment maps them to 500.
            throw new OperationFailedException(e);
        } finally {
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    /**
     * Builds an OK response containing the enrollment url, signed with the customer certificate.
     */
    protected Response buildOkayResponse(AndroidAutoEnrollmentSettings settings, byte[] aesKey, String url) throws SignatureException {
        return Response.status(Response.Status.OK).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(new AutoenrollmentResponse(url).getJsonString().getBytes(StandardCharsets.UTF_8), settings.getCustomer(), aesKey))).build();
    }

    /**
     * Creates an auto-enrollment transition marked as AFW device owner enrollment for an emm managed user.
     */
    public Transition createAfwDeviceOwnerTransitionForEmmManagedUser(Device device) {
        // Sets the same three AFW flags that handleKME sets for device owner requests; the
        // zero-touch and QR code handlers get them only through this method.
        Transition enrollmentTransition = enrollmentWizard.autoEnrollAndroidDevice(device);
        enrollmentTransition.setProperty("afwDeviceOwnerEnrollment", "1");
        enrollmentTransition.setProperty("afwEmmManagedUserEnrollment", "1");
        enrollmentTransition.setProperty("isAfwEnrollment", "1");
        return enrollmentTransition;
    }

    /**
     * Decrypts the settings payload and parses it as QR code enrollment data.
     *
     * @throws DecryptionException
     */
    AndroidEnterpriseQrCodeEnrollmentData parseAndroidEnterpriseQrCodeEnrollmentDataFromSettings(AndroidAutoEnrollmentSettings settings, byte[] aesKey) throws DecryptionException {
        LOGGER.trace("parseAndroidEnterpriseQrCodeEnrollmentDataFromSettings()");
        // The clear bytes are parsed straight from JSON, while the KME and zero-touch formats go
        // through their own parsers.
        byte[] settingsClear = AES.decodeAndDecrypt(settings.getPayload(), aesKey);
        return JSONTools.fromJson(settingsClear, AndroidEnterpriseQrCodeEnrollmentData.class);
    }
}
