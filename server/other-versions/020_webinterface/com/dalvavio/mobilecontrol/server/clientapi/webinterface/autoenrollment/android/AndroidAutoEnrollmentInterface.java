/*
 * Handles one unauthenticated HTTP POST per Android device that asks to auto-enroll through a
 * stored auto-enrollment configuration chosen by the UUID in the path. postAutoenrollment checks
 * the input, loads the settings and sends the request to handleKME or handleZeroTouch according to
 * the settings type. Each handler derives a customer-specific AES key, decrypts the stored
 * payload, compares its token with the X-MDM-Token header, authenticates the user from a Basic
 * header where required, and creates and saves a device. It then starts an enrollment transition,
 * registers an AFW user where needed, applies the configured task bundle and returns an enrollment
 * URL. Every success and handled failure body is Base64 of data signed with the customer CA, and
 * the derived key is cleared in a finally block once the handler ends.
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
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.login.autoenrollment.AutoEnrollmentLoginService;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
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
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless JAX-RS resource with two interceptors, so each call is a separate request with no
 * state kept between calls, apart from the injected collaborators.
 */
@Path("/android-auto-enrollment")
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class AndroidAutoEnrollmentInterface {

    static final String MSG_SETTINGS_MUST_NOT_BE_NULL = "Settings must not be null";
    private static final Logger LOGGER = Logger.getLogger(AndroidAutoEnrollmentInterface.class);
    private static final String SAMSUNG_KME_PREFIX = "Samsung KME";
    private static final String ZEROTOUCH_PREFIX = "Android Enterprise Zero-touch";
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
    // Upper bound on the X-MDM-Token header length. A 88-character token passes, and an
    // 89-character token gets 400 before any settings are loaded.
    private static final int TOKEN_MAX_LENGTH = 88;
    private static final String HEADER_X_MDM_TOKEN = "X-MDM-Token";
    private static final String BASIC_HEADER_FIELD_PREFIX = "Basic ";

    // Supplies the customer key derivation, the core server FQDN and certificate hashes for the
    // enrollment URL, and the per-user AFW device limit.
    @Inject
    private MdmSystemConfiguration config;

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

    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    @Inject
    private AndroidAutoEnrollmentSettingsDAO androidAutoEnrollmentSettingsDAO;

    // Used only to reload the authenticated user by id, so the device is linked to the instance
    // this persistence context manages.
    @PersistenceContext
    private EntityManager em;

    // Public entry point. Status codes: 400 for a malformed UUID, token or body, for an unknown
    // settings id and for an unhandled settings type; 500 for any other exception escaping a
    // handler, including IllegalArgumentException and IllegalStateException. Statuses chosen
    // inside the handlers (200, 401, 403, 409) are passed through unchanged.
    @POST
    @Path("/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postAutoenrollment(@PathParam("uuid") final String uuid,
                                       @HeaderParam(HttpHeaders.AUTHORIZATION) final String authHeader,
                                       @HeaderParam(HEADER_X_MDM_TOKEN) final String mdmToken,
                                       final AutoenrollmentRequest requestJson) {

        try {
            // input validation
            if (!CommonUtilities.isValidGuid(uuid)) {
                LOGGER.debug("UUID invalid");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // A blank header and a token longer than TOKEN_MAX_LENGTH are both rejected here, so
            // the handlers never see a null token from this path.
            if (StringUtils.isBlank(mdmToken) || mdmToken.length() > TOKEN_MAX_LENGTH) {
                LOGGER.debug("MDM Token invalid");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // isAndroidEnterpriseDeviceOwner returns a Boolean object, so it must be checked for
            // null here; the handlers unbox it in plain if conditions.
            if (requestJson == null || requestJson.isAndroidEnterpriseDeviceOwner() == null
                    || StringUtils.isBlank(requestJson.getSerialNumber())) {
                LOGGER.debug("Invalid requestJson");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // UUID.fromString runs only after isValidGuid has accepted the path value. A missing
            // row surfaces as ObjectNotFoundException, which the catch below maps to 400.
            final AndroidAutoEnrollmentSettings settings = androidAutoEnrollmentSettingsDAO.getById(UUID.fromString(uuid));

            final Response response;

            // Both handled types return straight out of the switch; only unknown types reach the
            // default branch and the assignment of response.
            switch (settings.getType()) {
                case KNOX_MOBILE_ENROLLMENT:
                    return handleKME(settings, mdmToken, authHeader, requestJson);

                case ZERO_TOUCH:
                    return handleZeroTouch(settings, mdmToken, authHeader, requestJson);
                default:
                    LOGGER.error(MSG_AUTO_ENROLLMENT_FAILED);
                    response = Response.status(Response.Status.BAD_REQUEST).build();
                    break;
            }
            return response;

        } catch (ObjectNotFoundException oonfe) {
            // Kept before the generic catch so that a missing settings row is treated as a client
            // error rather than a server error.
            ExceptionConstants.handleKnownException(LOGGER, oonfe, MSG_AUTO_ENROLLMENT_FAILED);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            // Catches everything else the handlers let escape, including SignatureException while
            // signing, and answers with a bare, unsigned 500.
            ExceptionConstants.handleKnownException(LOGGER, e, MSG_AUTO_ENROLLMENT_FAILED);
            return Response.serverError().build();
        }
    }

    // Zero-touch flow. Unlike KME, it always needs a Basic header, always needs AFW to be
    // configured and only accepts device-owner requests. The order is token check, authentication,
    // AFW check, device creation, transition, AFW user, URL, bundle, signed reply; each early
    // return is a signed error response.
    Response handleZeroTouch(final AndroidAutoEnrollmentSettings settings,
                                    final String mdmToken,
                                    final String authHeader,
                                    final AutoenrollmentRequest requestJson)
            throws SignatureException, DecryptionException, ExternalServiceIOException,
            ExternalServicePreconditionException, UnsupportedEncodingException, UnknownException {
        LOGGER.debug("Handle ZeroTouch");
        // Throws IllegalArgumentException for null settings, customer, token or request before any
        // key is derived, so buildErrorResponse always has a customer to sign with.
        validateAutoEnrollmentParameter(settings, mdmToken, requestJson);

        // we only support zero touch for AFW DeviceOwner
        if (!requestJson.isAndroidEnterpriseDeviceOwner()) {
            // Thrown outside the try, so no key exists yet; postAutoenrollment turns this into a
            // 500, not a 400.
            throw new IllegalArgumentException(MSG_ZERO_TOUCH_ONLY_SUPPORTS_AFW_DEVICE_OWNER);
        }

        // cache byte arrays to be able to clear it at the end
        byte[] aesKey = null;
        // The try block makes sure the finally clears the key on every exit, including early
        // returns and exceptions that propagate out.
        try {

            aesKey = config.generateCustomerSpecificKey(settings.getCustomer().getCustomerId());
            // The decrypted payload carries the token that the request header must match;
            // decryption failures propagate as DecryptionException and become a 500.
            final AndroidAutoEnrollmentData customData = getAndroidautoEnrollmentDataForZeroTouch(settings, aesKey);

            // check token
            if (!StringUtils.equalsIgnoreCase(mdmToken, customData.getToken())) {
                LOGGER.debug("MDM Token mismatch");
                return buildSignedForbiddenResponse(settings.getCustomer(), aesKey);
            }

            // authenticate user
            User assignedUser = null;
            // The token check runs first, so a wrong token gives 403 even when the Authorization
            // header is also missing.
            if (StringUtils.isBlank(authHeader)) {
                LOGGER.debug("Authorization required - header missing");
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            }

            // in Zero-Touch, the user authentication is always necessary
            assignedUser = handleUserAuthentication(authHeader, settings.getCustomer());
            // handleUserAuthentication throws NotAuthorizedException for a missing user management
            // mode, malformed credentials or a failed login; the catch below turns it into a
            // signed 401.
            LOGGER.debug("Authorized " + assignedUser);

            // we can't even enroll an AFW device if AFW is not configured
            if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(settings.getCustomer())) {
                // Reached only after authentication succeeds, so unauthenticated callers cannot
                // learn the AFW configuration state from a 409.
                LOGGER.debug("Device requested to be AFW enrolled but AFW is not configured on the server side");
                return buildSignedConflictAfwNotConfiguredResponse(settings.getCustomer(), aesKey);
            }

            // create and assign device
            final Device device = prepareDevice(settings.getCustomer(), requestJson, assignedUser, ZEROTOUCH_PREFIX, settings.getDeviceGroup());

            // Zero-touch always builds a device-owner URL, matching the device-owner-only check
            // above.
            final SupportedEnrollmentType set = SupportedEnrollmentType.AFW_DEVICE_OWNER;

            // The device has already been saved by prepareDevice, so the transition refers to a
            // persisted device; the three properties mark it as a device-owner, EMM-managed AFW
            // enrollment before the AFW user step.
            final Transition enrollmentTransition = enrollmentWizard.autoEnrollAndroidDevice(device);
            enrollmentTransition.setProperty("afwDeviceOwnerEnrollment", "1");
            enrollmentTransition.setProperty("afwEmmManagedUserEnrollment", "1");
            enrollmentTransition.setProperty("isAfwEnrollment", "1");

            // create afw user and generate token if necessary
            if (!createEmmManagedAfwUserIfNecessary(enrollmentTransition, device)) {
                // if not successful, no further actions are possible
                throw new IllegalStateException("There is no managed afw user because registration failed");
            }

            // The URL reads enrollmentToken and enrollmentEmail from the transition, so it is
            // built only after the transition exists and the AFW user step has succeeded.
            final String url = EnrollmentUtils.generateEnrollmentUrl(config.getCoreServerFqdn(),
                    enrollmentTransition.getPropertyValue("enrollmentToken"),
                    enrollmentTransition.getPropertyValue("enrollmentEmail"),
                    config.getCoreServerSSLCertificateHashes(), set);

            // Uses only the AFW bundle, since zero-touch requests are always device owner. The
            // reply then signs the UTF-8 JSON of AutoenrollmentResponse and Base64-encodes the
            // signature output as the body.
            handleEnrollmentBundle(settings.getCustomer(), device, settings.getTaskBundleForAfw());

            // send the signed JSON response
            return Response.status(Response.Status.OK).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(
                    new AutoenrollmentResponse(url).getJsonString().getBytes(StandardCharsets.UTF_8), settings.getCustomer(), aesKey))).build();

        } catch (NotAuthorizedException nae) {
            // aesKey is already set here, because authentication only runs after key derivation,
            // so the signed 401 can be built.
            ExceptionConstants.handleKnownException(LOGGER, nae, MSG_AUTO_ENROLLMENT_FAILED);
            return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
        } finally {
            // Clears the derived customer key after any outcome, so it does not remain in the
            // array once the response is built.
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    // Protected, so the zero-touch payload decoding can be replaced independently of the KME
    // decoding.
    protected AndroidAutoEnrollmentData getAndroidautoEnrollmentDataForZeroTouch(final AndroidAutoEnrollmentSettings settings,
                                                                                 final byte[] aesKey) throws DecryptionException {
        return AndroidAutoEnrollmentData.fromZeroTouchByteArray(AES.decodeAndDecrypt(settings.getPayload(), aesKey));
    }

    // Builds and persists a corporate Android device for the customer in the enrolling state. The
    // name is prefix, a space, then the serial; with ZEROTOUCH_PREFIX and serial R58N it becomes
    // that prefix followed by " R58N". The user and the email may be absent: a null user gives an
    // empty email.
    Device prepareDevice(final Customer customer,
                         final AutoenrollmentRequest requestJson,
                         final User assignedUser,
                         final String prefix,
                         final DeviceGroup deviceGroup) throws ExternalServiceIOException, ExternalServicePreconditionException {
        // The device id used later for the bundle transition comes from the instance that save
        // returns, not from this one.
        Device device = deviceCreator.create(OsPlatform.android, customer.getCustomerId());
        device.setUser(assignedUser);
        device.setDeviceGroup(deviceGroup);
        device.setName(prefix + " " + requestJson.getSerialNumber());
        device.setDescription(prefix);
        device.setProperty("serial_number", requestJson.getSerialNumber(),
                DevicePropertyType.device);

        device.setProperty("RCS_MCC", "MANUAL_HREF", DevicePropertyType.server);
        device.setInsertedBy("system");
        device.setDeviceOwner(DeviceOwner.corporate);
        device.setPhonenumber("");
        // The device starts as enrolling; later steps of the handler do not change this state.
        device.setManagedState(ManagedState.enrolling);

        if (assignedUser != null) {
            device.setEmail(assignedUser.getEmail());
        } else {
            device.setEmail("");
        }

        // Reassigned because save returns the instance to keep using;
        // unmanageDevicesWithSameSerial is given that saved device and the serial set above.
        device = deviceDAO.save(device, "system");
        deviceDAO.unmanageDevicesWithSameSerial(device, "system");
        return device;
    }

    // Shared precondition check for both handlers. It throws IllegalArgumentException, not a
    // signed response, because the signing itself needs the settings customer.
    void validateAutoEnrollmentParameter(final AndroidAutoEnrollmentSettings settings,
                                         final String mdmToken,
                                         final AutoenrollmentRequest requestJson) {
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

    // KME flow. User authentication is needed only when the settings require it and the customer
    // has user management, and the device may enroll either as an AFW device owner or as FULL.
    // Without authentication the device has no user, so an AFW device-owner request then fails in
    // createEmmManagedAfwUserIfNecessary with IllegalStateException, which becomes a 500.
    Response handleKME(final AndroidAutoEnrollmentSettings settings,
                              final String mdmToken,
                              final String authHeader,
                              final AutoenrollmentRequest requestJson)
            throws DecryptionException, SignatureException, ExternalServiceIOException,
            ExternalServicePreconditionException, UnsupportedEncodingException, UnknownException,
            PersistenceOperationException {
        LOGGER.debug("Handle KME");

        // assert settings must not be null etc.
        validateAutoEnrollmentParameter(settings, mdmToken, requestJson);

        // cache byte arrays to be able to clear it at the end
        byte[] aesKey = null;
        try {
            // The derived key is both the payload decryption key and the key passed to the
            // customer CA signing for every signed reply below.
            aesKey = config.generateCustomerSpecificKey(settings.getCustomer().getCustomerId());

            final AndroidAutoEnrollmentData customData = getAndroidautoEnrollmentDataForKme(settings, aesKey);

            // check token
            if (!StringUtils.equalsIgnoreCase(mdmToken, customData.getToken())) {
                LOGGER.debug("MDM Token mismatch");
                return buildSignedForbiddenResponse(settings.getCustomer(), aesKey);
            }

            // authenticate user if we care
            User assignedUser = null;
            // Example: requireUserAuthentication is true but the user management mode counts as
            // none, so this is false, no header is checked and the device is created without a
            // user.
            boolean shouldCareAboutAuth = shouldCareAboutAuthenticationDuringKme(settings);

            // A blank header is rejected only when authentication applies; when it does not, any
            // header sent is ignored.
            if (shouldCareAboutAuth && StringUtils.isBlank(authHeader)) {
                LOGGER.debug("Authorization required - header missing");
                return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
            }

            if (shouldCareAboutAuth) {
                assignedUser = handleUserAuthentication(authHeader, settings.getCustomer());
                LOGGER.debug("Authorized " + assignedUser);
            }

            // we can't even enroll an AFW device if AFW is not configured
            if (requestJson.isAndroidEnterpriseDeviceOwner()
                    && !CustomerUtils.isAfwManagedGoogleAccountsConfigured(settings.getCustomer())) {
                // The 409 applies only to device-owner requests; non-AFW KME enrollment goes ahead
                // without AFW being configured.
                LOGGER.debug("Device requested to be AFW enrolled but AFW is not configured on the server side");
                return buildSignedConflictAfwNotConfiguredResponse(settings.getCustomer(), aesKey);
            }

            // create and assign device
            final Device device = prepareDevice(settings.getCustomer(), requestJson, assignedUser, SAMSUNG_KME_PREFIX, settings.getDeviceGroup());
            // The transition is created before the enrollment type is chosen, because the AFW
            // branch writes properties onto it and may record a failure state on it.
            final Transition enrollmentTransition = enrollmentWizard.autoEnrollAndroidDevice(device);
            // determine enrollment type based on requirements
            final SupportedEnrollmentType set;
            // Same property and AFW-user handling as zero-touch, but only for device-owner
            // requests.
            if (requestJson.isAndroidEnterpriseDeviceOwner()) {
                set = SupportedEnrollmentType.AFW_DEVICE_OWNER;

                enrollmentTransition.setProperty("afwEmmManagedUserEnrollment", "1");
                enrollmentTransition.setProperty("afwDeviceOwnerEnrollment", "1");
                enrollmentTransition.setProperty("isAfwEnrollment", "1");

                // create afw user and generate token if necessary
                if (!createEmmManagedAfwUserIfNecessary(enrollmentTransition, device)) {
                    // if not successful, no further actions are possible
                    throw new IllegalStateException("There is no managed afw user because registration failed");
                }

            } else {
                // Non-AFW requests skip AFW user creation completely and get a FULL enrollment
                // URL.
                set = SupportedEnrollmentType.FULL;
            }

            final String url = EnrollmentUtils.generateEnrollmentUrl(config.getCoreServerFqdn(),
                    enrollmentTransition.getPropertyValue("enrollmentToken"),
                    enrollmentTransition.getPropertyValue("enrollmentEmail"),
                    config.getCoreServerSSLCertificateHashes(), set);

            // create bundle transition
            TaskBundle enrollmentBundle = null;
            // The bundle follows the same device-owner flag as the enrollment type, so AFW devices
            // get the AFW bundle and others the non-AFW bundle; either may be null.
            if (requestJson.isAndroidEnterpriseDeviceOwner()) {
                enrollmentBundle = settings.getTaskBundleForAfw();
            } else {
                enrollmentBundle = settings.getTaskBundleNonAfw();
            }

            // A null bundle is skipped inside handleEnrollmentBundle, so enrollment goes ahead
            // with no bundle transition and no profile assignment.
            handleEnrollmentBundle(settings.getCustomer(), device, enrollmentBundle);

            // send the signed JSON response
            return Response.status(Response.Status.OK).entity(Base64.encodeBase64String(SignatureTools.signDataWithCustomerCa(
                    new AutoenrollmentResponse(url).getJsonString().getBytes(StandardCharsets.UTF_8), settings.getCustomer(), aesKey))).build();

        } catch (NotAuthorizedException nae) {
            // Same signed 401 mapping as zero-touch; other exceptions pass through the finally and
            // reach postAutoenrollment.
            ExceptionConstants.handleKnownException(LOGGER, nae, MSG_AUTO_ENROLLMENT_FAILED);
            return buildSignedUnauthorizedResponse(settings.getCustomer(), aesKey);
        } finally {
            // The clear runs after any signed reply has been built, since building one needs the
            // key.
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    // KME counterpart of the zero-touch decoder; the same AES decode is used, but a different
    // parser reads the plaintext.
    protected AndroidAutoEnrollmentData getAndroidautoEnrollmentDataForKme(final AndroidAutoEnrollmentSettings settings,
                                                                          final byte[] aesKey) throws DecryptionException {
        return AndroidAutoEnrollmentData.fromKmeByteArray(AES.decodeAndDecrypt(settings.getPayload(), aesKey));
    }

    // True only when both conditions hold. The debug log flags the one mismatch where
    // authentication is requested but cannot be done; the result is then false, so enrollment goes
    // ahead without a user.
    boolean shouldCareAboutAuthenticationDuringKme(AndroidAutoEnrollmentSettings settings) {
        // isUserManagementModeNone judges the mode here, while handleUserAuthentication compares
        // it with the literal none itself.
        final boolean userManagementModeConfigured =
                !CustomerUtils.isUserManagementModeNone(settings.getCustomer().getPropertyValue("general.usermanagement.mode"));

        if (settings.getRequireUserAuthentication() && !userManagementModeConfigured) {
            LOGGER.debug("User auth for KME is configured but there is no user management.");
        }

        return settings.getRequireUserAuthentication() && userManagementModeConfigured;
    }

    // Schedules the bundle for the device as a system transition dated now, and then assigns its
    // supported profiles to the device directly.
    void handleEnrollmentBundle(final Customer customer, final Device device, final TaskBundle enrollmentBundle) throws UnknownException {
        if (enrollmentBundle != null) {
            // create bundle transition
            taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(),
                    enrollmentBundle.getManagedObjectId(), new Date(), customer.getCustomerId(), "system",
                    TransitionCreator.system);

            // Runs after the bundle transition is created and replaces the device's assigned
            // objects with the matching profiles from this bundle.
            assignPoliciesFromTaskbundle(device, enrollmentBundle);
        }
    }

    // 403 for a token mismatch; the ErrorResponse JSON is signed with the customer CA, like the
    // success body.
    Response buildSignedForbiddenResponse(final Customer customer, final byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.FORBIDDEN, ErrorResponse.buildForbiddenJsonString());
    }

    Response buildSignedUnauthorizedResponse(final Customer customer, final byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.UNAUTHORIZED, ErrorResponse.buildUnauthorizedJsonString());
    }

    Response buildSignedConflictAfwNotConfiguredResponse(final Customer customer, final byte[] aesKey) throws SignatureException {
        return buildErrorResponse(customer, aesKey, Response.Status.CONFLICT, ErrorResponse.buildConflictAfwNotConfiguredJsonString());
    }

    // Signs the UTF-8 bytes of the JSON entity with the customer CA using the derived key and
    // returns the Base64 text as the body. All four arguments are required; a null argument throws
    // IllegalArgumentException rather than returning an unsigned reply.
    Response buildErrorResponse(final Customer customer, final byte[] aesKey, final Response.Status status, final String jsonEntity) throws SignatureException {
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

    // Returns false as soon as any listed customer property is blank; an empty key list gives
    // true. A null list or customer would throw.
    boolean validateAutoEnrollmentCustomerProperties(final Customer customer, final List<String> propertyKeys) {
        for (String cpKey : propertyKeys) {
            if (StringUtils.isBlank(customer.getPropertyValue(cpKey))) {
                return false;
            }
        }
        return true;
    }

    // Decodes a Basic header to username and password, checks them with the login service for this
    // customer and returns the matching user. Every failure surfaces as NotAuthorizedException,
    // except the two argument checks at the start.
    User handleUserAuthentication(final String authorization, final Customer customer) throws NotAuthorizedException {
        if (StringUtils.isBlank(authorization)) {
            // this is a programmers error, if we get an empty auth header at this point
            throw new IllegalArgumentException(MSG_AUTHORIZATION_MUST_NOT_BE_NULL);
        }

        if (customer == null) {
            throw new IllegalArgumentException(MSG_CUSTOMER_MUST_NOT_BE_NULL);
        }
        User assignedUser = null;

        // An empty or literal none mode means there is no user store to check against, so
        // authentication fails before the header is even decoded.
        final String userAuthMode = customer.getPropertyValue("general.usermanagement.mode");

        if (StringUtils.isEmpty(userAuthMode) || userAuthMode.equals("none")) {
            // someone wants to authenticate the user, but it is impossible if there is no user management mode configured
            LOGGER.warn("User wants to authenticate, but there is no usermanagement mode configured");
            throw new NotAuthorizedException(MSG_NO_USER_MANAGEMENT_CONFIGURED);
        }

        String username = null;
        char[] password = null;

        try {
            // Every occurrence of the Basic prefix text is removed, and the rest is Base64-decoded
            // and read as UTF-8.
            String b64Auth = new String(Base64.decodeBase64(authorization.replace(BASIC_HEADER_FIELD_PREFIX, "")),
                    StandardCharsets.UTF_8);
            // Limit 2 splits only at the first colon, so a decoded value user1:pa:ss gives
            // username user1 and password pa:ss. A value with no colon gives one element and is
            // rejected.
            String splitArray[] = b64Auth.split(":", 2);
            if (splitArray.length < 2) {
                throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID);
            }

            username = splitArray[0];
            password = splitArray[1].toCharArray();

            final Set<User> userSet = new HashSet<User>();
            // The login service fills userSet on success. With more than one entry, the HashSet
            // iterator order decides which user is taken.
            if (!loginService.authenticateUser(customer, username, password, userSet)) {
                LOGGER.debug(MSG_CREDENTIALS_REQUIRED_INVALID);
                throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID);
            } else {
                // take the first user of the set
                assignedUser = userSet.iterator().next();
                // A user without an id is returned as the login service gave it; one with an id is
                // replaced by what em.find returns for that id.
                if (assignedUser.getUserId() != null) {
                    // reload the user from the entity manager
                    assignedUser = em.find(User.class, assignedUser.getUserId());
                }
            }

        } catch (NotAuthorizedException na) {
            // Rethrown unchanged so its specific message survives; the generic catch below would
            // otherwise wrap it a second time.
            throw na;
        } catch (Exception e) {
            LOGGER.debug(e);
            // Any other failure, such as from Base64 decoding, the login service or the entity
            // lookup, is logged at debug level and reported as invalid credentials.
            throw new NotAuthorizedException(MSG_CREDENTIALS_REQUIRED_INVALID, e);
        } finally {
            // Only the password char array is cleared; it stays null if the failure came before
            // the split.
            CommonUtilities.clearCharArrays(password);
        }
        return assignedUser;
    }

    // Assigns to the device each AndroidProfile from the bundle's install_profile tasks whose type
    // is one of the five listed configuration types. Other task types and other profile types are
    // ignored.
    void assignPoliciesFromTaskbundle(final Device device, final TaskBundle taskBundle) {
        // reset assigned objects before assigning the profiles of the bundle
        device.setAssignedObjects(new HashSet<>());

        // The stream reads the bundle's tasks and applies the filters in order: install_profile
        // transition type, an AndroidProfile managed object, then one of the five profile types.
        taskBundle.getTaskBundleTasks().stream()
                .filter(tbt -> TransitionType.install_profile.equals(tbt.getTransitionType()))
                .filter(tbt -> tbt.getManagedObject() instanceof AndroidProfile)
                .map(tbt -> (AndroidProfile) tbt.getManagedObject())
                .filter(ap -> AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(ap.getAndroidProfileType())
                        || AndroidProfileType.CONTAINER_CONFIGURATION.equals(ap.getAndroidProfileType())
                        || AndroidProfileType.SMSEC_CONFIGURATION.equals(ap.getAndroidProfileType())
                        || AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(ap.getAndroidProfileType())
                        || AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(ap.getAndroidProfileType()))
                .forEach(ap -> DeviceUtils.assignManagedObjectToDevice(device, ap, "system"));
    }

    // Returns true only when the device has a user, that user is within the AFW device limit if it
    // is already an EMM-managed account, and the connection manager call raises no exception. On a
    // false result both callers throw IllegalStateException.
    boolean createEmmManagedAfwUserIfNecessary(final Transition transition, final Device device) {
        final User user = device.getUser();

        // Each failure branch with a transition state update passes -3 and a distinct second code
        // with the system user; the IOException branch of the count query below returns false
        // without one.
        if (device.getUser() == null) {
            // KME and ZeroTouch needs a user at this stage
            transition.updateTransitionState(-3, -114, "system");
            return false;
        }

        // The device limit is checked only for users that are already EMM-managed AFW accounts;
        // any other user goes straight to account creation.
        if (UserUtils.isAfwEmmManagedAccount(user)) {
            int amountOfAlreadyEnrolledDevicesForCurrentUser;
            try {
                amountOfAlreadyEnrolledDevicesForCurrentUser = afwConnectionManager.retrieveAlreadyEnrolledDevicesOfCurrentUser(user);
                LOGGER.debug("User with user id: " + user.getUserId() + " - amount of already enrolled devices for current user: " + amountOfAlreadyEnrolledDevicesForCurrentUser);
            } catch (IOException e) {
                LOGGER.error("Could not retrieve amount of already enrolled devices the user with the id: " + user.getUserId(), e);
                return false;
            }

            // Uses >= so reaching the limit already blocks: with a maximum of 3 and 3 devices
            // already enrolled, the enrollment is refused.
            if (amountOfAlreadyEnrolledDevicesForCurrentUser >= config.getAfwMaxAllowedDevicesPerUser()) {
                // the current user can not enroll another device because he reached the configured limit for allowed devices
                transition.updateTransitionState(-3, -128, "system");
                // the current user can't enroll another device -> further processing is not necessary (like the creation of the user)
                return false;
            }
        }

        // Runs both for new users and for existing managed accounts under the limit; the method
        // name indicates that it does nothing when the account already exists.
        try {
            afwConnectionManager.createEmmManagedUserIfNecessary(device.getUser());
        } catch (IOException | AFWOperationFailedException e) {
            LOGGER.error("could not create emm managed afw user for " + device + "[" + e.getMessage() + "]");
            LOGGER.debug(e);
            transition.updateTransitionState(-3, -27, "system");
            return false;
        }

        // At this point the device user has a managed AFW account, and the caller may go on to
        // build the device-owner enrollment URL.
        return true;
    }
}
