package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.TeamViewerServiceException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * Implementation of the {@link TeamViewerService} which is provided to work with
 * the TeamViewer API.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class
})
@BasicTeamViewerService
public class TeamViewerServiceImpl implements TeamViewerService {

    private static final Logger LOGGER = Logger.getLogger(TeamViewerServiceImpl.class);

    private static final String AUTHORIZATION_PREFIX = "Bearer ";

    private static final String AUTHORIZE_REQUEST_GRANT_TYPE = "grant_type";
    private static final String AUTHORIZE_REQUEST_CODE = "code";
    private static final String AUTHORIZE_REQUEST_REDIRECT_URI = "redirect_uri";
    private static final String AUTHORIZE_REQUEST_REFRESH_TOKEN = "refresh_token";
    private static final String AUTHORIZE_REQUEST_CLIENT_ID = "client_id";
    private static final String AUTHORIZE_REQUEST_CLIENT_SECRET = "client_secret";

    private static final String REGISTER_USER_CUSTOMER_ACCESS_TOKEN_ID = "CustomerAccessTokenId";
    private static final String REGISTER_USER_INTEGRATION_OWNER_KEY = "IntegrationOwner";
    // These values are the fixed form fields of the user registration request that links the
    // script token to the customer token.
    private static final String REGISTER_USER_INTEGRATION_OWNER = "Dalvavio";

    // A single shared mapper is used by all bean instances. Jackson's ObjectMapper can be shared
    // across threads once it is configured.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Inject
    protected MdmSystemConfiguration mdmConfig;

    @Inject
    protected CustomerDAO customerDAO;

    @Override
    public Customer authorizeCustomer(final Customer customer, final char[] code, final String redirectUri) throws TeamViewerServiceException {
        // Build form parameters
        final Form form = new Form()
                .param(AUTHORIZE_REQUEST_GRANT_TYPE, TeamViewerAccessTokenGrantType.AUTHORIZATION_CODE.getTransferName())
                .param(AUTHORIZE_REQUEST_CODE, new String(code))
                .param(AUTHORIZE_REQUEST_REDIRECT_URI, redirectUri);

        return authorizeCustomerWithForm(customer, form);
    }

    /*
     * Requests a new access token for the customer using the stored refresh token.
     */
    Customer refreshAccessToken(final Customer customer) throws TeamViewerServiceException {

        final TeamViewerAccessTokenResponse accessTokenResponse = CustomerUtils.getTeamViewerAccessTokenResponse(customer, mdmConfig, MAPPER);
        // A missing stored token response is reported as TOKEN_REVOKED. In revokeCustomer this
        // lands in the "already revoked" branch instead of failing.
        if (accessTokenResponse == null) {
            LOGGER.error("Could not refresh customer access token, refresh token is missing. Needs re-configuration.");
            throw new TeamViewerServiceException(TeamViewerErrorCause.TOKEN_REVOKED);
        }

        final Form form = new Form()
                .param(AUTHORIZE_REQUEST_GRANT_TYPE, TeamViewerAccessTokenGrantType.REFRESH_TOKEN.getTransferName())
                .param(AUTHORIZE_REQUEST_REFRESH_TOKEN, accessTokenResponse.getRefreshToken());

        return authorizeCustomerWithForm(customer, form);
    }

    @Override
    public Customer revokeCustomer(final Customer customer) throws TeamViewerServiceException {
        Customer result = customer;
        final String url = mdmConfig.getCoreTeamViewerRevokeAccessTokenEndpoint();

        try {
            // A null entity posts a request without a JSON payload to the revoke endpoint.
            final TeamViewerRetryHandler.ActorMultiTypes<String, Customer> methodInvocation = customerTmp -> postToTeamViewerAPI(customerTmp, url, null);
            final TeamViewerRetryHandler.Actor<Customer> preRetryAction = customerTmp -> refreshAccessToken(customerTmp);

            // The refresh action is handed to the retry handler together with TOKEN_EXPIRED and a
            // count of 1. Only that cause is tied to refreshing the access token.
            result = TeamViewerRetryHandler.retryAndReturnParameter(methodInvocation, preRetryAction, result, LOGGER, TeamViewerErrorCause.TOKEN_EXPIRED, 1);
        } catch (final TeamViewerServiceException e) {
            // A revoked token or an unknown client id is treated as already revoked. Execution
            // falls through so the stored token is still deleted and the customer saved. Any other
            // cause is rethrown and leaves the stored token in place.
            if (TeamViewerErrorCause.TOKEN_REVOKED.equals(e.getErrorCause()) || TeamViewerErrorCause.UNKNOWN_CLIENT_ID.equals(e.getErrorCause())) {
                LOGGER.debug("Customer is revoked already, saving state.", e);
            } else {
                throw e;
            }
        }

        // The stored token JSON is removed only after the remote call succeeded or reported the
        // token as already gone.
        result.deleteProperty("teamViewer.accessTokenJson");
        return customerDAO.save(result, "system");
    }

    @Override
    public TeamViewerSessionResponse createSession(final Customer customer, final String groupName, final String waitingMessage, final String name, final String email) throws TeamViewerServiceException {
        TeamViewerSessionResponse result = null;

        final String url = mdmConfig.getCoreTeamViewerSessionEndpoint();
        final TeamViewerCreateSessionRequest request = new TeamViewerCreateSessionRequest(groupName, waitingMessage, name, email);

        final TeamViewerRetryHandler.ActorMultiTypes<String, Customer> methodInvocation = customerTmp -> postToTeamViewerAPI(customerTmp, url, request);
        final TeamViewerRetryHandler.Actor<Customer> preRetryAction = customerTmp -> refreshAccessToken(customerTmp);
        final String responseBody = TeamViewerRetryHandler.retry(methodInvocation, preRetryAction, customer, LOGGER, TeamViewerErrorCause.TOKEN_EXPIRED, 1);

        result = parseTeamViewerSessionResponse(customer, responseBody);
        return result;
    }

    /**
     * Link the Dalvavio script token to the access token received from TV
     *
     * @param customer
     * @throws TeamViewerServiceException
     */
    protected void linkDalvavioScriptTokenWithAccessToken(final Customer customer) throws TeamViewerServiceException {
        // We need: Access.tokenId = token.access_token - before the '-'
        final TeamViewerAccessTokenResponse accessTokenResponse = CustomerUtils.getTeamViewerAccessTokenResponse(customer, mdmConfig, MAPPER);

        // Extract the token id form TV (First part)
        final String abbreviatedAccessToken = StringUtils.substringBefore(accessTokenResponse.getAccessToken(), "-");

        // Only the access token text before the first '-' is sent, e.g. "abc123-xyz" gives
        // "abc123". A token without '-' is sent whole.
        final Form form = new Form()
                .param(REGISTER_USER_CUSTOMER_ACCESS_TOKEN_ID, abbreviatedAccessToken)
                .param(REGISTER_USER_INTEGRATION_OWNER_KEY, REGISTER_USER_INTEGRATION_OWNER);

        // The lambda ignores its customer argument. The form, built from the token before any
        // refresh, is sent unchanged on every attempt.
        final TeamViewerRetryHandler.ActorMultiTypes<String, Customer> methodInvocation = customerTmp -> postUserRegistrationToTeamViewer(form);
        final TeamViewerRetryHandler.Actor<Customer> preRetryAction = customerTmp -> refreshAccessToken(customerTmp);
        TeamViewerRetryHandler.retry(methodInvocation, preRetryAction, customer, LOGGER, TeamViewerErrorCause.TOKEN_EXPIRED, 1);
    }


    /**
     * Contact the TV API and link the dalvavio script token with the customer
     * token
     * The POST method needs a form which has attributes 'CustomerAccessTokenId' and 'IntegrationOwner = 'Dalvavio''
     *
     * Note: only the part of the customer access token until the first '-' is used.
     *
     * @param form the form with request parameters, includes attributes 'CustomerAccessTokenId' and 'IntegrationOwner'
     *
     * @return the response body, or null if the response has no entity
     *
     * @throws TeamViewerServiceException inherits information from the server response. Known values: {@link TeamViewerErrorCause#UNKNOWN}, {@link TeamViewerErrorCause#UNKNOWN_CLIENT_ID}, {@link TeamViewerErrorCause#TOKEN_EXPIRED}, {@link TeamViewerErrorCause#TOKEN_REVOKED}
     */
    protected String postUserRegistrationToTeamViewer(final Form form) throws TeamViewerServiceException {
        final ResteasyClient client = buildResteasyClient();
        try {
            final ResteasyWebTarget target = client.target(mdmConfig.getCoreTeamViewerRegisterUserEndpoint());

            Invocation.Builder requestBuilder = null;
            // This call is authorised with the configured script token, not with the customer's access
            // token.
            requestBuilder = target.request().header("Authorization", AUTHORIZATION_PREFIX + mdmConfig.getCoreTeamViewerDalvavioScriptToken());

            final Entity<Form> entity = Entity.form(form);
            final Response response = requestBuilder.post(entity);

            return handleTeamViewerResponse(response);
        } finally {
            client.close();
        }
    }

    // Parse failures are reported as RESPONSE_NOT_PARSEABLE with the customer id in the log, and
    // the stack trace is logged only at debug level.
    TeamViewerSessionResponse parseTeamViewerSessionResponse(final Customer customer, final String responseBody) throws TeamViewerServiceException {
        try {
            return MAPPER.readValue(responseBody, TeamViewerSessionResponse.class);
        } catch (final IOException e) {
            final String message = "could not read create session response from TeamViewer API " + customer.getCustomerId();
            LOGGER.error(message);
            LOGGER.debug("Stacktrace of caught error", e);
            throw new TeamViewerServiceException(TeamViewerErrorCause.RESPONSE_NOT_PARSEABLE, e);
        }
    }

    /**
     * Wraps POST requests to the TeamViewer API with a authenticated customer.
     *
     * @throws TeamViewerServiceException inherits information from the server response. Known values: {@link TeamViewerErrorCause#UNKNOWN}, {@link TeamViewerErrorCause#UNKNOWN_CLIENT_ID}, {@link TeamViewerErrorCause#TOKEN_EXPIRED}, {@link TeamViewerErrorCause#TOKEN_REVOKED}
     */
    String postToTeamViewerAPI(final Customer customer, final String url, final Object entity) throws TeamViewerServiceException {
        final TeamViewerAccessTokenResponse accessTokenResponse = CustomerUtils.getTeamViewerAccessTokenResponse(customer, mdmConfig, MAPPER);

        final ResteasyClient client = buildResteasyClient();
        try {
            final ResteasyWebTarget target = client.target(url);

            Invocation.Builder requestBuilder = null;

            // The customer's current stored access token is sent as a Bearer credential, so a refresh
            // must be saved on the customer before a retry can use it.
            requestBuilder = target.request().header("Authorization", AUTHORIZATION_PREFIX + accessTokenResponse.getAccessToken());

            final Response response = requestBuilder.post(Entity.entity(entity, "application/json"));

            return handleTeamViewerResponse(response);
        } finally {
            client.close();
        }
    }

    /**
     * Handles the {@link Response} from the TeamViewer API and returns its body.
     *
     * @return the response body, or null
     * @throws TeamViewerServiceException inherits information from the server response. Known values: {@link TeamViewerErrorCause#UNKNOWN}, {@link TeamViewerErrorCause#UNKNOWN_CLIENT_ID}
     */
    String handleTeamViewerResponse(final Response response) throws TeamViewerServiceException {
        String responseBody = null;
        // The entity is read only once and before the status check, so the same string serves as
        // the success result and as input for parsing the error.
        if (response.hasEntity()) {
            // Read the body if present, it is used for both success and error handling.
            responseBody = response.readEntity(String.class);
        }
        // Any 2xx status counts as success, because integer division leaves the hundreds digit
        // (204 / 100 = 2). A 204 or any other reply without a body returns null here.
        if ((response.getStatus() / 100) == 2) {
            return responseBody;
        }

        final TeamViewerErrorResponse errorResponse = parseErrorResponseIfPresent(response, responseBody);
        final String message = "TeamViewer API request failed with http status '" + response.getStatus();
        // Only a recognised error key is passed on as the exception cause, which is what lets
        // callers react to TOKEN_EXPIRED or TOKEN_REVOKED. A missing, blank, unparseable or
        // UNKNOWN error body always ends in UNKNOWN.
        if (errorResponse != null && !TeamViewerErrorCause.UNKNOWN.equals(errorResponse.getError())) {
            LOGGER.info(message);
            LOGGER.debug(responseBody);
            throw new TeamViewerServiceException(errorResponse.getError());
        }
        LOGGER.error(message);
        LOGGER.debug(responseBody);

        throw new TeamViewerServiceException(TeamViewerErrorCause.UNKNOWN);
    }

    /**
     * Attempts to parse the TeamViewer error response body into a {@link TeamViewerErrorResponse}-object.
     */
    TeamViewerErrorResponse parseErrorResponseIfPresent(final Response response, final String responseBody) {
        TeamViewerErrorResponse errorResponse = null;
        // A blank body skips parsing and returns null. A body that fails to parse also returns
        // null and is logged, never thrown, so the caller's UNKNOWN path stays the single
        // fallback.
        if (StringUtils.isNotBlank(responseBody)) {
            try {
                errorResponse = MAPPER.readValue(responseBody, TeamViewerErrorResponse.class);
                // A parsed body whose key maps to UNKNOWN is still returned. The caller then
                // throws UNKNOWN instead of a specific cause.
                if (TeamViewerErrorCause.UNKNOWN.equals(errorResponse.getError())) {
                    LOGGER.error("TeamViewer API request failed, but error key is currently unknown");
                    LOGGER.debug(responseBody);
                }
            } catch (final IOException e) {
                LOGGER.error("TeamViewer API request failed and provided body, but response body is not parseable");
                LOGGER.debug(responseBody, e);
            }
        } else {
            LOGGER.error("TeamViewer API request failed, but response body was empty, no detailed information given.");
        }
        return errorResponse;
    }

    /**
     * Contact the TV API to start authorization of a customer by sending the given auth information.
     *
     * @param customer the customer to identify the configuration
     * @return the saved customer holding the received access token
     * @throws TeamViewerServiceException inherits information from the server response. Known values: {@link TeamViewerErrorCause#UNKNOWN}, {@link TeamViewerErrorCause#UNKNOWN_CLIENT_ID}, {@link TeamViewerErrorCause#TOKEN_EXPIRED}, {@link TeamViewerErrorCause#TOKEN_REVOKED}
     */
    Customer authorizeCustomerWithForm(final Customer customer, final Form form) throws TeamViewerServiceException {
        final String url = mdmConfig.getCoreTeamViewerAccessTokenEndpoint();

        final ResteasyClient client = buildResteasyClient();
        final String responseBody;
        try {
            final ResteasyWebTarget target = client.target(url);

            final String clientId = customer.getPropertyValue("teamViewer.clientId");
            final char[] clientSecret = CustomerUtils.getTeamViewerClientSecret(customer, mdmConfig);

            // add user specific parameters
            form.param(AUTHORIZE_REQUEST_CLIENT_ID, clientId)
                    .param(AUTHORIZE_REQUEST_CLIENT_SECRET, new String(clientSecret));

            final Entity<Form> entity = Entity.form(form);
            final Response response = target.request("application/json").post(entity);

            responseBody = handleTeamViewerResponse(response);
        } finally {
            client.close();
        }

        final TeamViewerAccessTokenResponse tokenResponse = parseTeamViewerAccessTokenResponse(customer, responseBody);

        try {
            // An encryption failure while storing the token is reported as UNKNOWN, and nothing
            // has been saved yet at this point.
            CustomerUtils.setTeamViewerAccessTokenJson(customer, mdmConfig, MAPPER, tokenResponse);
        } catch (final EncryptionException e) {
            throw new TeamViewerServiceException(TeamViewerErrorCause.UNKNOWN, e);
        }

        // The customer is saved with the new token before linking. Linking reads the token from
        // the saved customer, and if linking throws, the new token stays persisted.
        Customer tmpCustomer = customerDAO.save(customer, "system");

        // Do another call to register the token Dalvavio-Api-Token - Customer-Access-Token-Id (abridged)
        linkDalvavioScriptTokenWithAccessToken(tmpCustomer);

        return tmpCustomer;
    }

    /**
     * Convenience method to get a client for JAX-RS communication.
     */
    ResteasyClient buildResteasyClient() {
        ResteasyClientBuilder resteasyClientBuilder = (ResteasyClientBuilder) ClientBuilder.newBuilder();

        // The proxy is used only when it is switched on and a host is set. An active proxy with an
        // empty host means a direct connection.
        if (mdmConfig.getCoreHttpProxyActive() && StringUtils.isNotEmpty(mdmConfig.getCoreHttpProxyHost())) {
            resteasyClientBuilder = resteasyClientBuilder.defaultProxy(mdmConfig.getCoreHttpProxyHost(), mdmConfig
                    .getCoreHttpProxyPort());
        }

        // Both timeouts are given in seconds. The checkout timeout comes from the connect setting
        // and the connect timeout from the read setting.
        return resteasyClientBuilder.
                connectionCheckoutTimeout(mdmConfig.getCoreHttpConnectTimeout(), TimeUnit.SECONDS).
                connectTimeout(mdmConfig.getCoreHttpReadTimeout(), TimeUnit.SECONDS).build();
    }

    /**
     * Parses the response body of a TeamViewer API successfull response.
     */
    TeamViewerAccessTokenResponse parseTeamViewerAccessTokenResponse(final Customer customer, final String responseBody) throws TeamViewerServiceException {
        try {
            return MAPPER.readValue(responseBody, TeamViewerAccessTokenResponse.class);
        } catch (final IOException e) {
            final String message = "could not read token response from TeamViewer API " + customer.getCustomerId();
            LOGGER.error(message);
            LOGGER.debug("Stacktrace of caught error", e);
            throw new TeamViewerServiceException(TeamViewerErrorCause.RESPONSE_NOT_PARSEABLE, e);
        }
    }
}
