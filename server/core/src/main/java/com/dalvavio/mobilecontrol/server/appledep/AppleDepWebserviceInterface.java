package com.dalvavio.mobilecontrol.server.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ejb.EJB;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Client communication class for the Apple DEP web service API.
 */
@SuppressWarnings("serial")
public abstract class AppleDepWebserviceInterface implements Serializable {

    private static final long serialVersionUID = -6331950576220998968L;

    /**
     * This is the sentinel for "no usable session". It is compared with equals in checkToken.
     */
    protected static final String INVALID = "invalid";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_X_ADM_AUTH_SESSION = "X-ADM-Auth-Session";
    private static final String HEADER_X_SERVER_PROTOCOL_VERSION = "X-Server-Protocol-Version";

    /**
     * The realm opens the Authorization header as is, not as a quoted key=value pair.
     */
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
     * This value is sent on the authentication request and on every API request.
     */
    private static final String X_SERVER_PROTOCOL_VERSION = "2";
    private static final String CONTENT_TYPE = "application/json;charset=UTF8";

    /**
     * These strings are compared with the entire error body in handleNotOk, so any extra
     * whitespace or wrapping prevents a match.
     */
    public static final String DEVICE_QUERY_CURSOR_INVALID = "INVALID_CURSOR";
    public static final String DEVICE_QUERY_CURSOR_EXHAUSTED = "EXPIRED_CURSOR";
    public static final String DEVICE_QUERY_CURSOR_REQUIRED = "CURSOR_REQUIRED";

    @Inject
    protected Logger logger;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    @Inject
    private MdmSystemConfiguration config;

    @EJB
    protected CustomerGateway customerGateway;

    /**
     * Every API call fails in checkToken until authenticate stores a real session token.
     */
    protected String authToken = INVALID;

    protected ServerToken serverToken = null;

    /**
     * Set only after a successful authentication. It allows the re-authentication attempt on a 401
     * in requestAndMapResponse.
     */
    private boolean authenticated;

    /**
     * True while the single retry after re-authentication is running.
     */
    private transient boolean reauthenticating;

    @PreDestroy
    public void preDestroy() {
        // Clears the stored credentials and releases the customer gateway when the container
        // destroys the instance.
        this.serverToken = null;
        this.authToken = null;
        customerGateway.destroy();
    }

    /**
     * Authenticates to Apple DEP and sets the authToken for further requests.
     *
     * @param token DEP ServerToken
     */
    public void authenticate(ServerToken token) {
        // This signs the session request as OAuth 1.0 with HMAC-SHA1. A null token does nothing
        // and keeps the previous authToken.
        String baseString = "";
        String signature = null;
        SecretKeySpec secretKey = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            this.serverToken = token;

            if (this.serverToken != null) {
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                // The timestamp is in seconds, for example 1234567890123 ms gives 1234567890.
                Long timestamp = System.currentTimeMillis() / 1000;
                // The nonce is up to 16 hex digits. Negative values print unsigned, so -1 gives
                // "ffffffffffffffff".
                String nonce = Long.toHexString(random.nextLong());

                // The base string is the method, the encoded URL and the encoded parameters. The
                // parameters must stay sorted by name for the signature to match, though their
                // order in the header below does not matter.
                baseString = "GET&" + URLEncoder.encode(config.getCoreAppleDepSessionAuthorizationUrl(), "UTF-8") + "&" +
                        URLEncoder.encode(HEADER_OAUTH_CONSUMER_KEY + "=" +
                                serverToken.getConsumerKey() + "&" +
                                HEADER_OAUTH_NONCE + "=" +
                                nonce + "&" +
                                HEADER_OAUTH_SIGNATURE_METHOD + "=" +
                                HEADER_OAUTH_SIGNATURE_METHOD_VALUE + "&" +
                                HEADER_OAUTH_TIMESTAMP + "=" +
                                timestamp + "&" +
                                HEADER_OAUTH_TOKEN + "=" +
                                serverToken.getAccessToken() + "&" +
                                HEADER_OAUTH_VERSION + "=" +
                                HEADER_OAUTH_VERSION_VALUE, "UTF-8");

                // The signing key is consumerSecret + "&" + accessSecret.
                secretKey = new SecretKeySpec((serverToken.getConsumerSecret() + "&" + serverToken.getAccessSecret())
                        .getBytes("UTF-8"), "HmacSHA1");
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(secretKey);
                signature = Base64.encodeBase64String(mac.doFinal(baseString.getBytes("UTF-8")));

                HttpURLConnection conn = httpConnectionFactory
                        .openHttpConnection(config.getCoreAppleDepSessionAuthorizationUrl(), false);
                conn.setRequestMethod("GET");

                conn.setRequestProperty(HEADER_AUTHORIZATION,
                        HEADER_OAUTH_REALM + "," +
                                HEADER_OAUTH_CONSUMER_KEY + "=\"" +
                                serverToken.getConsumerKey() + "\"," +
                                HEADER_OAUTH_TOKEN + "=\"" +
                                serverToken.getAccessToken() + "\"," +
                                HEADER_OAUTH_SIGNATURE_METHOD + "=\"" +
                                HEADER_OAUTH_SIGNATURE_METHOD_VALUE + "\"," +
                                HEADER_OAUTH_SIGNATURE + "=\"" +
                                URLEncoder.encode(signature.toString(), "UTF-8") + "\"," +
                                HEADER_OAUTH_TIMESTAMP + "=\"" +
                                timestamp + "\"," +
                                HEADER_OAUTH_NONCE + "=\"" +
                                nonce + "\"," +
                                HEADER_OAUTH_VERSION + "=\"" +
                                HEADER_OAUTH_VERSION_VALUE + "\"");

                conn.setRequestProperty(HEADER_X_SERVER_PROTOCOL_VERSION, X_SERVER_PROTOCOL_VERSION);
                conn.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE);
                // A non-200 response makes authToken INVALID but leaves the authenticated flag
                // unchanged.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    this.authToken = mapper.readValue(conn.getInputStream(), AuthResponse.class).getAuthSessionToken();
                    logger.info("Apple DEP authentication successful");
                    this.authenticated = true; // if there was an exception before, we will not get here
                } else {
                    this.authToken = INVALID;
                    logger.error("Apple DEP authentication failed");
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as network, crypto or JSON parse, marks the token INVALID.
            logger.error(e);
            this.authToken = INVALID;
        } finally {
            baseString = null;
        }
    }

    /**
     * Get account details of the authenticated user.
     *
     * @return Account details
     */
    public AccountDetails getAccountDetails() throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        return requestAndMapResponse(null, "GET", config.getCoreAppleDepAccountUrl(), "account details",
                AccountDetails.class);
    }

    /**
     * Fetch the first bunch of DEP devices of Apple APIs. If there are more devices, you must use fetchDevices(String
     * cursor) with the cursor from this request to fetch more.
     *
     * @return DepDevicesWithCursor with a list of fetched DEP devices and a cursor string. The DEP devices do not have
     *         device-specific details.
     */
    public DepDevicesWithCursor<DepDevice> fetchDevices()
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        return fetchDevices(null);
    }

    /**
     * Fetch the additional bunch of DEP devices of Apple APIs. Fetch additional devices from the API based on the
     * cursor
     * previously returned. Use a null cursor for the initial fetch.
     *
     * @param cursor Cursor from previous request or null.
     *
     * @return DepDevicesWithCursor with a list of fetched DEP devices and a cursor string. The DEP devices do not have
     *         device-specific details.
     */
    public DepDevicesWithCursor<DepDevice> fetchDevices(String cursor)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        List<DepDevice> depDevices = new ArrayList<>();
        LimitableRequest request = new LimitableRequest();
        DevicesResponse response = null;

        // A null cursor is left out of the request, which makes this the initial fetch.
        if (cursor != null) {
            request.setCursor(cursor);
        }

        // The page size comes from the configuration.
        request.setLimit(config.getCoreAppleDepResponseEntryLimit());
        response = requestAndMapResponse(request, "POST", config.getCoreAppleDepFetchDevicesUrl(), "devices",
                DevicesResponse.class);
        // A missing device list is treated as an empty page.
        if (response.getDevices() != null) {
            depDevices.addAll(response.getDevices());
        }
        // The caller keeps paging with the returned cursor while isMoreToFollow is true.
        return new DepDevicesWithCursor<DepDevice>(depDevices, response.getCursor(), response.isMoreToFollow());
    }

    /**
     * Sync devices from the DEP API.
     *
     * @param cursor Cursor from previous fetchDevices request or null
     *
     * @return DepDevicesWithCursor with a list of synced DEP devices and a cursor string
     */
    public DepDevicesWithCursor<SyncedDepDevice> syncDevices(String cursor)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        List<SyncedDepDevice> depDevices = new ArrayList<>();
        LimitableRequest request = new LimitableRequest();
        SyncedDevicesResponse response = null;

        request.setLimit(config.getCoreAppleDepResponseEntryLimit());
        // Unlike fetchDevices, the cursor is set even when it is null.
        request.setCursor(cursor);
        response = requestAndMapResponse(request, "POST", config.getCoreAppleDepSyncDevicesUrl(),
                "synced devices", SyncedDevicesResponse.class);
        if (response.getDevices() != null) {
            depDevices.addAll(response.getDevices());
        }
        return new DepDevicesWithCursor<SyncedDepDevice>(depDevices, response.getCursor(), response.isMoreToFollow());
    }

    /**
     * Get detailed information of a list of DEP devices of Apple APIs, identified by serial number.
     *
     * @param devicesSerialNumbers List of DEP devices to get detailed information about
     *
     * @return A Map with {deviceSerialNumber: DetailedDevice} key/value pairs
     */
    public Map<String, DetailedDepDevice> getDetailedDevices(List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        DeviceRequest request = new DeviceRequest(devicesSerialNumbers);
        DeviceDetailsResponse response = requestAndMapResponse(request, "POST", config.getCoreAppleDepDevicesUrl(),
                "detailed devices", DeviceDetailsResponse.class);

        // The device map is returned as received, without null handling.
        return response.getDevices();
    }

    /**
     * Define a new DEP profile.
     *
     * @param depProfile The DepProfile to define
     *
     * @return DefineAndAssignProfileResponse of the Apple API
     */
    public DefineAndAssignProfileResponse defineProfile(DepProfile depProfile)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        return requestAndMapResponse(depProfile, "POST", config.getCoreAppleDepProfileUrl(),
                "define profile", DefineAndAssignProfileResponse.class);
    }

    /**
     * Assign a profile to a list of devices.
     *
     * @param profileUUID          Profile UUID that should be assigned to the list of devices.
     * @param devicesSerialNumbers The serial numbers of the device(s) to be assigned
     *
     * @return DefineAndAssignProfileResponse of the Apple API
     */
    public DefineAndAssignProfileResponse assignProfile(String profileUUID, List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        AssignProfileRequest request = new AssignProfileRequest(profileUUID, devicesSerialNumbers);
        return requestAndMapResponse(request, "PUT", config.getCoreAppleDepAssignProfileUrl(),
                "assign profile", DefineAndAssignProfileResponse.class);
    }

    /**
     * Fetch a DEP profile based on the profile UUID.
     *
     * @param profileUUID UUID of the profile to fetch
     *
     * @return the fetched DEP profile
     */
    public DepProfile fetchProfile(String profileUUID)
            throws AppleDepWebserviceException, AppleDepInvalidServerTokenException {
        checkToken();
        // The UUID is appended to the query string unencoded.
        return requestAndMapResponse(null, "GET", config.getCoreAppleDepProfileUrl() + "?profile_uuid=" + profileUUID,
                "fetch profile", DepProfile.class);
    }

    /**
     * Remove profile from list of devices.
     *
     * @param devicesSerialNumbers Devices identified by serial number
     *
     * @return ProfileResponse of the Apple API
     */
    public ProfileResponse removeProfile(List<String> devicesSerialNumbers)
            throws AppleDepInvalidServerTokenException, AppleDepWebserviceException {
        checkToken();
        DeviceRequest request = new DeviceRequest(devicesSerialNumbers);
        return requestAndMapResponse(request, "DELETE", config.getCoreAppleDepAssignProfileUrl(),
                "fetch profile", ProfileResponse.class);
    }

    /**
     * Checks if the auth token is valid.
     *
     * @throws AppleDepInvalidServerTokenException if the auth token is invalid
     */
    public void checkToken() throws AppleDepInvalidServerTokenException {
        // Only the INVALID sentinel is rejected. This is a local check that does not contact the
        // service.
        if (INVALID.equals(authToken)) {
            throw new AppleDepInvalidServerTokenException();
        }
    }

    /**
     * Sets the Bidirectional JSON connection header parameters.
     */
    protected HttpURLConnection openBidirectionalJsonHttpGetConnection(String serviceUrl)
            throws ProtocolException, HttpConnectionException {
        // The HTTP method is set later by the caller. Output is enabled for request bodies, so GET
        // calls must pass a null request.
        HttpURLConnection conn = httpConnectionFactory.openHttpConnection(serviceUrl, false);
        conn.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE);
        conn.setRequestProperty(HEADER_X_SERVER_PROTOCOL_VERSION, X_SERVER_PROTOCOL_VERSION);
        // Every request carries the current session token.
        conn.setRequestProperty(HEADER_X_ADM_AUTH_SESSION, authToken);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Reads response string from Apple API.
     *
     * @param in InputStream
     *
     * @return response as string
     */
    protected String contentToString(InputStream in) throws IOException {
        // A missing error stream gives an empty body in the error message.
        if (in == null) {
            return "";
        }
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buf = new char[1024];
            int read = 0;
            StringBuilder sb = new StringBuilder();
            // Reads until end of stream and always closes the stream.
            while ((read = reader.read(buf)) != -1) {
                sb.append(buf, 0, read);
            }
            return sb.toString();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Handle the HTTP status code 401.
     *
     * @param responseCode http response code
     */
    protected void handleUnauthorized(int responseCode) throws AppleDepWebserviceException {
        // Only 401 invalidates the session. Other error codes leave the token as it is.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            authToken = INVALID;
        }
    }

    /**
     * Refresh the authToken from the X-ADM-Auth-Session header if present
     */
    protected void refreshAuthToken(HttpURLConnection conn) {
        String xAuthHeader = conn.getHeaderField(HEADER_X_ADM_AUTH_SESSION);

        // A non-empty header replaces the token, so the next request sends the newest session. An
        // empty header is ignored.
        if (xAuthHeader != null && !xAuthHeader.isEmpty()) {
            this.authToken = xAuthHeader;
        }
    }

    protected void handleNotOk(int responseCode, HttpURLConnection conn, String nameForLog)
            throws AppleDepWebserviceException, IOException {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String responseBody = contentToString(conn.getErrorStream());
            String message = "could not " + nameForLog + ": " + responseCode + " " + responseBody;

            // Cursor errors are recognised only when the whole body equals one of the cursor
            // constants.
            if (DEVICE_QUERY_CURSOR_EXHAUSTED.equals(responseBody)
                    || DEVICE_QUERY_CURSOR_INVALID.equals(responseBody)
                    || DEVICE_QUERY_CURSOR_REQUIRED.equals(responseBody)) {
                // cursor errors are passed on as cause
                throw new AppleDepWebserviceException(message,
                        new AppleDepWebserviceDeviceQueryCursorException("could not " + nameForLog + ": " + responseCode, responseBody));
            } else {
                throw new AppleDepWebserviceException(message);
            }
        }
    }

    /**
     * Sends the request and maps a 200 body to returnType. Other codes end in
     * AppleDepWebserviceException. IO and connection errors are wrapped.
     */
    protected <T> T requestAndMapResponse(Object request, String httpMethod, String serviceUrl, String nameForLog,
            Class<T> returnType) throws AppleDepWebserviceException {
        ObjectMapper mapper = new ObjectMapper();
        InputStream in = null;

        HttpURLConnection conn = null;
        try {
            conn = openBidirectionalJsonHttpGetConnection(serviceUrl);
            conn.setRequestMethod(httpMethod);

            if (logger.isDebugEnabled()) {
                logger.debug("request with json: " + request);
            }

            if (request != null) {
                mapper.writeValue(conn.getOutputStream(), request);
            }

            final int responseCode = conn.getResponseCode();
            // On a 401 this sets authToken to INVALID before any retry.
            handleUnauthorized(responseCode);
            // Re-authentication runs only after an earlier success. The flag is cleared first, so
            // if re-authentication fails the 401 goes on to handleNotOk.
            if (authenticated && !reauthenticating && (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                authenticated = false;
                authenticate(this.serverToken);
                if (authenticated) {
                    // repeat request with new token
                    reauthenticating = true;
                    try {
                        return requestAndMapResponse(request, httpMethod, serviceUrl, nameForLog, returnType);
                    } finally {
                        reauthenticating = false;
                    }
                }
            }
            // Throws for every non-200 code, so only a 200 body is parsed below.
            handleNotOk(responseCode, conn, nameForLog);

            in = conn.getInputStream();
            T response = mapper.readValue(in, returnType);
            // The token is taken from the response headers only after the body parsed
            // successfully.
            refreshAuthToken(conn);
            conn.disconnect();

            logger.debug("received " + nameForLog + " \"" + response + "\"");
            return response;
        } catch (IOException | HttpConnectionException e) {
            throw new AppleDepWebserviceException("could not perform request for " + nameForLog, e);
        } finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
