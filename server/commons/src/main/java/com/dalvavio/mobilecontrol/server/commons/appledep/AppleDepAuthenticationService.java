/*
 * Authenticates against the Apple DEP session endpoint with a customer's server token and reports
 * the outcome as an AuthDTO. authenticate validates the token and checks its expiry day, then
 * builds an OAuth 1.0 HMAC-SHA1 signed GET request. It hands that request to
 * performRequestAndHandleResponse, which sends it through the injected connection factory and maps
 * the status and body to a session token, an invalid result or a terms-not-accepted flag.
 * getServerTokenFromCustomer supplies the token by decrypting a stored customer property with a
 * per-customer key. fireEventForAcceptingTermsOfUse raises a CDI event when the customer must
 * accept the terms, and each call makes its own fresh timestamp and nonce.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.appledep.exception.AppleDepServiceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.appledep.json.response.AuthResponse;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.http.NextGenHttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.logging.Logger;

/**
 * The following tasks are addressed by this class:
 * <ul>
 * <li>Checking status of server token</li>
 * </ul>
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
public class AppleDepAuthenticationService {

    /**
     * Logger.
     */
    private static final Logger LOGGER =
            Logger.getLogger(AppleDepAuthenticationService.class);

    /**
     * JCA algorithm name used both for the key spec and for Mac.getInstance; it has to match the
     * signature method advertised in the header.
     */
    private static final String HMAC_SHA1 = "HmacSHA1";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_X_SERVER_PROTOCOL_VERSION =
            "X-Server-Protocol-Version";

    /**
     * Written first and unquoted in the Authorization header, ahead of the quoted oauth_ pairs.
     */
    private static final String HEADER_OAUTH_REALM = "OAuth realm=\"ADM\"";
    private static final String HEADER_OAUTH_CONSUMER_KEY =
            "oauth_consumer_key";
    private static final String HEADER_OAUTH_TOKEN = "oauth_token";
    private static final String HEADER_OAUTH_SIGNATURE = "oauth_signature";
    private static final String HEADER_OAUTH_SIGNATURE_METHOD =
            "oauth_signature_method";
    /**
     * Advertised signature method; it must agree with the HmacSHA1 Mac actually computed, or the
     * signature will not verify on the server side.
     */
    private static final String HEADER_OAUTH_SIGNATURE_METHOD_VALUE =
            "HMAC-SHA1";
    private static final String HEADER_OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String HEADER_OAUTH_NONCE = "oauth_nonce";
    private static final String HEADER_OAUTH_VERSION = "oauth_version";
    private static final String HEADER_OAUTH_VERSION_VALUE = "1.0";

    private static final String X_SERVER_PROTOCOL_VERSION = "2";

    private static final String CONTENT_TYPE = "application/json;charset=UTF8";

    /**
     * Fragments that wrap each header value in quotes as key="value", with the final pair closed
     * by ESCAPED_QUOTE alone so no trailing comma is left.
     */
    private static final String ESCAPED_EQUALS_QUOTE = "=\"";

    private static final String ESCAPED_QUOTE_COMMA = "\",";

    private static final String ESCAPED_QUOTE = "\"";

    /**
     * Response body that, compared case-insensitively, marks a failed authentication as needing
     * the terms to be accepted.
     */
    private static final String T_C_NOT_SIGNED = "T_C_NOT_SIGNED";


    private static final char AND_CHAR = '&';
    private static final char EQUAL_CHAR = '=';

    private static final char COMMA_CHAR = ',';
    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private NextGenHttpConnectionFactory connectionFactory;

    /**
     * CDI event channel; fire delivers to observers whose qualifiers match both OnPremEvent and
     * CentralEvent.
     */
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Inject
    @OnPremEvent
    @CentralEvent
    private Event<EventData> eventDataEvents;

    /**
     * Checks the access token and requests a session token with it.
     *
     * @param serverToken token
     * @return Outcome of the authentication request as string or an error.
     */
    public AuthDTO authenticate(final ServerToken serverToken) {
        // Validation and the expiry check sit outside the try, so IllegalArgumentException and a
        // date parsing error reach the caller instead of becoming an invalid AuthDTO.
        validateServerToken(serverToken);

        // An expiry day earlier than today returns the expired result with no network call.
        if (checkTokenExpired(serverToken)) {
            return AuthDTO.buildExpiredAuthDTO();
        }

        // The timestamp is whole seconds since the epoch, e.g. 1700000000123 ms becomes
        // 1700000000. The same timestamp and nonce go into both the signature base and the header,
        // so the two agree.
        try {
            // generate timestamp and nonce
            final Long timestamp = System.currentTimeMillis() / 1000;
            // Long.toHexString prints the two's complement bits, so a negative random value gives
            // 16 hex digits without a minus sign, e.g. -1 becomes ffffffffffffffff.
            final String nonce = Long.toHexString(
                    new SecureRandom().nextLong());

            // OAuth signature base string
            final StringBuilder signingBase = new StringBuilder();
            // The OAuth base string is METHOD&encoded URL&encoded parameters; the method must be
            // GET and the URL the same config value used for the HttpGet below, or the signature
            // will not match the request.
            signingBase.append("GET");
            signingBase.append(AND_CHAR);
            signingBase.append(URLEncoder.encode(
                    config.getCoreAppleDepSessionAuthorizationUrl(),
                    StandardCharsets.UTF_8.name()));
            signingBase.append(AND_CHAR);

            // Parameters are appended in ascending name order (consumer_key, nonce,
            // signature_method, timestamp, token, version), which OAuth 1.0 requires for the base
            // string. A new parameter has to be inserted at its sorted place here and also added
            // to the header.
            final StringBuilder parameterString = new StringBuilder();
            parameterString.append(HEADER_OAUTH_CONSUMER_KEY);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(serverToken.getConsumerKey());
            parameterString.append(AND_CHAR);
            parameterString.append(HEADER_OAUTH_NONCE);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(nonce);
            parameterString.append(AND_CHAR);
            parameterString.append(HEADER_OAUTH_SIGNATURE_METHOD);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(HEADER_OAUTH_SIGNATURE_METHOD_VALUE);
            parameterString.append(AND_CHAR);
            parameterString.append(HEADER_OAUTH_TIMESTAMP);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(timestamp);
            parameterString.append(AND_CHAR);
            parameterString.append(HEADER_OAUTH_TOKEN);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(serverToken.getAccessToken());
            parameterString.append(AND_CHAR);
            parameterString.append(HEADER_OAUTH_VERSION);
            parameterString.append(EQUAL_CHAR);
            parameterString.append(HEADER_OAUTH_VERSION_VALUE);

            // The joined parameter string is percent-encoded as a whole, so its & and = separators
            // become %26 and %3D inside the base string.
            signingBase.append(
                    URLEncoder.encode(parameterString.toString(),
                            StandardCharsets.UTF_8.name()));

            // The HMAC key is the consumer secret and the access secret joined by &, as OAuth 1.0
            // specifies for token-authenticated requests.
            final String signingKey = serverToken.getConsumerSecret()
                    + AND_CHAR + serverToken.getAccessSecret();

            final SecretKeySpec signingKeySpec = new SecretKeySpec(
                    signingKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1);
            final Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKeySpec);

            final HttpGet getRequest = new HttpGet(
                    config.getCoreAppleDepSessionAuthorizationUrl());
            final StringBuilder buf = new StringBuilder();
            buf.append(HEADER_OAUTH_REALM);
            buf.append(COMMA_CHAR);
            buf.append(HEADER_OAUTH_CONSUMER_KEY);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(serverToken.getConsumerKey());
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_TOKEN);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(serverToken.getAccessToken());
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_SIGNATURE_METHOD);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(HEADER_OAUTH_SIGNATURE_METHOD_VALUE);
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_SIGNATURE);
            buf.append(ESCAPED_EQUALS_QUOTE);
            // The raw HMAC bytes are Base64-encoded and then URL-encoded, because Base64 output
            // can contain +, / and =.
            buf.append(URLEncoder.encode(
                    Base64.encodeBase64String(
                            mac.doFinal(
                                    signingBase.toString()
                                    .getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8.name()));
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_TIMESTAMP);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(timestamp);
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_NONCE);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(nonce);
            buf.append(ESCAPED_QUOTE_COMMA);
            buf.append(HEADER_OAUTH_VERSION);
            buf.append(ESCAPED_EQUALS_QUOTE);
            buf.append(HEADER_OAUTH_VERSION_VALUE);
            buf.append(ESCAPED_QUOTE);

            // Besides the signed Authorization value, the protocol version and content type
            // headers are sent with every request.
            getRequest.addHeader(HEADER_AUTHORIZATION, buf.toString());
            getRequest.addHeader(HEADER_X_SERVER_PROTOCOL_VERSION,
                    X_SERVER_PROTOCOL_VERSION);
            getRequest.addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);

            // Errors during sending are handled inside that method; the catch below covers signing
            // failures such as an unavailable algorithm or encoding.
            return performRequestAndHandleResponse(getRequest);

        } catch (Exception e) {
            // Any failure while signing or building the request is logged through
            // handleKnownException and mapped to the invalid result instead of being thrown.
            ExceptionConstants.handleKnownException(LOGGER, e,
                    "DEP Authentication failed");
            return AuthDTO.buildInvalidAuthDTO();
        }
    }

    /**
     * Returns {@link ServerToken} for specified customer.
     * If none is found, returns {@code null}
     *
     * @param customerId the customer ID
     * @return ServerToken of the customer or {@code null}
     * @throws AppleDepServiceException If ServerToken could not be read out.
     */
    public ServerToken getServerTokenFromCustomer(final Long customerId)
            throws AppleDepServiceException {
        // Declared outside the try so the finally block can wipe the key even when decryption or
        // parsing fails.
        byte[] customerKey = null;
        ServerToken serverToken = null;
        String encryptedUserToken = null;

        try {
            encryptedUserToken =
                    customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(
                            customerId, "apple.dep.serverToken");

            // A missing or empty property leaves serverToken null, so a customer without a stored
            // token yields null rather than an exception. The key is derived only when there is
            // something to decrypt.
            if (StringUtils.isNotEmpty(encryptedUserToken)) {
                customerKey =
                        config.generateCustomerSpecificKey(customerId);

                // Decrypted bytes are read as UTF-8 JSON and mapped to ServerToken. A decryption
                // or JSON error is logged and rethrown as AppleDepServiceException with the cause
                // kept.
                final String decryptedServerTokenJson =
                        new String(
                                AES.decodeAndDecrypt(encryptedUserToken,
                                        customerKey),
                                StandardCharsets.UTF_8);

                serverToken = JSONTools.OBJECT_MAPPER.readValue(
                        decryptedServerTokenJson, ServerToken.class);
            }

        } catch (DecryptionException | IOException e) {
            LOGGER.error(
                    "Could not read out server token for customer "
                            + customerId,
                    e);
            throw new AppleDepServiceException(
                    "Could not read out server token for customer "
                    + customerId, e);
        } finally {
            // Clears the derived key bytes on every path; the value is still null when no key was
            // made.
            CommonUtilities.clearByteArrays(customerKey);
        }
        return serverToken;
    }

    /**
     * Fires the event that the customer has to accept the Apple DEP terms
     * of use, if the event is relevant for the customer.
     *
     * @param customerId customer ID
     */
    public void fireEventForAcceptingTermsOfUse(final Long customerId) {
        // Loads the customer with customerProperties fetched before the relevance check; nothing
        // is fired when the event is not relevant.
        final Customer customerEntity = customerDAO.getById(customerId,
                Customer_.customerProperties);
        if (CustomerUtils.isEventRelevant(customerEntity,
                EventType.CUSTOMER_DEP_REQUIRES_ACCEPTING_TERMS_OF_USE)) {
            final EventData data =
                    EventGenerator.generateCustomerSpecificEventData(
                            customerEntity,
                            EventType.CUSTOMER_DEP_REQUIRES_ACCEPTING_TERMS_OF_USE);
            eventDataEvents.fire(data);
        }
    }

    /**
     * Validates server token.
     *
     * @param serverToken server token
     */
    void validateServerToken(final ServerToken serverToken) {
        // Each required field is checked for null or empty in turn, and the first failure throws
        // IllegalArgumentException, so signing only starts when all four credentials are present.
        if (serverToken == null) {
            throw new IllegalArgumentException("ServerToken must not be null");
        }

        if (StringUtils.isEmpty(serverToken.getAccessSecret())) {
            throw new IllegalArgumentException(
                    "AccessToken must not be empty");
        }

        if (StringUtils.isEmpty(serverToken.getConsumerSecret())) {
            throw new IllegalArgumentException(
                    "ConsumerSecret must not be empty");
        }

        if (StringUtils.isEmpty(serverToken.getConsumerKey())) {
            throw new IllegalArgumentException(
                    "ConsumerKey must not be empty");
        }

        if (StringUtils.isEmpty(serverToken.getAccessToken())) {
            throw new IllegalArgumentException(
                    "AccessToken must not be empty");
        }
    }

    /**
     * Check, if ServerToken is expired.
     *
     * @param serverToken ServerToken.
     * @return True, if ServerToken is expired
     */
    boolean checkTokenExpired(final ServerToken serverToken) {
        if (serverToken == null) {
            throw new IllegalArgumentException("ServerToken must not be null");
        }

        // Expiry must be an ISO date-time with zone or offset as ZonedDateTime.parse accepts; a
        // null or other format throws instead of counting as expired.
        final Date appleDepServerExpiryDate = Date.from(
                ZonedDateTime.parse(serverToken.getAccessTokenExpiry())
                        .toInstant());

        // Both instants are cut to midnight in the JVM default time zone so only calendar days are
        // compared. A token expiring later today still counts as valid, while one whose expiry day
        // was yesterday is expired.
        final Calendar tmpSystemTime = Calendar
                .getInstance();
        tmpSystemTime
                .setTimeInMillis(System.currentTimeMillis());
        tmpSystemTime.set(Calendar.HOUR, 0);
        tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpSystemTime.set(Calendar.MINUTE, 0);
        tmpSystemTime.set(Calendar.SECOND, 0);
        tmpSystemTime.set(Calendar.MILLISECOND, 0);

        final Calendar tmpDepTokenTime = Calendar
                .getInstance();
        tmpDepTokenTime
                .setTimeInMillis(appleDepServerExpiryDate.getTime());
        tmpDepTokenTime.set(Calendar.HOUR, 0);
        tmpDepTokenTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpDepTokenTime.set(Calendar.MINUTE, 0);
        tmpDepTokenTime.set(Calendar.SECOND, 0);
        tmpDepTokenTime.set(Calendar.MILLISECOND, 0);

        // before is strict, so equal days return false.
        return tmpDepTokenTime.before(tmpSystemTime);
    }

    /**
     * Performs actual request.
     *
     * @param getRequest GetRequest.
     * @return AuthDTO with details on outcome of the request
     * or error details.
     */
    AuthDTO performRequestAndHandleResponse(final HttpGet getRequest) {
        if (getRequest == null) {
            throw new IllegalArgumentException(
                    "HttpGet must not be null");
        }

        // try-with-resources closes the response and then the client on every path, including the
        // early returns.
        try (final CloseableHttpClient httpClient = connectionFactory
                .createHttpClient(true);
             final CloseableHttpResponse response = httpClient
                     .execute(getRequest)) {

            final StatusLine statusLine = response.getStatusLine();
            final HttpEntity entity = response.getEntity();

            // Only status 200 with a body counts as success; a 200 without a body falls into the
            // error branch with the reason phrase as its message.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK
                    && entity != null) {
                LOGGER.info("Apple DEP authentication successful");
                // The body is parsed into AuthResponse, and its session token is the only value
                // carried into the AuthDTO.
                final AuthResponse authObject = JSONTools.OBJECT_MAPPER
                        .readValue(
                                entity.getContent(), AuthResponse.class);

                return new AuthDTO(authObject.getAuthSessionToken(),
                        false, false);
            } else {
                // Error or unexpected response message.
                String errorMessage = statusLine.getReasonPhrase();
                boolean hasToAcceptTerms = false;

                // A response body replaces the reason phrase as the error message, so the check
                // below compares the full body text.
                if (entity != null) {
                    errorMessage =
                            IOUtils.toString(entity.getContent(),
                                    StandardCharsets.UTF_8);
                }

                // For example, a body of t_c_not_signed sets the flag because the comparison
                // ignores case; any other text, or a reason phrase alone, leaves it false.
                if (T_C_NOT_SIGNED.equalsIgnoreCase(errorMessage)) {
                    hasToAcceptTerms = true;
                }

                LOGGER.error("Apple DEP authentication failed, "
                        + "Responsecode: " + statusLine.getStatusCode()
                        + " Errormessage: " + errorMessage);

                // Failures still return a DTO, with the literal "invalid" as token plus the terms
                // flag, rather than throwing.
                return new AuthDTO("invalid", hasToAcceptTerms,
                        false);
            }
        } catch (Exception e) {
            // Connection, execution and parsing errors are logged and fall through to the generic
            // invalid result.
            ExceptionConstants.handleKnownException(LOGGER, e,
                    "Apple DEP authentication failed");
        }
        return AuthDTO.buildInvalidAuthDTO();
    }
}
