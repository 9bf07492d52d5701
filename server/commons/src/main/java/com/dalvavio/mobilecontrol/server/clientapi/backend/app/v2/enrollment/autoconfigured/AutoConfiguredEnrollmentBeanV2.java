/*
 * Handles automatic device enrollment check-ins. It confirms the customer may use SMSec and finds
 * the matching third-party enrollment configuration. It then replaces any device already
 * registered under the same external device id, creates and saves a new device, and answers with a
 * JSON check-in response carrying the device id, SCEP data, app info and the device's client API
 * URL. There are two entry paths: processCheckIn takes a numeric customer id and, for generic
 * SMSec enrollments, a shared token; processMtdCheckIn takes a central customer GUID and a bearer
 * JWT, verifies the JWT's signature and claims, then delegates to processCheckIn with the Azure
 * MTD type. Every rejection is a ClientApiOperationException carrying the HTTP response to return.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.autoconfigured;

import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.impl.NullClaim;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.AbstractEnrollmentBeanV2;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.ServerType;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.AppInfoJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinResponseJson;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.commons.jwk.CentralAzureServiceLocatorJsonWebKeyProvider;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.event.MTDRequestEvent;
import com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.event.MTDRequestEventTrigger;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyEnrollmentConfiguration;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyEnrollmentPackage;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyType;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean for the automatic (auto configured) v2 enrollment of devices.
 * The bean itself runs without a container transaction; the check in methods each run in a new transaction.
 */
@Stateless(name = "AutoConfiguredEnrollmentBeanV2")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AutoConfiguredEnrollmentBeanV2 extends AbstractEnrollmentBeanV2 {

    private static final Logger LOGGER = Logger.getLogger(AutoConfiguredEnrollmentBeanV2.class);
    /**
     * Message for the 403 returned by checkPrerequesites; MessageFormat fills {0} with the
     * requested app identifier.
     */
    private static final String COULD_NOT_ENROLL_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0 = "could not enroll autoconfigured device, customer is missing proper license for app identifier \"{0}\"";
    /**
     * Message reused for each 404 that means no usable configuration: a missing configuration
     * type, a token mismatch and the G Suite path all report it, so the caller cannot tell a wrong
     * token from a missing configuration.
     */
    private static final String COULD_NOT_ENROLL_ENROLLMENT_NOT_CONFIGURED_FOR_APP_IDENTIFIER_0 = "could not enroll autoconfigured device, customer is missing enrollment configuration for app identifier \\\"{0}\\\"";

    /**
     * Must begin the Authorization header exactly, with this capitalization and the trailing
     * space, because checkAuthHeader uses a case-sensitive startsWith.
     */
    static final String BEARER_PREFIX = "Bearer ";
    /**
     * Names of the custom string claims that validateCaslJwt requires in an MTD token; each must
     * be present and non-blank.
     */
    static final String JWT_FIELD_AZURE_TENANT_ID = "azure_tenant_id";
    static final String JWT_FIELD_DEVICE_ID = "device_id";
    static final String JWT_FIELD_APP_ID = "app";
    /**
     * The only issuer value issuerCheck accepts.
     */
    static final String JWT_ISSUER_CASL = "CASL";
    /**
     * App identifier required both in the request (checkPrerequesites) and in the JWT app claim
     * (checkAppId), and appended as the last path segment of the client API URL.
     */
    static final String APP_IDENTIFIER_SMSEC = "smsec";
    /**
     * Upper bound in characters on the whole Authorization header, checked before any JWT decoding
     * so oversized input is rejected early.
     */
    static final int MAX_AUTHORIZATION_HEADER_LENGTH = 4096;

    @Inject
    CustomerDAO customerDAO;

    @Inject
    DeviceDAO deviceDAO;

    @Inject
    DeviceCreator deviceCreator;

    @Inject
    Event<ErrorEvent> errorEvent;

    @Inject
    SystemProperties systemProperties;

    @Inject
    ServerInformation serverInformation;

    /**
     * Resolves the RSA public key for a JWT key id; a lookup failure surfaces as JwkException and
     * becomes a 400 in validateCaslJwt.
     */
    @Inject
    CentralAzureServiceLocatorJsonWebKeyProvider caslJwkProvider;

    /**
     * Fired once per successful check-in, after the new device has been saved, with trigger
     * DEVICE_ACTIVATED.
     */
    @Inject
    Event<MTDRequestEvent> mtdRequestMessageEvent;

    /**
     * Returns the same fixed JSON body for any customer id and token; neither argument is read.
     */
    public Response getSupportedApis(final Long customerId, @ObscureToLog final String token) {
        return Response.ok("{\"supported_api\":{\"enrollment\":[\"v2\"]}}", MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Remove devices with the same external device id, create and register a new device and assign the configured enrollment profile.
     *
     * @param request     the json request object
     * @param token       the security token (checked for generic SMSec enrollments)
     * @param customerId  the target customer identifier
     * @param type        find a configured ThirdPartyEnrollmentPackage corresponding to this ThirdPartyType
     * @return Response containing a JSON checkin response
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processCheckIn(final AutoConfiguredCheckinRequestJson request,
                                   final Long customerId,
                                   @ObscureToLog final String token,
                                   final ThirdPartyType type) throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        // Read once and used for both the app info and the server type (CLOUD or ONPREM) in the
        // response.
        final boolean smcInCentral = systemProperties.isCentralBackend();
        final Customer customer = loadCustomer(customerId);
        // Customer-specific server URL built from the customer's core.ServerFqdn property; it is
        // the base for the SCEP payload and the client API URL.
        final String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

        // Checks run before any device is touched: app and license prerequisites (403),
        // configuration lookup (404), the token for generic SMSec (404), then the platform (404);
        // a failure at any of them leaves existing devices unchanged.
        checkPrerequesites(request, customer);
        final ThirdPartyEnrollmentConfiguration enrollConfig = getEnrollmentConfigForRequest(request, customer, type);

        // The MTD path passes AZURE_MTD_SMSEC and a null token, so the token comparison is skipped
        // there; that caller has already authenticated the request through the verified JWT.
        if (ThirdPartyType.GENERIC_SMSEC.equals(type)) {
            checkToken(request, customerId, token, enrollConfig);
        }

        final OsPlatform platform = OsPlatform.getByName(request.getPlatform());
        // May be null when the configuration has no package for the platform; assignPolicyIfUseful
        // then assigns nothing.
        final ThirdPartyEnrollmentPackage enrollmentPackage = getEnrollmentPackage(enrollConfig, platform);

        final String externalDeviceId = request.getExternalDeviceId();
        final String appIdentifier = request.getAppIdentifier();

        // Deleting first means a device re-enrolling with the same external id replaces its old
        // record instead of adding a second one, and the new device, not yet saved, cannot be
        // among those deleted.
        deleteExistingDevicesForExternalDeviceId(customerId, externalDeviceId);

        // Built after the deletion, so the auto-configured device count behind a generated name no
        // longer includes the replaced devices.
        final Device device = createDeviceByEnrollmentConfiguration(request, customerId, enrollConfig, platform, appIdentifier);

        // do these AFTER saving the device :)
        saveDeviceAndGetId(externalDeviceId, device);
        // Reads the device id only after the save, which is the step that stores the device.
        mtdRequestMessageEvent.fire(new MTDRequestEvent(device.getDeviceId(), customerId, MTDRequestEventTrigger.DEVICE_ACTIVATED, null, null));

        final CheckinResponseJson.SCEP scep = generateSCEPPayload(device, customerFqdn, appIdentifier);
        final AppInfoJson appInfo = generateAppInfo(null, device, customer, smcInCentral);

        assignPolicyIfUseful(enrollmentPackage, device);

        final StringBuilder clientApiUrl = buildClientApiUrl(customerFqdn, device);

        final CheckinResponseJson responseJson = createCheckinResponseJson(device, scep, appInfo, clientApiUrl, smcInCentral);

        LOGGER.info("successfully processed the v2 auto configured enrollment check in request of app " + appIdentifier + " for device " + device);

        return Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Chrome devices enrolled through G Suite: no enrollment configuration type stands for them, so the check-in
     * gets the answer of a missing enrollment configuration (404).
     */
    public Response processCheckInGSuite(final AutoConfiguredCheckinRequestJson request,
                                         final Long customerId,
                                         @ObscureToLog final String token) throws ClientApiOperationException {
        // Called so that an unknown customer fails here with the 404 "could not load customer"
        // instead of the configuration message below.
        loadCustomer(customerId);
        throw new ClientApiOperationException(MessageFormat.format(
                COULD_NOT_ENROLL_ENROLLMENT_NOT_CONFIGURED_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                Response.status(Response.Status.NOT_FOUND).build());
    }

    /*
     * endpoint for mtd use
     */

    /**
     * Process the auto configured enrollment CheckIn for Azure/MTD
     *
     * @param request            {@link AutoConfiguredCheckinRequestJson}
     * @param centralCustomerId  the customers CASL customerId
     * @param authHeader         the Authorization header containing the bearer JWT
     * @return {@link CheckinResponseJson}
     * @throws ClientApiOperationException                when the mtd flag is not set, the customer is not found,
     *                                                            jwt is invalid,
     *                                                            jwt issuer,audience,expiry,azure_tenant_id,device_id,app-field don't match or are missing
     * @throws ClientApiOperationNoRollbackException      when thrown by the check in processing
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response processMtdCheckIn(final AutoConfiguredCheckinRequestJson request,
                                      final String centralCustomerId,
                                      @ObscureToLog final String authHeader) throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        // Feature switch for the whole MTD path; when the property is false nothing else is
        // checked and the call ends with 400.
        if (!systemProperties.getPropertyAsBoolean("central.mtd.enabled")) {
            throw new ClientApiOperationException("mtd flag is no set", Response.status(Response.Status.BAD_REQUEST).build());
        }

        // Cheap format checks come first: the GUID shape of the customer id, the header shape and
        // the key id are validated before any database lookup or key fetch.
        checkCentralCustomerId(centralCustomerId);
        final String jwtString = validateAndExtractJwtString(authHeader);
        // The key id is read from the unverified token header; it only selects which public key
        // the signature is then checked against.
        final String kid = validateAndExtractKid(jwtString);

        // Loaded before the JWT check because the Azure tenant id to compare against is a property
        // of this customer.
        final Customer customer = loadCustomerByCentralId(centralCustomerId);
        validateCaslJwt(request, centralCustomerId, jwtString, customer, kid);

        // Hands over the internal numeric customer id; all further checks and device creation are
        // those of processCheckIn.
        return processCheckIn(request, customer.getCustomerId(), null, ThirdPartyType.AZURE_MTD_SMSEC);
    }

    /**
     * Loads the customer by its central id together with its properties, which checkAzureTenantId
     * reads; an unknown id maps to 400, not the 404 of loadCustomer.
     */
    Customer loadCustomerByCentralId(final String centralCustomerId) throws ClientApiOperationException {
        try {
            return customerDAO.getByCloudId(centralCustomerId, Customer_.customerProperties);
        } catch (final ObjectNotFoundException e) {
            throw new ClientApiOperationException("Customer not found central customer id", e, Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Decodes the token without checking its signature; a string that is not a well-formed JWT
     * raises JWTDecodeException and gives 400, and a missing or blank key id header also gives
     * 400.
     */
    String validateAndExtractKid(final String jwtString) throws ClientApiOperationException {
        try {
            final String kid = JWT.decode(jwtString).getKeyId();
            if (StringUtils.isBlank(kid)) {
                throw new ClientApiOperationException("JWT must not be blank", Response.status(Response.Status.BAD_REQUEST).build());
            }
            return kid;
        } catch (final JWTDecodeException e) {
            throw new ClientApiOperationException("JWT invalid", e, Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Rejects with 400 any value CommonUtilities.isValidGuid does not accept.
     */
    void checkCentralCustomerId(final String uuid) throws ClientApiOperationException {
        if (!CommonUtilities.isValidGuid(uuid)) {
            throw new ClientApiOperationException("Invalid central customer id", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * After checkAuthHeader, StringUtils.remove deletes every occurrence of "Bearer " in the
     * header, not just the leading one; a header of only "Bearer " or "Bearer " plus spaces leaves
     * a blank string and is rejected with 400.
     */
    String validateAndExtractJwtString(final String authHeader) throws ClientApiOperationException {
        checkAuthHeader(authHeader);
        final String s = StringUtils.remove(authHeader, BEARER_PREFIX);
        if (StringUtils.isBlank(s)) {
            throw new ClientApiOperationException("JWT must not be blank", Response.status(Response.Status.BAD_REQUEST).build());
        }
        return s;
    }

    /**
     * Verifies the RS256 signature with the public key for kid, then checks the claims in a fixed
     * order: expiry, audience, issuer, app, device id, Azure tenant id; the first check that fails
     * decides the message.
     */
    void validateCaslJwt(final AutoConfiguredCheckinRequestJson request, final String centralCustomerId, final String jwtString, final Customer customer,
                         final String kid)
            throws ClientApiOperationException {
        try {
            // Only a public key is passed because the algorithm is used just for verification;
            // verify throws JWTVerificationException for a bad signature or a token it rejects, so
            // every claim read below comes from a token that passed this step.
            final DecodedJWT trustedJwt = JWT.require(Algorithm.RSA256(caslJwkProvider.getPublicKeyByKid(kid), null)).build().verify(jwtString);
            expiryCheck(trustedJwt.getExpiresAt());
            audienceCheck(trustedJwt.getAudience(), centralCustomerId);
            issuerCheck(trustedJwt.getIssuer());

            checkAppId(checkAndGetClaim(trustedJwt, JWT_FIELD_APP_ID));
            checkDeviceId(checkAndGetClaim(trustedJwt, JWT_FIELD_DEVICE_ID), request.getExternalDeviceId());

            // Compared last, against the customer loaded by central id, which ties the token to
            // the tenant configured for that customer.
            checkAzureTenantId(customer, checkAndGetClaim(trustedJwt, JWT_FIELD_AZURE_TENANT_ID));

        } catch (final JwkException | JWTVerificationException e) {
            //combine some exception to not lose stacks
            throw new ClientApiOperationException("Failed verifying JWT", e, Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Rejects a null, blank, over-long (more than 4096 characters) or non-"Bearer " header with
     * one shared 400 message, so the caller cannot tell which rule failed.
     */
    void checkAuthHeader(final String authHeader) throws ClientApiOperationException {
        if (StringUtils.isBlank(authHeader) ||
                authHeader.length() > MAX_AUTHORIZATION_HEADER_LENGTH||
                !authHeader.startsWith(BEARER_PREFIX)) {
            throw new ClientApiOperationException("Authorization header missing/invalid", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * The JWT value is non-blank here, so calling equals on it cannot hit null; a customer without
     * the microsoft.azuremtd.tenantid property never matches and gets 400.
     */
    void checkAzureTenantId(final Customer customer, final String jwtAzureTenantid) throws ClientApiOperationException {
        if (!(jwtAzureTenantid.equals(customer.getPropertyValue("microsoft.azuremtd.tenantid")))) {
            throw new ClientApiOperationException("Azure tenant id doesn't match", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * StringUtils.equals accepts nulls; since the JWT device id is non-blank, a request without an
     * external device id fails with 400.
     */
    void checkDeviceId(final String jwtDeviceId, final String requestDeviceId) throws ClientApiOperationException {
        if (!(StringUtils.equals(jwtDeviceId, requestDeviceId))) {
            throw new ClientApiOperationException("DeviceId doesn't match", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Accepts only the exact, case-sensitive value "smsec".
     */
    void checkAppId(final String appId) throws ClientApiOperationException {
        if (!(APP_IDENTIFIER_SMSEC.equals(appId))) {
            throw new ClientApiOperationException("AppId is invalid", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * A claim absent from the token comes back as NullClaim; a present claim that is not a string,
     * or is blank, gives a null or blank asString and is rejected the same way, with the claim
     * name in the 400 message.
     */
    String checkAndGetClaim(final DecodedJWT trustedJwt, final String name) throws ClientApiOperationException {
        final Claim claim = trustedJwt.getClaim(name);
        if (claim instanceof NullClaim || StringUtils.isBlank(claim.asString())) {
            throw new ClientApiOperationException("JWT " + name + " is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        return claim.asString();
    }

    void audienceCheck(final List<String> aud, final String centralCustomerId) throws ClientApiOperationException {
        if (aud == null) {
            throw new ClientApiOperationException("JWT audience is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (aud.size() != 1) {
            throw new ClientApiOperationException("JWT audience has to be singular", Response.status(Response.Status.BAD_REQUEST).build());
        }
        final String audiencePrefix = "https://" + config.getCoreServerFqdn() + "/client-api/enroll/auto-configured/mtd-device/";
        if (!StringUtils.startsWith(aud.get(0), audiencePrefix)) {
            throw new ClientApiOperationException("JWT audience is invalid", Response.status(Response.Status.BAD_REQUEST).build());
        }
        // Example: with prefix P, the audience P + "abc-123/checkin" loses P, then "/checkin",
        // then every remaining '/', leaving "abc-123", which must equal the central customer id; P
        // + "abc-123" without the suffix also passes.
        if (!(centralCustomerId.equals(StringUtils.remove(StringUtils.remove(StringUtils.remove(aud.get(0), audiencePrefix), "/checkin"), '/')))) {
            throw new ClientApiOperationException("JWT audience is invalid", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * A blank or null issuer gives "missing", any value other than the exact "CASL" gives
     * "invalid"; both are 400.
     */
    void issuerCheck(final String iss) throws ClientApiOperationException {
        if (StringUtils.isBlank(iss)) {
            throw new ClientApiOperationException("JWT issuer is missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (!(JWT_ISSUER_CASL.equals(iss))) {
            throw new ClientApiOperationException("JWT issuer is invalid", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * A token without an exp claim is rejected; one expiring exactly now still passes, since only
     * a current time strictly after the expiry fails, and the UTC conversion does not change this
     * comparison of instants.
     */
    void expiryCheck(final Date expiresAt) throws ClientApiOperationException {
        if (expiresAt == null) {
            throw new ClientApiOperationException("JWT expiry date missing", Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (ZonedDateTime.now(ZoneId.of("UTC")).isAfter(ZonedDateTime.ofInstant(expiresAt.toInstant(), ZoneId.of("UTC")))) {
            throw new ClientApiOperationException("JWT is expired", Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Fills the check-in response from the saved device and the parts built earlier; the device id
     * is sent as a string and the server version is prefixed with "SMC ".
     */
    protected CheckinResponseJson createCheckinResponseJson(final Device device,
                                                            final CheckinResponseJson.SCEP scep,
                                                            final AppInfoJson appInfo,
                                                            final StringBuilder clientApiUrl,
                                                            final boolean smcInCentral) {
        final CheckinResponseJson responseJson = new CheckinResponseJson();
        responseJson.setServerType((smcInCentral) ? ServerType.CLOUD : ServerType.ONPREM);
        responseJson.setDeviceId(String.valueOf(device.getDeviceId()));
        responseJson.setPlatform(device.getOs().getPlatform().name());
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        responseJson.setServerVersion("SMC " + serverInformation.getServerVersion());
        responseJson.setScep(scep);
        responseJson.setSmsecApp(appInfo);
        responseJson.setUrl(clientApiUrl.toString());
        return responseJson;
    }

    /**
     * Appends "/smsec" to the URL generated from the customer FQDN and device id, so the device id
     * must already be assigned, which processCheckIn ensures by saving first.
     */
    protected StringBuilder buildClientApiUrl(final String customerFqdn, final Device device) {
        final StringBuilder clientApiUrl = new StringBuilder(EnrollmentUtils.generateClientApiUrl(customerFqdn, device.getDeviceId()));
        clientApiUrl.append("/");
        clientApiUrl.append(APP_IDENTIFIER_SMSEC);
        return clientApiUrl;
    }

    /**
     * Assigns the configuration's package as a managed object on behalf of "system"; a null
     * package leaves the device without an assignment.
     */
    protected void assignPolicyIfUseful(final ThirdPartyEnrollmentPackage enrollmentPackage, final Device device) {
        if (enrollmentPackage != null) {
            DeviceUtils.assignManagedObjectToDevice(device, enrollmentPackage.getEnrollmentPackage(), "system");
        }
    }

    /**
     * Saves with user "system"; any exception from the DAO is wrapped into a 500 naming the
     * external device id.
     */
    protected Long saveDeviceAndGetId(final String externalDeviceId, final Device device) throws ClientApiOperationException {
        Long deviceId = null;
        try {
            deviceId = deviceDAO.saveAndGetId(device, "system", false);
        } catch (final Exception e) {
            throw new ClientApiOperationException("could not save device with external device id: \""
                    + externalDeviceId + "\" to DB", e, Response.serverError().build());
        }
        return deviceId;
    }

    /**
     * Fetches the customer with its properties and third-party enrollment configurations, which
     * getEnrollmentConfigForRequest and the property lookups in processCheckIn read; any failure,
     * not only a missing customer, becomes 404.
     */
    protected Customer loadCustomer(final Long customerId) throws ClientApiOperationException {
        try {
            return customerDAO.getById(customerId, Customer_.customerProperties, Customer_.thirdPartyEnrollmentConfigurations);
        } catch (final Exception e) {
            throw new ClientApiOperationException("could not load customer", e, Response.status(Response.Status.NOT_FOUND).build());
        }
    }

    /**
     * Builds an unsaved device for the platform with group and ownership from the configuration,
     * marks it as auto-configured with its primary app identifier, and sets name, email and
     * external id from the request. The autoConfiguredEnrollment property written here is what
     * setDeviceName counts for later devices.
     */
    protected Device createDeviceByEnrollmentConfiguration(final AutoConfiguredCheckinRequestJson request,
                                                           final Long customerId,
                                                           final ThirdPartyEnrollmentConfiguration enrollConfig,
                                                           final OsPlatform platform,
                                                           final String appIdentifier) {
        final Device device = deviceCreator.create(platform);
        final DeviceGroup deviceGroup = enrollConfig.getDeviceGroup();
        device.setDeviceGroup(deviceGroup);
        device.setDeviceOwner(enrollConfig.getOwnership());
        device.setDescription(config.getCoreAutoConfiguredDeviceDescription());
        device.setInsertedBy("system");
        device.setPhonenumber(StringUtils.EMPTY);
        device.setProperty("autoConfiguredEnrollment", "true", DevicePropertyType.server);
        device.setProperty("primaryAppIdentifier", appIdentifier, DevicePropertyType.server);
        setDeviceName(request, customerId, device);
        setDeviceEmail(request, device);
        setExternalDeviceID(request, device);
        return device;
    }

    /**
     * Runs only when an external id is given, so a null or empty one skips it; it looks up this
     * customer's devices by the same server property that setExternalDeviceID writes and deletes
     * each one, stopping at the first failure with a 500.
     */
    protected void deleteExistingDevicesForExternalDeviceId(final Long customerId, final String externalDeviceId) throws ClientApiOperationException {
        if (StringUtils.isNotEmpty(externalDeviceId)) {
            final List<Device> foundDevices = deviceDAO.listByPropertykeyValueAndCustomer("autoConfiguredEnrollment.externalDeviceId", externalDeviceId, customerId);
            for (final Device device : foundDevices) {
                deleteDevice(externalDeviceId, device);
            }
        }
    }

    /**
     * Maps the platform to that OS's SMSec profile type and looks up the configuration's package
     * for it; any platform other than android or ios, including null, is rejected with 404.
     */
    protected ThirdPartyEnrollmentPackage getEnrollmentPackage(final ThirdPartyEnrollmentConfiguration enrollConfig, final OsPlatform platform)
            throws ClientApiOperationException {
        ThirdPartyEnrollmentPackage enrollmentPackage = null;
        if (OsPlatform.android.equals(platform)) {
            enrollmentPackage = enrollConfig.findThirdPartyEnrollmentPackage(AndroidProfileType.SMSEC_CONFIGURATION);
        } else if (OsPlatform.ios.equals(platform)) {
            enrollmentPackage = enrollConfig.findThirdPartyEnrollmentPackage(IosProfileType.smsec);
        } else {
            throw new ClientApiOperationException("unsupported platform requested", Response.status(Response.Status.NOT_FOUND).build());
        }
        return enrollmentPackage;
    }

    /**
     * Decrypts the configuration's stored token with a key derived for this customer and compares
     * it with the supplied token; a mismatch, including a null supplied token, gives 404 with the
     * not-configured message.
     */
    protected void checkToken(final AutoConfiguredCheckinRequestJson request,
                              final Long customerId,
                              final String token,
                              final ThirdPartyEnrollmentConfiguration enrollConfig) throws ClientApiOperationException {
        byte[] aesKey = null;
        String securityTokenDec = null;
        try {
            aesKey = config.generateCustomerSpecificKey(customerId);
            securityTokenDec = new String(AES.decrypt(enrollConfig.getToken(), aesKey), StandardCharsets.UTF_8);

            if (!securityTokenDec.equals(token)) {
                throw new ClientApiOperationException(
                        MessageFormat.format(
                        COULD_NOT_ENROLL_ENROLLMENT_NOT_CONFIGURED_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                        Response.status(Response.Status.NOT_FOUND).build());
            }
        } catch (final ClientApiOperationException e) {
            // Passes the mismatch exception through unchanged so the generic catch below does not
            // rewrap it as a comparison failure.
            throw e; // re-throw
        } catch (final Exception e) {
            // Any other failure during key generation or decryption is reported as a 404.
            throw new ClientApiOperationException("could not compare security token", e, Response.status(Response.Status.NOT_FOUND).build());
        } finally {
            // Runs on every exit path, so the derived key bytes are wiped whether the check passes
            // or fails.
            CommonUtilities.clearByteArrays(aesKey);
            securityTokenDec = null;
        }
    }

    /**
     * All three must hold, or the call ends with 403: the request names app "smsec", the customer
     * has SMSec available for the current backend, and the app's supported enrollment types
     * include the SMSEC transfer name. getSupportedEnrollmentTypes must be non-null, since it goes
     * straight into Arrays.stream.
     */
    protected void checkPrerequesites(final AutoConfiguredCheckinRequestJson request, final Customer customer) throws ClientApiOperationException {
        final boolean isSMSEcAvailable = CustomerUtils.isSmSecAvailable(customer, systemProperties.isCentralBackend());

        final boolean isSMSecRequesting = APP_IDENTIFIER_SMSEC.equals(request.getAppIdentifier());

        final boolean isSMSecOnlySupportedByApp = Arrays
                .stream(request.getSupportedEnrollmentTypes())
                .anyMatch(type -> SupportedEnrollmentType.SMSEC.transferName().equals(type));

        if (!isSMSecRequesting || !isSMSEcAvailable || !isSMSecOnlySupportedByApp) {
            throw new ClientApiOperationException(
                    MessageFormat.format(
                    COULD_NOT_ENROLL_CUSTOMER_IS_MISSING_PROPER_LICENSE_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                    Response.status(Response.Status.FORBIDDEN).build());
        }
    }

    /**
     * Picks the first of the customer's third-party enrollment configurations whose type equals
     * the requested one; if several share the type, the collection's iteration order decides, and
     * no match yields 404.
     */
    protected ThirdPartyEnrollmentConfiguration getEnrollmentConfigForRequest(final AutoConfiguredCheckinRequestJson request, final Customer customer, final ThirdPartyType type) throws ClientApiOperationException {
        final ThirdPartyEnrollmentConfiguration enrollConfig = customer.getThirdPartyEnrollmentConfigurations()
                .stream()
                .filter(tpec -> type.equals(tpec.getThirdPartyType()))
                .findFirst().orElseThrow(() -> new ClientApiOperationException(
                        MessageFormat.format(
                        COULD_NOT_ENROLL_ENROLLMENT_NOT_CONFIGURED_FOR_APP_IDENTIFIER_0, request.getAppIdentifier()),
                        Response.status(Response.Status.NOT_FOUND).build()));
        return enrollConfig;
    }

    /**
     * A non-blank external name wins; otherwise the name is the configured prefix plus one more
     * than the customer's count of auto-configured devices. Example: with prefix "Auto-" and 4
     * such devices the name is "Auto-5". The new device is not saved yet, so it is not in the
     * count.
     */
    protected void setDeviceName(final AutoConfiguredCheckinRequestJson request, final Long customerId, final Device device) {
        if (StringUtils.isNotBlank(request.getExternalDeviceName())) {
            device.setName(request.getExternalDeviceName());
        } else {
            final Number autoConfiguredDeviceCount = deviceDAO.countDevicesWithPropertyValueForCustomer(customerId, "autoConfiguredEnrollment", "true");
            final long counter = autoConfiguredDeviceCount.longValue() + 1; // number following the existing auto configured devices
            final String prefix = config.getCoreAutoConfiguredDeviceNamePrefix();
            final String deviceName = prefix.concat(String.valueOf(counter));
            device.setName(deviceName);
        }
    }

    /**
     * Stores the external id only when non-blank; this property is the key
     * deleteExistingDevicesForExternalDeviceId searches on later check-ins.
     */
    protected void setExternalDeviceID(final AutoConfiguredCheckinRequestJson request, final Device device) {
        if (StringUtils.isNotBlank(request.getExternalDeviceId())) {
            device.setProperty("autoConfiguredEnrollment.externalDeviceId", request.getExternalDeviceId(), DevicePropertyType.server);
        }
    }

    /**
     * Email is never left null: a blank or missing request email becomes the empty string.
     */
    protected void setDeviceEmail(final AutoConfiguredCheckinRequestJson request, final Device device) {
        if (StringUtils.isNotBlank(request.getUserEmail())) {
            device.setEmail(request.getUserEmail());
        } else {
            device.setEmail(StringUtils.EMPTY);
        }
    }

    /**
     * Deletes on behalf of "system"; any DAO exception becomes a 500 naming the external device
     * id, which ends the check-in before a new device is created.
     */
    protected void deleteDevice(final String externalDeviceId, final Device device) throws ClientApiOperationException {
        try {
            deviceDAO.delete(device.getDeviceId(), "system", true, true, true);
        } catch (final Exception e) {
            throw new ClientApiOperationException("could not remove existing device with same external device id: \""
                    + externalDeviceId + "\" from DB", e, Response.serverError().build());
        }
    }
}
