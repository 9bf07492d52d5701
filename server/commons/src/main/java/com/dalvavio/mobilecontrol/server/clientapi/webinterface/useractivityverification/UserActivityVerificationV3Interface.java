/*
 * Serves a device's user activity verifications over signed REST calls: list the active ones,
 * fetch one by attestation id, and submit the user's answer for one. Each handler runs only on a
 * central backend and otherwise returns 403. Each then validates its inputs, loads the Device,
 * rebuilds the signed string from the path and timestamp, and has SignatureService check it before
 * any verification data is read or changed. Exceptions become responses: IllegalArgumentException
 * gives 400, service errors give 200 with an error body, and ClientApi exceptions return their own
 * response. The two GET handlers also turn any other exception into 500. A missing device also
 * gives 200 with an error body.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.useractivityverification;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.SignatureService;
import com.dalvavio.mobilecontrol.server.commons.api.dataformatter.DataFormatterException;
import com.dalvavio.mobilecontrol.server.commons.api.dataformatter.DataFormatterOptions;
import com.dalvavio.mobilecontrol.server.commons.api.dataformatter.DataFormatterService;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationRuntimeException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.useractivityverification.UserActivityVerificationEntity;
import com.dalvavio.mobilecontrol.server.commons.useractivityverification.UserActivityVerificationService;
import com.dalvavio.mobilecontrol.server.commons.useractivityverification.UserActivityVerificationServiceException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Rest interface to retrieve UserActivityVerification information
 */
@Path("/{deviceId: [0-9]*}/user-attestations")
@Named("UserActivityVerificationInterface")
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class UserActivityVerificationV3Interface {
    private static final Logger LOGGER = Logger.getLogger(UserActivityVerificationV3Interface.class);
    // The client's request time travels in this header. It is part of the signed string and must
    // fall within DRIFT of the server clock.
    private static final String TIMESTAMP_HEADER = "x-smc-timestamp";
    private static final String JSON_KEY_RESULT = "result";
    // Half-width of the accepted timestamp window, applied both before and after the current time.
    static final Duration DRIFT = Duration.ofMinutes(30);
    // These two constants are prefixes of the string the device signs, so changing them breaks
    // signature checks for every existing client.
    public static final String CLIENT_API = "/client-api/";
    public static final String USER_ATTESTATIONS = "/user-attestations/";

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private UserActivityVerificationService uaService;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private SignatureService signatureService;

    @Inject
    private DataFormatterService formatterService;

    /**
     * Retrieve multiple UserActivityVerification objects for devices.
     * The request has to be signed. Endpoint will verify the signature with attested device.
     *
     * @param lang      Description language, preferred
     * @param timezone  Timezone accepted by Java ZoneId.of() method
     * @param deviceId  id of device
     * @param signature signature of the request
     * @param timestamp ISO 8601 format
     * @return OK or Error response
     */
    @GET
    @Path("/")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response getActiveUserActivityVerificationsV1(@HeaderParam("Accept-Language") final String lang,
                                                         @HeaderParam("X-Accept-Timezone") final String timezone,
                                                         @PathParam("deviceId") final Long deviceId,
                                                         @HeaderParam("mdm-signature") final String signature,
                                                         @HeaderParam(TIMESTAMP_HEADER) final String timestamp) {

        if (!systemProperties.isCentralBackend()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Logs only the inputs it needs to trace the call, never the signature.
        LOGGER.trace(lang + ", " + deviceId + ", " + timestamp);

        try {

            // Validation runs before the database lookup, so malformed input ends as 400 without
            // touching the Device table.
            validateInput(lang, deviceId, signature, timestamp, timezone);

            Device device = em.find(Device.class, deviceId);

            if (device == null) {
                // A missing device gets 200 with an error body, not 404.
                return Response.ok(ClientApiError.buildDeviceNotFound()).build();
            }

            // A null attestationId selects the short form
            // "/client-api/<id>/user-attestations/<timestamp>".
            String data = buildDataString(deviceId, null, timestamp);
            signatureService.validateSignature(device, data.getBytes(StandardCharsets.UTF_8), signature);


            CloudUser user = (CloudUser) device.getUser();
            // The cast assumes every device user here is a CloudUser.
            if (user == null) {
                // devices without a user have no pending verifications
                return Response.ok(new UserActivityVerificationListResponse()).build();
            }

            final UserActivityVerificationListResponse response = new UserActivityVerificationListResponse();
            final List<UserActivityVerificationEntity> verificationEntities = uaService.getActiveUserActivityVerifications(user.getCloudId());

            // Routes formatting through processMessage, which turns formatter failures into a
            // runtime exception carrying a 500 response.
            final BiFunction<String, DataFormatterOptions, String> messageProcessor = (message, options) -> processMessage(message, options);
            final Function<UserActivityVerificationEntity, UserActivityVerificationResponse> attestationConverter =
                    v -> UserActivityVerificationResponse.fromUserActivityVerificationEntity(v, lang, timezone, messageProcessor);

            final List<UserActivityVerificationResponse> attestations =  verificationEntities
                    .stream()
                    .map(attestationConverter::apply)
                    .collect(Collectors.toList());

            response.setAttestations(attestations);
            return Response.ok(response).build();
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (UserActivityVerificationServiceException e) {
            // Service failures are reported as 200 with an error body built from the exception.
            return Response.ok(ClientApiError.buildFromUserActivityVerificationServiceException(e)).build();
        } catch (ClientApiOperationException | ClientApiOperationRuntimeException e) {
            // Both exception types are ClientApiException, so the cast is valid; this is the path
            // that returns the 500 built in processMessage.
            return ((ClientApiException) e).getResponse();
        } catch (Exception e) {
            LOGGER.error("Stacktrace of caught error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Retrieve UserActivityVerification by attestationId.
     * The request has to be signed. Endpoint will verify the signature with attested device.
     *
     * @param lang          Description language, preferred
     * @param timezone      Timezone accepted by Java ZoneId.of() method
     * @param deviceId      id of device
     * @param attestationId id of attestation
     * @param signature     signature of the request
     * @param timestamp     ISO 8601 format
     * @return OK or Error response
     */
    @GET
    @Path("/{attestationId}")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response getUserActivityVerification(@HeaderParam("Accept-Language") final String lang,
                                                @HeaderParam("X-Accept-Timezone") final String timezone,
                                                @PathParam("deviceId") final Long deviceId,
                                                @PathParam("attestationId") final String attestationId,
                                                @HeaderParam("mdm-signature") final String signature,
                                                @HeaderParam(TIMESTAMP_HEADER) final String timestamp) {

        if (!systemProperties.isCentralBackend()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        LOGGER.trace(lang + ", " + deviceId + ", " + attestationId + ", " + timestamp);

        try {

            // This overload also rejects a blank attestationId before the shared checks run.
            validateInput(lang, deviceId, attestationId, signature, timestamp, timezone);

            Device device = em.find(Device.class, deviceId);

            if (device == null) {
                return Response.ok(ClientApiError.buildDeviceNotFound()).build();
            }

            // The attestation id is signed too, so a signature made for one attestation does not
            // validate for another.
            String data = buildDataString(deviceId, attestationId, timestamp);
            signatureService.validateSignature(device, data.getBytes(StandardCharsets.UTF_8), signature);

            UserActivityVerificationEntity ua = uaService.getUserActivityVerification(attestationId);

            if (ua == null) {
                // Unlike the list endpoint, this one does not check that the attestation belongs
                // to the device's user.
                return Response.ok(ClientApiError.buildReferenceNotFound()).build();
            }
            final BiFunction<String, DataFormatterOptions, String> messageProcessor = (message, options) -> processMessage(message, options);

            return Response.ok(
                    UserActivityVerificationResponse.fromUserActivityVerificationEntity(ua, lang, timezone, messageProcessor)
            ).build();
        } catch(IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (UserActivityVerificationServiceException e) {
            return Response.ok(ClientApiError.buildFromUserActivityVerificationServiceException(e)).build();
        } catch (ClientApiOperationException | ClientApiOperationRuntimeException e) {
            return ((ClientApiException) e).getResponse();
        } catch (Exception e) {
            LOGGER.error("Stacktrace of caught error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Commit user choice for UserActivityVerification
     *
     * @param deviceId      id of device
     * @param attestationId id of attestation
     * @param signature     signature of the request
     * @param timestamp     ISO 8601 format
     * @param postData      JSON body with the result, also covered by the signature
     * @return OK or Error response
     */
    @PUT
    @Path("/{attestationId}")
    @Consumes("application/json")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response putUserActivityVerificationResultV1(@PathParam("deviceId") final Long deviceId,
                                                        @PathParam("attestationId") final String attestationId,
                                                        @HeaderParam("mdm-signature") final String signature,
                                                        @HeaderParam(TIMESTAMP_HEADER) final String timestamp,
                                                        final byte[] postData) {

        if (!systemProperties.isCentralBackend()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        LOGGER.trace(deviceId + ", " + attestationId + ", " + timestamp);

        try {
            // No language or timezone is sent here, so null skips both of those checks.
            validateInput(null, deviceId, attestationId, signature, timestamp, null);

            Device device = em.find(Device.class, deviceId);

            if (device == null) {
                return Response.ok(ClientApiError.buildDeviceNotFound()).build();

            }

            String data = buildDataString(deviceId, attestationId, timestamp);
            // The signed bytes are the UTF-8 data string followed directly by the raw body. For
            // device 42, attestation "abc" and timestamp T, that is
            // "/client-api/42/user-attestations/abcT" plus the JSON body, so changing the body
            // invalidates the signature.
            signatureService.validateSignature(device, ArrayUtils.addAll(data.getBytes(StandardCharsets.UTF_8), postData), signature);

            CloudUser user = (CloudUser) device.getUser();

            if (user == null) {
                return Response.ok(ClientApiError.buildReferenceNotFound()).build();
            }

            // The result text is read from the body only after the signature has been checked. A
            // body without "result" passes null to the service.
            boolean result = uaService.processUserActivityVerificationResult(user.getCloudId(), attestationId, device.getDeviceId(), parseResult(postData));

            if (result) {
                return Response.ok().build();
            }

            // A false from the service answers 208 instead of 200.
            return Response.status(208).build();

        } catch (IllegalArgumentException e) {
            LOGGER.warn("Argument invalid: " + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (UserActivityVerificationServiceException e) {
            return Response.ok(ClientApiError.buildFromUserActivityVerificationServiceException(e)).build();
        } catch (ClientApiOperationException e) {
            return e.getResponse();
        }
    }

    // The attestation id and timestamp are joined with no separator, and the device id is written
    // through string concatenation; the device must build the same string byte for byte.
    protected String buildDataString(Long deviceId, String attestationId, String timestamp) {
        if (StringUtils.isBlank(attestationId)) {
            return CLIENT_API + deviceId + USER_ATTESTATIONS + timestamp;
        }
        return CLIENT_API + deviceId + USER_ATTESTATIONS + attestationId + timestamp;
    }

    // The blank check on attestationId comes first, so a request missing both the attestation id
    // and the signature reports the attestation id.
    void validateInput(String lang, Long deviceId, String attestationId, String signature, String timestamp, String timezone) {
        if (StringUtils.isBlank(attestationId)) {
            throw new IllegalArgumentException("attestationId is missing");
        }
        validateInput(lang, deviceId, signature, timestamp, timezone);
    }

    void validateInput(String lang, Long deviceId, String signature, String timestamp, String timezone) {
        // Limits the tag to five characters: "en-US" passes, "en-GB-x" is rejected.
        if (lang != null && lang.length() > 5) {
            throw new IllegalArgumentException("locale > 5 characters");
        }

        if (timezone != null) {
            parseTimezone(timezone);
        }
        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId is missing");
        }
        if (StringUtils.isBlank(signature)) {
            throw new IllegalArgumentException("signature is missing");
        }
        // The blank check comes before parseDate, so a missing header gives a clear message
        // instead of a parse failure.
        if (StringUtils.isBlank(timestamp)) {
            throw new IllegalArgumentException("timestamp is missing");
        }
        parseDate(timestamp);
    }

    void parseTimezone(String timezone) {
        try {
            // The parsed zone is only logged; the response converter parses the string again
            // later.
            final ZoneId timezoneParsed = ZoneId.of(timezone);

            LOGGER.tracef("Successfully parsed timezone %s", timezoneParsed);
        } catch (DateTimeException exception) {
            throw new IllegalArgumentException(String.format("Timezone invalid '%s'", timezone));
        }
    }

    /**
     * Check if date is between 30 minutes future and past.
     * ISO 8601 ZonedDateTime format.
     *
     * @param timestamp input date
     */
    protected void parseDate(String timestamp) {
        // Both window ends come from one reading of the clock in UTC.
        ZonedDateTime nowDateTime = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime maxDriftDateTime = nowDateTime.plus(DRIFT);
        ZonedDateTime minDriftDateTime = nowDateTime.minus(DRIFT);

        ZonedDateTime timestampDateTime;

        try {
            // ZonedDateTime.parse needs an offset or zone, so a timestamp such as "…T12:00:00"
            // without one fails and leads to 400.
            timestampDateTime = ZonedDateTime.parse(timestamp);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("could not parse timestamp");
        }

        // isAfter and isBefore compare instants and are strict, so both ends are accepted. With
        // now at 12:00Z, 11:30Z and 12:30Z pass, while 12:31Z or 11:29Z fail, whatever offset the
        // client wrote.
        if (timestampDateTime.isAfter(maxDriftDateTime) || timestampDateTime.isBefore(minDriftDateTime)) {
            throw new IllegalArgumentException("Time drift of 30 minutes");
        }
    }

    String parseResult(byte[] postData) {
        // Try-with-resources closes the reader even when parsing fails.
        try (final JsonReader reader = Json.createReader(new ByteArrayInputStream(postData))) {
            final JsonObject readObject = reader.readObject();

            // A missing "result" key returns null, which is not an error.
            final JsonString jsonString = readObject.getJsonString(JSON_KEY_RESULT);

            if (jsonString == null) {
                return null;
            }

            return jsonString.getString();
        } catch (JsonException e) {
            // Malformed JSON maps to IllegalArgumentException, so the PUT handler answers 400.
            throw new IllegalArgumentException("could not parse body");
        }
    }

    // Runs a single message through DataFormatterService. It is the formatter the GET handlers
    // pass into the response converter.
    String processMessage(String message, DataFormatterOptions options) {
        try {
            return formatterService.processMessage(message, options);
        }
        catch (final DataFormatterException exception) {
            final String error = "Processing UAV message went wrong: " + exception.getErrorType();
            LOGGER.error(error, exception);

            // The runtime exception carries a ready 500 response with an error body. It can leave
            // the BiFunction lambda, and the GET handlers' ClientApi catch returns its response.
            throw new ClientApiOperationRuntimeException(error, exception,
                    Response.serverError().entity(ClientApiError.buildInternalServerError(error)).build());
        }
    }

}
