/*
 * Forwards device requests arriving on any path under the servlet (GET, OPTIONS and POST) to the
 * configured Exchange URL, then relays Exchange's status code, headers and, for status 200, its
 * body back to the device. When verification is enabled, it first takes the ActiveSync device id
 * from the DeviceId parameter or from a base64-encoded query. It checks that id against the
 * permission cache, then the database, and optionally the resolver, and answers with configured
 * status codes instead of forwarding when traffic is not allowed. Each handler runs in the same
 * order: configuration check, permission check, createExchangeConnection and connect, the request
 * body copy for POST only, then handleExchangeResponse. The injected config supplies the Exchange
 * URL, timeouts, SSL store and the status codes used for every refusal or failure.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.accesslog.AccessLogger;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config.Configuration;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess.DatabaseAccess;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.PermissionCache;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.TrafficPermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * {@link ProxyServlet} is used to proxy all activesync requests from
 * mobile devices to exchange. It also check permission with permission cache or
 * database and block request if configured.
 */
@RequestScoped
@WebServlet(name = "ProxyServlet", urlPatterns = { "/*" })
public class ProxyServlet extends HttpServlet {

	private static final long serialVersionUID = -537983227649452911L;

	// Lookup table for getHexString: a nibble value from 0 to 15 indexes its upper-case hex digit.
	private static final String HEXES = "0123456789ABCDEF";

	/** initialize logger, so that use the default settings **/
	private static Logger logger = Logger.getLogger(ProxyServlet.class);

	private static final String DISPLAY_NAME = "Exchange ActiveSync Proxy";

	private static final String REQUEST_PARAM_DEVICEID = "DeviceId";

	// In the decoded base64 query, the byte at index 4 gives the device id length and the id
	// starts at index 5. For example, a length byte of 3 makes bytes 5, 6 and 7 the id.
	private static final int BASE64_POSITION_DEVICEID_LENGTH = 4;
	private static final int BASE64_POSITION_DEVICEID = 5;

	// When Exchange answers with this status, handleExchangeResponse sends it to the device with
	// an empty body, and transferHeaders drops Transfer-Encoding and Content-Encoding.
	protected static final int STATUS_CODE_MS_RETRY_PROVISION_COMMAND = 449;
	protected static final int STATUS_CODE_OKAY = HttpServletResponse.SC_OK;

	public static final String RESPONSE_HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String RESPONSE_HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String RESPONSE_HEADER_SERVER = "Server";
	public static final String RESPONSE_HEADER_MS_SERVER_ACTIVE_SYNC = "MS-Server-ActiveSync";

	private static final String REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION = "ms-asprotocolversion";
	private static final String REQUEST_HEADER_USERAGENT = "user-agent";
	private static final String REQUEST_HEADER_AUTHORIZATION = "authorization";
	private static final String REQUEST_PARAMETER_USER = "User";
	private static final String REQUEST_PARAMETER_DEVICETYPE = "DeviceType";

	private static final String BASIC_AUTHORIZATION = "Basic";
	private static final String USERNAME_PASSWORD_SEPERATOR = ":";

	// An id equal to this string skips the cache, the database, the resolver and the access log in
	// getTrafficPermission.
	protected static final String ACTIVESYNCID_VALIDATE = "validate";

	private static final String DO_GET_TEST_MSG = "<html><head>" + "<title>" + DISPLAY_NAME + "</title>" + "</head>"
			+ "<body>" + DISPLAY_NAME + " running.</body>" + "</html>";

	private static final String DO_GET_TEST_MSG_CONFIG_INCOMPLETE = "<html><head>" + "<title>" + DISPLAY_NAME
			+ "</title>" + "</head>" + "<body>" + DISPLAY_NAME + " running. The configuration is incomplete</body>"
			+ "</html>";

	// Read on every request for the Exchange URL, the verification switch, timeouts, SSL store and
	// the status codes used for refusals and failures.
	@Inject
	Configuration config;

	@Inject
	DatabaseAccess dbAccess;

	@Inject
	PermissionCache permissionCache;

	// Consulted only when the database reports an unknown id and config enables the resolver.
	@Inject
	ActiveSyncIdResolver resolver;

	/**
	 * Default constructor.
	 */
	public ProxyServlet() {
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest deviceRequest, HttpServletResponse deviceResponse) throws ServletException {
		logger.debug("doGet()");
		// The content type is cleared first; receiveResponseCodeFromExchange and transferHeaders
		// later set it from Exchange's reply.
		deviceResponse.setContentType("");

		// An incomplete configuration stops the request before any id lookup or connection. Only
		// GET also writes an HTML page that says so.
		if (!config.isConfigCompleted()) {
			logger.error("cannot proceed eas get request because configuration is not completed");
			writeToResponse(deviceResponse, DO_GET_TEST_MSG_CONFIG_INCOMPLETE);
			deviceResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		String deviceId = null;
		// With verification disabled, deviceId stays null, so the log prefixes in the later steps
		// read "[null]".
		if (config.isVerificationEnabled()) {
			TrafficPermission permission = null;

			try {
				// TODO: is it complete wrong to silently fail if there's no
				// DeviceId?
				deviceId = extractDeviceIdFromRequest(deviceRequest);
				if (deviceId != null) {
					permission = this.getTrafficPermission(deviceId, deviceRequest);
					// INTERNAL_ERROR maps to the configured internal-error code. Every other value
					// except TRAFFIC_ALLOWED, such as an unknown id, maps to the access-denied
					// code.
					if (TrafficPermission.INTERNAL_ERROR == permission) {
						deviceResponse.setStatus(config.getResponseCodeInternalError());
						return;
					} else if (TrafficPermission.TRAFFIC_ALLOWED != permission) {
						deviceResponse.setStatus(config.getResponseCodeAccessDenied());
						return;
					}
				}

			} catch (DeviceIdNotFoundException e) {
				// without a device id, answer with the test page instead of
				// forwarding the request to the Exchange
				writeToResponse(deviceResponse, DO_GET_TEST_MSG);
				deviceResponse.setStatus(config.getResponseCodeInternalError());
				return;
			}
		}

		HttpURLConnection exchangeConnection = null;
		try {
			exchangeConnection = createExchangeConnection(deviceRequest);
			// GET sends no body, so output is disabled and caching is turned off.
			exchangeConnection.setDoOutput(false);
			exchangeConnection.setDoInput(true);
			exchangeConnection.setUseCaches(false);
			logger.debug("try to open connection to exchange");
			exchangeConnection.connect();
			logger.debug("connection to exchange established");
		} catch (IOException e) {
			logger.error("could not connect to '" + config.getExchangeUrl() + "'", e);
			deviceResponse.setStatus(config.getResponseCodeInternalError());
			return;
		}

		// deviceId is passed on only for log prefixes; it does not affect how the response is
		// handled.
		handleExchangeResponse(deviceId, exchangeConnection, deviceResponse);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doOptions(HttpServletRequest deviceRequest, HttpServletResponse deviceResponse)
			throws ServletException {
		logger.debug("doOptions()");
		deviceResponse.setContentType("");

		// Unlike doGet, an incomplete configuration here returns only a status code, with no body.
		if (!config.isConfigCompleted()) {
			logger.error("cannot proceed eas get request because configuration is not completed");
			deviceResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		String deviceId = null;
		if (config.isVerificationEnabled()) {
			TrafficPermission permission = null;
			try {
				// TODO: is it complete wrong to silently fail if there's no
				// DeviceId?
				deviceId = extractDeviceIdFromRequest(deviceRequest);
				if (deviceId != null) {
					permission = this.getTrafficPermission(deviceId, deviceRequest);
					if (TrafficPermission.INTERNAL_ERROR == permission) {
						deviceResponse.setStatus(config.getResponseCodeInternalError());
						return;
					} else if (TrafficPermission.TRAFFIC_ALLOWED != permission) {
						deviceResponse.setStatus(config.getResponseCodeAccessDenied());
						return;
					}
				}

			} catch (DeviceIdNotFoundException e) {
				// catch DeviceIdNotFoundException so that the request is still
				// forwarded to the Exchange
				permission = TrafficPermission.TRAFFIC_ALLOWED;
			}
		}

		HttpURLConnection exchangeConnection = null;
		try {
			exchangeConnection = createExchangeConnection(deviceRequest);
			exchangeConnection.setDoOutput(false);
			exchangeConnection.setDoInput(true);
			exchangeConnection.setUseCaches(false);
			logger.debug("try to open connection to exchange");
			exchangeConnection.connect();
			logger.debug("connection to exchange established");
		} catch (IOException e) {
			logger.error("could not connect to '" + config.getExchangeUrl() + "'", e);
			deviceResponse.setStatus(config.getResponseCodeInternalError());
			return;
		}

		handleExchangeResponse(deviceId, exchangeConnection, deviceResponse);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest deviceRequest, HttpServletResponse deviceResponse) throws ServletException {
		logger.debug("doPost()");
		deviceResponse.setContentType("");

		if (!config.isConfigCompleted()) {
			logger.error("cannot proceed eas get request because configuration is not completed");
			deviceResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		String deviceId = null;
		if (config.isVerificationEnabled()) {
			TrafficPermission permission = null;
			try {
				// TODO: is it complete wrong to silently fail if there's no
				// DeviceId?
				deviceId = extractDeviceIdFromRequest(deviceRequest);
				if (deviceId != null) {
					permission = this.getTrafficPermission(deviceId, deviceRequest);
					if (TrafficPermission.INTERNAL_ERROR == permission) {
						deviceResponse.setStatus(config.getResponseCodeInternalError());
						return;
					} else if (TrafficPermission.TRAFFIC_ALLOWED != permission) {
						deviceResponse.setStatus(config.getResponseCodeAccessDenied());
						return;
					}
				}

			} catch (DeviceIdNotFoundException e) {
				// catch DeviceIdNotFoundException so that the request is still
				// forwarded to the Exchange
				permission = TrafficPermission.TRAFFIC_ALLOWED;
			}
		}

		HttpURLConnection exchangeConnection = null;
		try {
			exchangeConnection = createExchangeConnection(deviceRequest);
			// POST enables output so the device body can be streamed. The accept header set here
			// replaces any Accept values that createExchangeConnection copied from the device.
			exchangeConnection.setDoOutput(true);
			exchangeConnection.setDoInput(true);
			exchangeConnection.setUseCaches(true);
			exchangeConnection.setRequestProperty("accept", "*/*");
			logger.debug("try to open connection to exchange");
			exchangeConnection.connect();
			logger.debug("connection to exchange established");
		} catch (IOException e) {
			logger.error("could not connect to '" + config.getExchangeUrl() + "'", e);
			deviceResponse.setStatus(config.getResponseCodeInternalError());
			return;
		}

		try {
			// copyStreams closes both streams, which ends the request body before
			// handleExchangeResponse reads the reply. The size is logged in whole kB, so 1500
			// bytes logs as 1.
			long dataSize = copyStreams(deviceRequest.getInputStream(), exchangeConnection.getOutputStream());
			logger.info("[" + deviceId + "] transferred " + (dataSize / 1024) + " kB to exchange");
		} catch (IOException e) {
			logger.error("could not send data to '" + config.getExchangeUrl() + "' " + e.getMessage());
			logger.debug(e);
			deviceResponse.setStatus(config.getResponseCodeInternalError());
			return;
		}

		handleExchangeResponse(deviceId, exchangeConnection, deviceResponse);
	}

	/**
	 * Copy the response body from exchange to the device.
	 * 
	 * @param exchangeConnection
	 * @param deviceResponse
	 * @param deviceId
	 * @throws IOException
	 */
	protected void handleStatusCodeOkay(HttpURLConnection exchangeConnection, HttpServletResponse deviceResponse,
			String deviceId) throws IOException {
		logger.debug("handleStatusCodeOkay()");
		// Runs only for status 200, after the status and headers are set. copyStreams closes
		// Exchange's input stream and the device output stream when it finishes.
		long dataSize = copyStreams(exchangeConnection.getInputStream(), deviceResponse.getOutputStream());
		logger.info("[" + deviceId + "] transferred " + (dataSize / 1024) + " kB to device");
	}

	/**
	 * Send the retry provision command status to the device with an empty body.
	 * 
	 * @param deviceResponse
	 * @throws IOException
	 */
	protected void handleRetryAfterSendingProvisionCommandStatus(HttpServletResponse deviceResponse)
			throws IOException {
		logger.debug("handleRetryAfterSendingProvisioningCommandStatus()");

		// announce an empty body before sending the retry status
		logger.debug("overriding header: 'Content-Length' with value '0'");
		deviceResponse.setContentLength(0);

		// sendError commits the response, so transferHeaders has to run before it;
		// handleExchangeResponse calls them in that order.
		deviceResponse.sendError(STATUS_CODE_MS_RETRY_PROVISION_COMMAND, null);
	}

	/**
	 * The Activesync Id is sent either as the "DeviceId" parameter or inside the
	 * base64 encoded query.
	 * 
	 * @param request
	 * @return active sync id, as hex if it was base64 encoded
	 * @throws DeviceIdNotFoundException if no device id could be found in request
	 */
	protected String extractDeviceIdFromRequest(HttpServletRequest request) throws DeviceIdNotFoundException {
		logger.debug("extractDeviceIdFromRequest()");
		// A string id must be found first. The hex form replaces it only when the single base64
		// parameter decodes to a non-empty hex string, so a plain DeviceId parameter is returned
		// unchanged. For example, id bytes 0x41 0x42 give the string "AB", but "4142" is returned.
		String deviceId = extractDeviceIdAsString(request);
		if (deviceId == null || !(deviceId.length() >= 1)) {
			throw new DeviceIdNotFoundException("could not find device id in request");
		} else {
			String hexDeviceId = extractDeviceIdAsHex(request);
			if (hexDeviceId != null && hexDeviceId.length() > 0) {
				deviceId = hexDeviceId;
			}
		}
		logger.debug("extractDeviceIdFromRequest() returns " + deviceId);
		return deviceId;
	}

	// Treats a request with exactly one parameter as a base64 query whose parameter name is the
	// encoded data. Any other count, including zero, reads the DeviceId parameter, which may be
	// null.
	protected String extractDeviceIdAsString(HttpServletRequest request) {
		logger.debug("extractDeviceIdAsString()");
		String deviceId = null;
		if (request.getParameterMap().size() != 1) {
			deviceId = request.getParameter(REQUEST_PARAM_DEVICEID);
		} else {
			// no plain device id parameter, but base64 encoding
			// try to obtain device id as string by decoding base64
			Enumeration<String> params = request.getParameterNames();
			String param = params.nextElement();
			if (param != null) {
				StringBuilder sb = new StringBuilder();
				// Each space becomes '+', since form decoding turns '+' in a query into a space.
				// Then '=' is appended until the length is a multiple of 4; for example, 22
				// characters get two '='.
				sb.append(param.replaceAll(Matcher.quoteReplacement(" "), Matcher.quoteReplacement("+")));
				while (sb.length() % 4 != 0) {
					sb.append('=');
				}
				try {
					String decoded = new String(Base64.decodeBase64(sb.toString()));
					// The length is the character code at index 4 of the decoded string. If the
					// string is shorter than 5 plus that length, substring throws, the catch below
					// logs it, and deviceId stays null, which the caller turns into
					// DeviceIdNotFoundException.
					int deviceIdLength = decoded.charAt(BASE64_POSITION_DEVICEID_LENGTH);
					deviceId = decoded.substring(BASE64_POSITION_DEVICEID,
							BASE64_POSITION_DEVICEID + deviceIdLength);
				} catch (Exception e) {
					logger.error("could not get device id from base64 encoded request", e);
				}
			}
		}
		logger.debug("extractDeviceIdAsString returns '" + deviceId + "'");
		return deviceId;
	}

	private String extractDeviceIdAsHex(HttpServletRequest request) {
		logger.debug("extractDeviceIdAsHex()");
		String deviceId = null;
		// Returns null for any parameter count other than one, so extractDeviceIdFromRequest keeps
		// the plain string id.
		if (request.getParameterMap().size() == 1) {
			// no plain device id parameter, but base64 encoding
			// try to obtain hex device id by decoding base64
			Enumeration<String> params = request.getParameterNames();
			String param = params.nextElement();
			if (param != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(param.replaceAll(Matcher.quoteReplacement(" "), Matcher.quoteReplacement("+")));
				while (sb.length() % 4 != 0) {
					sb.append('=');
				}
				try {
					byte[] decoded = Base64.decodeBase64(sb.toString());
					// The byte is signed, so a length byte above 127 becomes negative and the
					// array allocation throws. Any throw is caught below and gives null.
					int deviceIdLength = decoded[BASE64_POSITION_DEVICEID_LENGTH];
					byte deviceIdBytes[] = new byte[deviceIdLength];
					System.arraycopy(decoded, BASE64_POSITION_DEVICEID, deviceIdBytes, 0, deviceIdLength);
					// For example, id bytes {0x0A, 0xFF} give "0AFF".
					deviceId = getHexString(deviceIdBytes);
				} catch (Exception e) {
					logger.error("could not get hex decimal deviceid from base64 encoded request", e);
				}
			}
		}
		logger.debug("extractDeviceIdAsHex returns '" + deviceId + "'");
		return deviceId;
	}

	/**
	 * Get the device permission from request.
	 * 
	 * @param activeSyncId deviceid as hex
	 * @param request
	 * @return Device permission
	 */
	protected TrafficPermission getTrafficPermission(String activeSyncId, HttpServletRequest request) {
		logger.debug("getTrafficPermission()");

		// validation requests are always allowed
		if (ACTIVESYNCID_VALIDATE.equals(activeSyncId)) {
			logger.info("returning traffic allowed for active sync id '" + activeSyncId + "'");
			return TrafficPermission.TRAFFIC_ALLOWED;
		}
		// Device type, protocol version and user agent are used only in the log line. The username
		// also goes to the resolver and the access log.
		String username = extractUserNameFromRequest(request);
		String deviceType = request.getParameter(REQUEST_PARAMETER_DEVICETYPE);
		String protoVersion = request.getHeader(REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION);
		String userAgent = request.getHeader(REQUEST_HEADER_USERAGENT);
		logger.info("[" + activeSyncId + "] verify user '" + username + "' with active sync id '" + activeSyncId
				+ "', deviceType is '" + deviceType + "', user-agent is '" + userAgent + "', protocol version is '"
				+ protoVersion + "', request method is '" + request.getMethod() + "'");

		// A null from the cache means the id is not cached. A cache hit skips the database and the
		// access log, so only misses are written by AccessLogger.
		TrafficPermission permission = permissionCache.getTrafficPermission(activeSyncId);
		if (permission == null) {
			// look up active sync id in database
			permission = dbAccess.lookUpPermissionForActiveSyncId(activeSyncId);

			// Calling equals on the constant also handles a null result from the database without
			// throwing.
			if (TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID.equals(permission) && config.isActiveSyncIdResolverEnabled()) {
				// if not found and resolver enabled. try resolve the active sync id
				if (resolver.resolveActiveSyncId(username, activeSyncId,
						config.getActiveSyncIdResolverProperty())) {
					// if active sync id resolved, look up again
					permission = dbAccess.lookUpPermissionForActiveSyncId(activeSyncId);
				}
			}

			// update permission cache with new permission
			permissionCache.updateTrafficPermission(activeSyncId, permission);

			AccessLogger.logAccess(activeSyncId, username, permission);
		} else {
			logger.debug("[" + activeSyncId + "] found cached permission " + permission);
		}

		return permission;
	}

	/**
	 * Get the user name from the User parameter or the basic authorization
	 * header, without domain.
	 * 
	 * @param request
	 * @return user name, could be null
	 */
	protected String extractUserNameFromRequest(HttpServletRequest request) {
		logger.debug("extractUserNameFromRequest()");
		String username = null;
		logger.debug("try to retrieve username from User parameter");
		// A non-blank User parameter takes precedence; the Authorization header is read only when
		// that parameter is missing or blank.
		username = request.getParameter(REQUEST_PARAMETER_USER);
		if (username == null || username.trim().length() == 0) {
			logger.debug("try to retrieve username from authorization header");
			String encoded = request.getHeader(REQUEST_HEADER_AUTHORIZATION);
			if (encoded != null && encoded.contains(BASIC_AUTHORIZATION)) {
				try {
					// The first occurrence of "Basic" is removed wherever it appears, and the
					// remainder is trimmed and decoded.
					encoded = encoded.replaceFirst(BASIC_AUTHORIZATION, "").trim();
					String decoded = new String(Base64.decodeBase64(encoded));
					if (decoded.contains(USERNAME_PASSWORD_SEPERATOR)) {
						// For example, "user:pw" gives "user", "user:" gives ["user"] and so
						// "user", and ":pw" gives an empty username.
						String[] splited = decoded.split(":");
						if (splited != null && splited.length >= 1) {
							username = splited[0];
						} else {
							throw new Exception("failed to seperate username and password");
						}
					} else {
						throw new IllegalArgumentException(
								"authorization header does not contain username and password seperator");
					}
				} catch (Exception e) {
					// On any failure the username keeps its earlier value, which is null or the
					// blank User parameter.
					logger.error("failed to extract username from authorization header", e);
				}
			} else {
				logger.error("could not retrieve username from authorization header");
			}
		}

		if (username != null && username.contains("\\")) {
			logger.debug("remove domain from username");
			String[] splited = username.split("\\\\");
			if (splited != null && splited.length == 2) {
				username = splited[1];
			} else {
				logger.error("failed to remove domain from username");
				username = null;
			}
		}
		return username;
	}

	/**
	 * Open a connection to exchange for the device request and copy its headers.
	 * 
	 * @param deviceRequest
	 * @return connection to exchange
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private HttpURLConnection createExchangeConnection(HttpServletRequest deviceRequest)
			throws MalformedURLException, IOException {
		logger.debug("createExchangeConnection()");
		String configExchangeUrl = config.getExchangeUrl();
		StringBuilder urlBuilder = new StringBuilder(configExchangeUrl);

		String queryString = deviceRequest.getQueryString();

		// The query string is appended exactly as received. A POST without a query gets a trailing
		// slash unless the configured URL already ends with one; a GET without a query is left
		// unchanged.
		if (queryString != null) {
			urlBuilder.append("?");
			urlBuilder.append(queryString);
		} else if ("POST".equalsIgnoreCase(deviceRequest.getMethod()) && !configExchangeUrl.endsWith("/")) {
			urlBuilder.append("/");
		}

		URL exchangeUrl = new URL(urlBuilder.toString());
		HttpURLConnection exchangeConnection = null;

		/*
		 * check, if the connection is a https connection, set ssl options
		 */
		if (exchangeUrl.toString().toLowerCase().startsWith("https://")) {
			InputStream sslTrustStoreIn = null;
			InputStream sslKeystoreIn = null;
			try {
				exchangeConnection = (HttpsURLConnection) exchangeUrl.openConnection();
				// An empty truststore setting leaves the connection with the platform's default
				// SSL socket factory.
				if (config.getSslTruststore().trim().length() < 1) {
					logger.warn(
							"using ssl exchange connection, but no ssl truststore is configured. Try to use the default keystore and truststore.");
				} else {
					logger.debug("using configured truststore and keystore");
					// The store is kept base64-encoded in the configuration and decoded again for
					// every connection.
					sslTrustStoreIn = new ByteArrayInputStream(
							Base64.decodeBase64(config.getSslTruststore()));
					KeyStore trustStore = KeyStore.getInstance("jks");
					String truststorePassword = config.getSslTruststorePassword();
					// The store is tried first as JKS. An IOException, such as a wrong format or
					// password, triggers a retry as PKCS12 from a fresh stream, since the first
					// stream may be partly consumed. A second failure reaches the outer catch.
					try {
						if (truststorePassword != null && truststorePassword.length() > 0) {
							trustStore.load(sslTrustStoreIn, truststorePassword.toCharArray());
						} else {
							trustStore.load(sslTrustStoreIn, null);
						}
					} catch (IOException ioex) {
						// retry with pkcs12
						sslTrustStoreIn = new ByteArrayInputStream(
								Base64.decodeBase64(config.getSslTruststore()));
						trustStore = KeyStore.getInstance("pkcs12");
						if (truststorePassword != null && truststorePassword.length() > 0) {
							trustStore.load(sslTrustStoreIn, truststorePassword.toCharArray());
						} else {
							trustStore.load(sslTrustStoreIn, null);
						}
					}
					TrustManagerFactory trustManagerFactory = TrustManagerFactory
							.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(trustStore);
					KeyManagerFactory keyManagerFactory = KeyManagerFactory
							.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					// The same store and password feed both the key managers and the trust
					// managers, so any private key entry in the store is offered as the client
					// certificate.
					if (truststorePassword != null && truststorePassword.length() > 0) {
						keyManagerFactory.init(trustStore, truststorePassword.toCharArray());
					} else {
						keyManagerFactory.init(trustStore, null);
					}
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
							new SecureRandom());
					((HttpsURLConnection) exchangeConnection)
							.setSSLSocketFactory(new ProxySocketFactory(context.getSocketFactory()));
				}
			} catch (Exception e) {
				// Every setup failure is rethrown as IOException, so the callers handle it exactly
				// like a failed connect.
				logger.error("could not open ssl connection", e);
				throw new IOException("could not open ssl connection", e);
			} finally {
				if (sslTrustStoreIn != null) {
					try {
						sslTrustStoreIn.close();
					} catch (IOException e) {
						logger.warn("could not close inputstream to truststore ", e);
					}
				}
				if (sslKeystoreIn != null) {
					try {
						sslKeystoreIn.close();
					} catch (IOException e) {
						logger.warn("could not close inputstream to sslKeystore ", e);
					}
				}
			}
		} else {
			// create a plain http connection
			exchangeConnection = (HttpURLConnection) exchangeUrl.openConnection();
		}

		// use the method of the device request
		exchangeConnection.setRequestMethod(deviceRequest.getMethod());

		/*
		 * copy all headers from the request to the exchange proxy request
		 */
		logger.debug("---------------------------------------------");

		/*
		 * Without a Content-Type from the device, a blank one is set, so the java client does not add a default one.
		 */
		if (deviceRequest.getContentType() != null && deviceRequest.getContentType().length() > 0) {
			exchangeConnection.setRequestProperty("content-type", deviceRequest.getContentType());
			logger.debug("adding header: 'content-type' with value '"
					+ deviceRequest.getContentType() + "'");
		} else {
			exchangeConnection.setRequestProperty("content-type", " ");
			logger.debug("adding header: 'content-type' with value ' '");
		}

		/*
		 * Forward the content length if the device sent one.
		 */
		if (deviceRequest.getContentLength() >= 0) {
			exchangeConnection.setRequestProperty("Content-Length",
					String.valueOf(deviceRequest.getContentLength()));
			logger.debug("adding header: 'Content-Length' with value '"
					+ String.valueOf(deviceRequest.getContentLength()) + "'");
		}

		for (@SuppressWarnings("unchecked")
		Enumeration<String> deviceRequestHeaders = deviceRequest.getHeaderNames(); deviceRequestHeaders
				.hasMoreElements();) {
			String header = deviceRequestHeaders.nextElement();

			// The content type was already set above, so it is skipped here to avoid adding it
			// twice.
			if ("content-type".equalsIgnoreCase(header)) {
				continue;
			}

			// getHeader returns only the first value, so a header the device sent several times is
			// forwarded with that first value only.
			exchangeConnection.addRequestProperty(header, deviceRequest.getHeader(header));

			// Authorization values are kept out of the debug log; all other headers are logged
			// with their values.
			if (!REQUEST_HEADER_AUTHORIZATION.equalsIgnoreCase(header)) {
				logger.debug("adding header: '" + header + "' with value '" + deviceRequest.getHeader(header) + "'");
			}
		}
		// set connection timeout
		exchangeConnection.setConnectTimeout(config.getExchangeConnectTimeout() * 1000);
		// set read timeout
		exchangeConnection.setReadTimeout(config.getHttpListenerReadTimeout());

		logger.debug("---------------------------------------------");
		return exchangeConnection;
	}

	/**
	 * Transfer all headers from the response of Exchange back to the device.
	 * 
	 * @param exchangeConnection
	 * @param deviceResponse
	 * @param statusCode
	 */
	protected void transferHeaders(HttpURLConnection exchangeConnection, HttpServletResponse deviceResponse,
			int statusCode) {
		logger.debug("transferHeaders()");

		// fall back to '*/*' if exchange sends no content type
		String contentType = exchangeConnection.getContentType();
		if (contentType == null || contentType.isEmpty()) {
			contentType = "*/*";
		}
		deviceResponse.setContentType(contentType);

		String server = exchangeConnection.getHeaderField(RESPONSE_HEADER_SERVER);
		String msServerActiveSync = exchangeConnection.getHeaderField(RESPONSE_HEADER_MS_SERVER_ACTIVE_SYNC);
		logger.info("received from exchange header '" + RESPONSE_HEADER_SERVER + "' = " + "'" + server + "'"
				+ " and header '" + RESPONSE_HEADER_MS_SERVER_ACTIVE_SYNC + "' = " + "'" + msServerActiveSync
				+ "'");

		Map<String, List<String>> exchangeConnectionHeaderFields = exchangeConnection.getHeaderFields();
		Set<Map.Entry<String, List<String>>> exchangeConnectionHeaderFieldsEntrySet = exchangeConnectionHeaderFields
				.entrySet();

		logger.debug("---------------------------------------------");
		for (Map.Entry<String, List<String>> entry : exchangeConnectionHeaderFieldsEntrySet) {
			String key = entry.getKey();
			// HttpURLConnection lists the status line under a null key, and it must not become a
			// response header.
			if (key == null) {
				continue;
			}
			if (key.equalsIgnoreCase(RESPONSE_HEADER_TRANSFER_ENCODING)
					&& statusCode == STATUS_CODE_MS_RETRY_PROVISION_COMMAND) {
				logger.debug("statuscode is '" + statusCode + "', ignore header '" + key + "'");
				continue;
			}
			if (key.equalsIgnoreCase(RESPONSE_HEADER_CONTENT_ENCODING)
					&& statusCode == STATUS_CODE_MS_RETRY_PROVISION_COMMAND) {
				logger.debug("statuscode is '" + statusCode + "', ignore header '" + key + "'");
				continue;
			}

			// Several values are joined into one header separated by commas, so ["a", "b"] becomes
			// "a,b".
			List<String> values = entry.getValue();
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
				sb.append(iter.next());
				if (iter.hasNext()) {
					sb.append(",");
				}
			}
			logger.debug("adding header: '" + key + "' with value '" + sb.toString() + "'");
			deviceResponse.addHeader(key, sb.toString());
		}
		logger.debug("---------------------------------------------");
	}

	/**
	 * Transfer status code from Exchange back to the device.
	 * 
	 * @param exchangeConnection
	 * @param deviceResponse
	 * @return status code
	 * @throws IOException
	 */
	protected int receiveResponseCodeFromExchange(HttpURLConnection exchangeConnection,
			HttpServletResponse deviceResponse, String deviceId) throws IOException {

		logger.debug("receiveResponseCodeFromExchange()");
		int exchangeConnectionResponseCode = config.getResponseCodeInternalError();
		logger.debug("setContentType");
		// Content type and length are copied before the status is read. A length of -1 means
		// unknown and is not forwarded.
		deviceResponse.setContentType(exchangeConnection.getContentType());
		if (exchangeConnection.getContentLength() >= 0) {
			deviceResponse.setContentLength(exchangeConnection.getContentLength());
		}
		// getResponseCode reads the reply if it has not been read yet. An IOException here
		// propagates to handleExchangeResponse, which answers with the internal-error code.
		exchangeConnectionResponseCode = exchangeConnection.getResponseCode();
		logger.info(
				"[" + deviceId + "] received response code from exchange is " + exchangeConnectionResponseCode);

		// a response code of -1 means the response from exchange was not
		// valid HTTP, so an "internal error" is sent to the device instead
		if (exchangeConnectionResponseCode == -1) {
			exchangeConnectionResponseCode = config.getResponseCodeInternalError();
			logger.error("[" + deviceId + "] received responsecode -1, sending internalerror '"
					+ exchangeConnectionResponseCode + "' back");
		}

		return exchangeConnectionResponseCode;
	}

	private String getHexString(byte[] raw) {
		logger.debug("getHexString()");
		if (raw == null) {
			return null;
		}

		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Each byte is split into a high and a low nibble, and masking prevents sign
			// extension. For example, (byte) 0xAF gives 'A' then 'F'.
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}

		return hex.toString();
	}

	/**
	 * Transfer data.
	 * 
	 * @param input
	 * @param output
	 * @return the number of bytes transferred
	 * @throws IOException
	 */
	protected long copyStreams(InputStream input, OutputStream output) throws IOException {
		try {
			// copyLarge counts bytes as a long, so bodies over 2 GB are counted correctly.
			return IOUtils.copyLarge(input, output);
		} catch (Exception e) {
			logger.error("An error occurred while reading and writing to streams. " + e.getMessage());
			throw new IOException("An error occurred while reading and writing to streams", e);
		} finally {
			// Both streams are closed on success and on failure, so callers must not use them
			// afterwards.
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * write response
	 * 
	 * @param deviceResponse
	 * @param output String
	 */
	protected void writeToResponse(HttpServletResponse deviceResponse, String output) {
		try {
			// Only doGet calls this, for its HTML pages. Those paths return without calling
			// getOutputStream, which cannot be used on the same response after getWriter.
			deviceResponse.getWriter().write(output);
		} catch (IOException e) {
			logger.error("unable to write message.", e);
		}
	}

	/**
	 * Handle the response from exchange in a standard way.
	 * 
	 * @param exchangeConnection
	 * @param deviceResponse
	 * @param deviceId
	 */
	protected void handleExchangeResponse(String deviceId, HttpURLConnection exchangeConnection,
			HttpServletResponse deviceResponse) {
		// read the response code received from exchange
		int responseCode;
		try {
			// The status must be read first, because transferHeaders uses it to decide which
			// headers to drop for 449.
			responseCode = receiveResponseCodeFromExchange(exchangeConnection, deviceResponse, deviceId);
		} catch (IOException ioex) {
			logger.error("[" + deviceId + "] could not transfer response code, " + ioex.getClass().getName()
					+ ", " + ioex.getMessage());
			logger.debug("[" + deviceId + "] could not transferResponse()", ioex);
			deviceResponse.setStatus(config.getResponseCodeInternalError());
			return;
		}

		// headers needs to be send to device in all cases
		transferHeaders(exchangeConnection, deviceResponse, responseCode);
		if (responseCode == STATUS_CODE_MS_RETRY_PROVISION_COMMAND) {
			// The 449 body from Exchange is discarded and its stream closed before the empty reply
			// is sent.
			closeExchangeStream(exchangeConnection);
			try {
				handleRetryAfterSendingProvisionCommandStatus(deviceResponse);
			} catch (IOException e) {
				logger.error("[" + deviceId + "] handle retry after sending provision command status failed", e);
				deviceResponse.setStatus(config.getResponseCodeInternalError());
				return;
			}
		} else {
			// set responsecode on deviceresponse
			deviceResponse.setStatus(responseCode);
			if (responseCode == STATUS_CODE_OKAY) {
				try {
					handleStatusCodeOkay(exchangeConnection, deviceResponse, deviceId);
				} catch (IOException e) {
					logger.error("[" + deviceId + "] failed sending ok to device. " + e.getMessage());
					logger.debug(e);
					deviceResponse.setStatus(config.getResponseCodeInternalError());
					return;
				}
			} else {
				// The response stream is closed even though its body is not forwarded to the
				// device.
				closeExchangeStream(exchangeConnection);
			}
		}
	}

	private void closeExchangeStream(HttpURLConnection exchangeConnection) {
		// For error statuses the error stream holds the body, and getInputStream would throw. The
		// input stream is tried only when there is no error stream, and its failure is just
		// logged.
		InputStream in = exchangeConnection.getErrorStream();
		if (in == null) {
			try {
				in = exchangeConnection.getInputStream();
			} catch (IOException e) {
				logger.debug(e);
			}
		}
		// closeQuietly accepts null, which covers the case where neither stream could be obtained.
		IOUtils.closeQuietly(in);
	}
}
