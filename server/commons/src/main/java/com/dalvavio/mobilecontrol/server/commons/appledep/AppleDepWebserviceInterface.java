/*
 * Client for Apple's DEP web service: it turns a server token into an OAuth 1.0 HMAC-SHA1 signed
 * GET that returns a session token, then sends JSON requests for account details, devices and
 * profiles with that session token. authenticate fills the shared serverToken, authToken and
 * authenticated fields. Each public operation calls checkToken first and then
 * requestAndMapResponse, which opens a connection, writes the request object as JSON and maps the
 * reply into the requested type. On HTTP 401 the token is set to INVALID, and if a session had
 * been established the client re-authenticates once and repeats the request. A session header in
 * any successful reply replaces the stored token, and the fields are plain instance fields with no
 * locking.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.DepDevicesWithCursor;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceDeviceQueryCursorException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.AccountDetails;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DetailedDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.SyncedDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.json.request.AssignProfileRequest;
import com.dalvavio.mobilecontrol.server.appledep.json.request.DeviceRequest;
import com.dalvavio.mobilecontrol.server.appledep.json.request.LimitableRequest;
import com.dalvavio.mobilecontrol.server.appledep.json.response.AuthResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DeviceDetailsResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DevicesResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.ProfileResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.SyncedDevicesResponse;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Interface to communicate with Apple's DEP web service
 */
public abstract class AppleDepWebserviceInterface implements Serializable {
    private static final long serialVersionUID = -6331950576220998968L;
    private static final Logger LOGGER = Logger
	    .getLogger(AppleDepWebserviceInterface.class);

    /**
     * Marker value for authToken meaning there is no usable session; checkToken compares against
     * it, and authenticate and handleUnauthorized assign it.
     */
    public static final String INVALID = "invalid";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_X_ADM_AUTH_SESSION = "X-ADM-Auth-Session";
    private static final String HEADER_X_SERVER_PROTOCOL_VERSION = "X-Server-Protocol-Version";
    private static final String HEADER_OAUTH_REALM = "OAuth realm=\"ADM\"";
    private static final String HEADER_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String HEADER_OAUTH_TOKEN = "oauth_token";
    private static final String HEADER_OAUTH_SIGNATURE = "oauth_signature";
    private static final String HEADER_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String HEADER_OAUTH_SIGNATURE_METHOD_VALUE = "HMAC-SHA1";
    private static final String HEADER_OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String HEADER_OAUTH_NONCE = "oauth_nonce";
    private static final String HEADER_OAUTH_VERSION = "oauth_version";
    private static final String HEADER_OAUTH_VERSION_VALUE = "1.0";
    /**
     * Sent as X-Server-Protocol-Version both on the authentication GET and on every JSON request
     * from openBidirectionalJsonHttpGetConnection.
     */
    private static final String X_SERVER_PROTOCOL_VERSION = "2";

    private static final String CONTENT_TYPE = "application/json;charset=UTF8";

    /**
     * This and the next two codes are compared against the whole error body in handleNotOk; an
     * exact match adds an AppleDepWebserviceDeviceQueryCursorException as the cause.
     */
    public static final String DEVICE_QUERY_CURSOR_INVALID = "INVALID_CURSOR";

    public static final String DEVICE_QUERY_CURSOR_EXHAUSTED = "EXPIRED_CURSOR";

    public static final String DEVICE_QUERY_CURSOR_REQUIRED = "CURSOR_REQUIRED";

    /**
     * Reset to false at the start of every authenticate call and set only when the error body
     * equals T_C_NOT_SIGNED, ignoring case.
     */
    protected boolean hasToAcceptTerms;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * Starts as INVALID so that checkToken throws until an authentication has succeeded.
     */
    protected String authToken = INVALID;
    protected ServerToken serverToken = null;
    /**
     * Set only after a 200 reply to authenticate; requestAndMapResponse re-authenticates on 401
     * only while this is true.
     */
    private boolean authenticated;

    /**
     * True while the single retry after re-authentication is running.
     */
    private transient boolean reauthenticating;

    @Inject
    protected CustomerDAO customerDAO;

    @PreDestroy
    public void preDestroy() {
        serverToken = null;
        authToken = null;
    }

    /**
     * Stores the token, then builds the base string as method, encoded URL and encoded parameter
     * string, each joined by '&'. It signs that string with HMAC-SHA1 and sends the same values in
     * the Authorization header. A null token only clears serverToken and leaves authToken
     * unchanged, and no failure reaches the caller: errors end as authToken INVALID.
     */
    public void authenticate(final ServerToken token) {
        String baseString = "";
        String signature;
        SecretKeySpec secretKey = null;
        Mac mac;
        ObjectMapper mapper = new ObjectMapper();
        hasToAcceptTerms = false;
        try {
            serverToken = token;

            if (serverToken != null) {
                // Set the authorization header
                Long timestamp = System.currentTimeMillis() / 1000;
                // A random long printed as unsigned hex, so negative values also give hex digits,
                // for example -1 gives ffffffffffffffff.
                String nonce = Long.toHexString(new SecureRandom().nextLong());

                baseString = "GET&";
                baseString += URLEncoder.encode(
                    config.getCoreAppleDepSessionAuthorizationUrl(),
                    StandardCharsets.UTF_8.name())
                    + "&";
                // Parameters are joined in name order and the whole string is URL-encoded again,
                // so each '=' becomes %3D and each '&' becomes %26; the server recomputes the
                // signature over the same ordered string.
                baseString += URLEncoder.encode(HEADER_OAUTH_CONSUMER_KEY
                    + "=" + serverToken.getConsumerKey() + "&" + HEADER_OAUTH_NONCE
                    + "=" + nonce + "&" + HEADER_OAUTH_SIGNATURE_METHOD + "="
                    + HEADER_OAUTH_SIGNATURE_METHOD_VALUE + "&"
                    + HEADER_OAUTH_TIMESTAMP + "=" + timestamp + "&"
                    + HEADER_OAUTH_TOKEN + "=" + serverToken.getAccessToken()
                    + "&" + HEADER_OAUTH_VERSION + "=" + HEADER_OAUTH_VERSION_VALUE,
                    StandardCharsets.UTF_8.name());
                // The HMAC key is the consumer secret and the access secret joined by '&', as
                // UTF-8 bytes.
                secretKey = new SecretKeySpec((serverToken.getConsumerSecret()
                    + "&" + serverToken.getAccessSecret())
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1");

                mac = Mac.getInstance("HmacSHA1");
                mac.init(secretKey);
                // A 20-byte HMAC-SHA1 result gives 28 Base64 characters; they are URL-encoded in
                // the header below, so '+', '/' and '=' are escaped.
                signature = Base64.encodeBase64String(
                    mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));

                HttpURLConnection conn = httpConnectionFactory
                    .openHttpConnection(config.getCoreAppleDepSessionAuthorizationUrl(), false);
                conn.setRequestMethod("GET");
                // The header must carry the same timestamp and nonce that went into the signed
                // base string, or the signature will not verify.
                conn.setRequestProperty(HEADER_AUTHORIZATION, HEADER_OAUTH_REALM
                    + "," + HEADER_OAUTH_CONSUMER_KEY + "=\""
                    + serverToken.getConsumerKey() + "\"," + HEADER_OAUTH_TOKEN
                    + "=\"" + serverToken.getAccessToken() + "\","
                    + HEADER_OAUTH_SIGNATURE_METHOD + "=\""
                    + HEADER_OAUTH_SIGNATURE_METHOD_VALUE + "\","
                    + HEADER_OAUTH_SIGNATURE + "=\""
                    + URLEncoder
                    .encode(signature, StandardCharsets.UTF_8.name()) + "\","
                    + HEADER_OAUTH_TIMESTAMP + "=\"" + timestamp + "\","
                    + HEADER_OAUTH_NONCE + "=\"" + nonce + "\","
                    + HEADER_OAUTH_VERSION + "=\"" + HEADER_OAUTH_VERSION_VALUE
                    + "\"");
                conn.setRequestProperty(HEADER_X_SERVER_PROTOCOL_VERSION,
                    X_SERVER_PROTOCOL_VERSION);
                conn.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE);

                // Reading the response code sends the request.
                final int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The session token from the 200 body becomes authToken, which later requests
                    // send in the X-ADM-Auth-Session header.
                    authToken = mapper.readValue(
                        conn.getInputStream(),
                        AuthResponse.class).getAuthSessionToken();
                    LOGGER.info("Apple DEP authentication successful");
                    authenticated = true;
                } else {
                    String errorMessage = conn.getResponseMessage();
                    // Any failure while reading the error body is logged; the finally block still
                    // sets the token to INVALID and logs the code along with whatever message was
                    // obtained.
                    try (InputStream in = conn.getErrorStream()) {
                        errorMessage = IOUtils.toString(in, StandardCharsets.UTF_8);
                        if ("T_C_NOT_SIGNED".equalsIgnoreCase(errorMessage)) {
                            hasToAcceptTerms = true;
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to read error message");
                        LOGGER.debug("Stacktrace of caught error", e);
                    } finally {
                        authToken = INVALID;
                        LOGGER.error(
                            "Apple DEP authentication failed, Responsecode: "
                                + responseCode + " Errormessage: " + errorMessage);
                    }
                }
                // Reached only when no exception was thrown; exceptions go to the catch below.
                conn.disconnect();
            }
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s",
                "Apple DEP authentication failed", e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);

            // Covers connection errors, JSON mapping errors and a missing HmacSHA1 algorithm;
            // callers see the failure only through checkToken or the authenticated flag.
            authToken = INVALID;
        } finally {
            baseString = null;
        }
    }

    /**
     * GET with no request body, mapped straight into AccountDetails.
     */
    public AccountDetails getAccountDetails() throws AppleDepInvalidServerTokenException,
            AppleDepWebserviceException {
        checkToken();

        return requestAndMapResponse(null, "GET", config.getCoreAppleDepAccountUrl(),
            "account details", AccountDetails.class);
    }

    /**
     * Delegates with a null cursor, so no cursor is put into the request.
     */
    public DepDevicesWithCursor<DepDevice> fetchDevices() throws AppleDepInvalidServerTokenException,
            AppleDepWebserviceException {
        checkToken();
        return fetchDevices(null);
    }

    /**
     * The cursor is set only when non-null, and the limit comes from configuration. A missing
     * device list becomes an empty list. The returned cursor and more-to-follow flag let a caller
     * page by calling again with that cursor.
     */
    public DepDevicesWithCursor<DepDevice> fetchDevices(final String cursor)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        List<DepDevice> depDevices = new ArrayList<>();
        final LimitableRequest request = new LimitableRequest();
        DevicesResponse response = null;
        if (cursor != null) {
            request.setCursor(cursor);
        }

        request.setLimit(config.getCoreAppleDepResponseEntryLimit());

        response = requestAndMapResponse(request, "POST",
            config.getCoreAppleDepFetchDevicesUrl(),
            "devices", DevicesResponse.class);
        if (response.getDevices() != null) {
            depDevices.addAll(response.getDevices());
        }
        return new DepDevicesWithCursor<>(depDevices, response.getCursor(),
            response.isMoreToFollow());
    }

    /**
     * Unlike fetchDevices, the cursor is set even when it is null.
     */
    public DepDevicesWithCursor<SyncedDepDevice> syncDevices(final String cursor)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        final List<SyncedDepDevice> depDevices = new ArrayList<>();
        final LimitableRequest request = new LimitableRequest();
        SyncedDevicesResponse response = null;

        request.setLimit(config.getCoreAppleDepResponseEntryLimit());
        request.setCursor(cursor);

        response = requestAndMapResponse(request, "POST",
            config.getCoreAppleDepSyncDevicesUrl(),
            "synced devices", SyncedDevicesResponse.class);
        if (response.getDevices() != null) {
            depDevices.addAll(response.getDevices());
        }
        return new DepDevicesWithCursor<>(depDevices, response.getCursor(),
            response.isMoreToFollow());
    }

    /**
     * POSTs the serial numbers wrapped in a DeviceRequest and returns the response's device map,
     * keyed by String.
     */
    public Map<String, DetailedDepDevice> getDetailedDevices(final List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();

        final DeviceRequest request = new DeviceRequest(devicesSerialNumbers);

        DeviceDetailsResponse response = requestAndMapResponse(request,
            "POST", config.getCoreAppleDepDevicesUrl(),
            "detailed devices", DeviceDetailsResponse.class);

        return response.getDevices();
    }

    /**
     * The profile object itself is the JSON body of the POST.
     */
    public DefineAndAssignProfileResponse defineProfile(final DepProfile depProfile)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();

        return requestAndMapResponse(depProfile, "POST",
            config.getCoreAppleDepProfileUrl(),
            "define profile", DefineAndAssignProfileResponse.class);
    }

    /**
     * PUT to the assign-profile URL with the profile UUID and the serial numbers as the body.
     */
    public DefineAndAssignProfileResponse assignProfile(final String profileUUID,
            final List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();

        final AssignProfileRequest request = new AssignProfileRequest(profileUUID, devicesSerialNumbers);

        return requestAndMapResponse(request, "PUT",
            config.getCoreAppleDepAssignProfileUrl(),
            "assign profile", DefineAndAssignProfileResponse.class);
    }

    /**
     * GET with no body; the UUID is appended to the profile URL as the profile_uuid query
     * parameter.
     */
    public DepProfile fetchProfile(final String profileUUID)
            throws AppleDepWebserviceException, AppleDepInvalidServerTokenException {
        checkToken();

        return requestAndMapResponse(null, "GET",
            config.getCoreAppleDepProfileUrl() + "?profile_uuid=" + profileUUID,
            "fetch profile", DepProfile.class);
    }

    /**
     * DELETE with a JSON body of serial numbers to the assign-profile URL; its errors carry the
     * label "fetch profile".
     */
    public ProfileResponse removeProfile(final List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();

        final DeviceRequest request = new DeviceRequest(devicesSerialNumbers);
        return requestAndMapResponse(request, "DELETE",
            config.getCoreAppleDepAssignProfileUrl(),
            "fetch profile", ProfileResponse.class);
    }

    /**
     * Local check only: a token the service has already expired passes here and is caught later by
     * the 401 handling in requestAndMapResponse.
     */
    public void checkToken() throws AppleDepInvalidServerTokenException {
        if (AppleDepWebserviceInterface.INVALID.equals(authToken)) {
            throw new AppleDepInvalidServerTokenException();
        }
    }

    /**
     * Leaves the request method at the connection default; requestAndMapResponse sets it
     * afterwards. setDoOutput(true) allows a JSON body to be written.
     */
    protected HttpURLConnection openBidirectionalJsonHttpGetConnection(final String serviceUrl)
            throws ProtocolException, HttpConnectionException {
        HttpURLConnection conn = httpConnectionFactory
            .openHttpConnection(serviceUrl, false);

        conn.setRequestProperty(HEADER_CONTENT_TYPE, "application/json;charset=UTF8");
        conn.setRequestProperty(HEADER_X_SERVER_PROTOCOL_VERSION, X_SERVER_PROTOCOL_VERSION);
        // The token is read when the connection is opened, so a token refreshed by this reply only
        // applies to later connections.
        conn.setRequestProperty(HEADER_X_ADM_AUTH_SESSION, authToken);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks; the finally block closes the stream
     * even when reading fails.
     */
    protected String contentToString(final InputStream in) throws IOException {
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buf = new char[1024];
            StringBuilder sb = new StringBuilder();
            int read = 0;
            while ((read = reader.read(buf)) != -1) {
                sb.append(buf, 0, read);
            }
            return sb.toString();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Only 401 invalidates the token; other error codes leave the session in place.
     */
    protected void handleUnauthorized(final int responseCode) {
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            authToken = INVALID;
        }
    }

    /**
     * Runs only after a reply has been mapped; a missing or empty header keeps the current token.
     */
    protected void refreshAuthToken(final HttpURLConnection conn) {
        // if there now is a new X-ADM-Auth-Session header, use it for the
        // future
        String xAuthHeader = conn
            .getHeaderField(HEADER_X_ADM_AUTH_SESSION);
        if (StringUtils.isNotEmpty(xAuthHeader)) {
            this.authToken = xAuthHeader;
        }
    }

    /**
     * For a non-200 code the body is the error stream, or "" when there is none. Example:
     * nameForLog "devices", code 400 and body EXPIRED_CURSOR give "could not devices: 400
     * EXPIRED_CURSOR" with a cursor exception as the cause. That cause holds the code-only message
     * and the raw body. Any other body, even one with extra whitespace around a code, gives a
     * plain exception.
     */
    protected void handleNotOk(final int responseCode, final HttpURLConnection conn,
            final String nameForLog) throws AppleDepWebserviceException, IOException {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            final InputStream errorStream = conn.getErrorStream();
            final String responseBody = errorStream == null ? "" : contentToString(errorStream);

            final String message = "could not " + nameForLog + ": "
                + responseCode + " " + responseBody;

            if (DEVICE_QUERY_CURSOR_EXHAUSTED.equals(responseBody)
                    || DEVICE_QUERY_CURSOR_INVALID.equals(responseBody)
                    || DEVICE_QUERY_CURSOR_REQUIRED.equals(responseBody)) {
                throw new AppleDepWebserviceException(
                    message,
                    new AppleDepWebserviceDeviceQueryCursorException(
                        "could not " + nameForLog + ": " + responseCode,
                        responseBody));
            }

            throw new AppleDepWebserviceException(message);
        }
    }

    /**
     * Opens the connection, sets the method, writes the request as JSON when it is non-null,
     * checks the code and maps the body into returnType. The stream and connection are always
     * released in the finally block.
     */
    protected <T> T requestAndMapResponse(final Object request, final String httpMethod,
            final String serviceUrl, final String nameForLog, final Class<T> returnType)
            throws AppleDepWebserviceException {

        ObjectMapper mapper = new ObjectMapper();
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            conn = openBidirectionalJsonHttpGetConnection(serviceUrl);

            conn.setRequestMethod(httpMethod);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("request with json: " + request);
            }

            if (request != null) {
                mapper.writeValue(conn.getOutputStream(), request);
            }

            int responseCode = conn.getResponseCode();

            // Runs before the retry decision, so every 401 leaves authToken INVALID unless the
            // re-authentication below succeeds.
            handleUnauthorized(responseCode);

            // session expired: re-authenticate once and retry the request
            if (authenticated && !reauthenticating
                    && responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Cleared first because authenticate sets it only on a 200 reply, so afterwards it
                // reflects just this attempt.
                authenticated = false;
                authenticate(serverToken);
                if (authenticated) {
                    reauthenticating = true;
                    try {
                        return requestAndMapResponse(request, httpMethod, serviceUrl, nameForLog,
                            returnType);
                    } finally {
                        reauthenticating = false;
                    }
                }
            }

            // Throws for every non-200 code, including a 401 when no retry was made.
            handleNotOk(responseCode, conn, nameForLog);

            in = conn.getInputStream();

            T response = mapper.readValue(in, returnType);

            // Done after mapping, so a body that fails to map leaves the old token in place.
            refreshAuthToken(conn);
            conn.disconnect();

            LOGGER.debug("received " + nameForLog + " \"" + response + "\"");

            return response;
        } catch (IOException | HttpConnectionException e) {
            // I/O and connection failures are wrapped and tagged with nameForLog.
            throw new AppleDepWebserviceException(
                "could not perform request for " + nameForLog, e);
        } finally {
            // Runs on every path, including early returns from the retry and thrown exceptions.
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
