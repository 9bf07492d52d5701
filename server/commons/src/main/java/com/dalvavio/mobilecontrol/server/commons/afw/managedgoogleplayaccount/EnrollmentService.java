package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.androidenterprise.AndroidEnterprise;
import com.google.api.services.androidenterprise.model.ServiceAccountKey;
import com.google.api.services.androidenterprise.model.ServiceAccountKeysListResponse;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AbstractAndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.RetryHandler;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * EJB for the AFW enrollment with managed Google accounts
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class EnrollmentService extends AbstractAndroidForWorkConnectionManager {
    protected static final Logger LOGGER = Logger.getLogger(EnrollmentService.class);

    // Field names read from the service account JSON in parseAndSetServiceAccountData.
    public static final String SERVICE_ACCOUNT_PROPERTY = "client_email";
    public static final String AFW_PROJECT_ID = "project_id";
    public static final String AFW_PRIV_KEY_ID = "private_key_id";
    public static final String AFW_PRIV_KEY = "private_key";
    public static final String AFW_CLIENT_ID = "client_id";

    // Applied as connect timeout only: 5000 ms is 5 seconds.
    public static final int CONNECT_TIMEOUT_MS = 5000;

    public static final String HEADER_PARAM_SIGNATURE = "x-mdm-signature";
    // Status values the enrollment service returns in the response body. Only OKAY (0) means
    // success, and the negative values are failures.
    public static final int SIGNATURE_FAILED = -1;
    public static final int REPLAY_ATTACK_CHECK_FAILED = -2;
    public static final int DOMAIN_ALREADY_ENROLLED = -3;
    public static final int GIVEN_DATA_INCORRECT = -4;
    public static final int INTERNAL_SERVER_ERROR = -5;
    public static final int OKAY = 0;

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected HttpConnectionFactory httpConnFactory;

    @Inject
    protected CustomerDAO customerDAO;

    @Inject
    protected UserDAO userDAO;

    @Inject
    protected ApprovedAfwAppDAO approvedAfwAppDAO;

    @Inject
    protected RetryHandler retryHandler;

    /**
     * Request a redirect url the customers administrator has to call to complete the sign up for AFW with managed Google accounts
     *
     * @param customerId the id of the customer
     * @param callbackUrl url which is called if the sign up has completed
     *
     * @return the URL the administrator has to call to complete the AFW sign up
     *
     * @throws AFWOperationFailedException should not occur unless something is wrong with the AFW service
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public String requestSignUpUrl(Long customerId, String callbackUrl) throws AFWOperationFailedException {
        LOGGER.debug("requestSignUpUrl()");

        // get the customer first
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        // create the signature certificate if necessary
        byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        SignUpRedirectUrlRequest request;
        try {
            // Must run before the certificate is read below, because a customer without a
            // signature certificate has nothing to load yet.
            CustomerUtils.createSignatureCertificateIfNecessary(customer, config);
            // add the public signature key to the request
            X509Certificate signatureCert = CustomerUtils.getCustomerSignatureCertificate(customer, encryptionKey);
            request = new SignUpRedirectUrlRequest(signatureCert.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new AFWOperationFailedException("could not create signature certificate for " + customer, e);
        } finally {
            if (encryptionKey != null) {
                // The per-customer key is zeroed whether or not the certificate could be loaded,
                // since it is not used after this block.
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }

        // fill the request with the necessary data
        fillBaseRequestData(request, customer);
        request.setCustomerName(customer.getName());
        request.setCallbackUrl(callbackUrl);

        // send the request, parse the result and handle errors
        SignUpRedirectUrlResponse response = sendRequest(request, SignUpRedirectUrlResponse.class, "/signUp", customer);
        if (response.getStatus() != OKAY) {
            throw new AFWOperationFailedException("failed to get sign up redirect url from afw enrollment service. Error code is " + response.getStatus() + ". Reason: " + response.getErrorMessage());
        } else {
            // The completion token is stored only on success and is read back by completeSignUp. A
            // sign up URL must therefore be requested before the sign up is completed.
            customer.setProperty("android.afw.signUpCompletionToken", response.getCompletionToken());
        }

        return response.getSignUpRedirectUrl();
    }

    /**
     * Completes the AFW sign up.
     *
     * @param customerId the id of the customer
     * @param enterpriseToken the enterprise token received after the sign up
     *
     * @throws AFWOperationFailedException should not occur unless something is wrong with the AFW service
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void completeSignUp(Long customerId, String enterpriseToken) throws AFWOperationFailedException {
        LOGGER.debug("completeSignUp()");

        // store the enterprise token
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        // Stored before the service call, so it is set even when the completion request fails.
        customer.setProperty("android.afw.enterpriseToken", enterpriseToken);

        // create the request
        CompleteSignUpRequest request = new CompleteSignUpRequest();

        // add the public signature key to the request
        byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            X509Certificate signatureCert = CustomerUtils.getCustomerSignatureCertificate(customer, encryptionKey);
            request.setPublicKey(signatureCert.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new AFWOperationFailedException("could not load customers signature certificate", e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }

        // add all other information
        fillBaseRequestData(request, customer);
        request.setEnterpriseToken(enterpriseToken);
        request.setCustomerName(customer.getName());
        // This is the token saved by requestSignUpUrl. If that call never succeeded for this
        // customer, whatever getPropertyValue returns for a missing property is sent.
        request.setCompletionToken(customer.getPropertyValue("android.afw.signUpCompletionToken"));

        // send the request, parse the result and handle errors
        CompleteSignUpResponse response = sendRequest(request, CompleteSignUpResponse.class, "/completeSignUp", customer);
        if (response.getStatus() != OKAY) {
            throw new AFWOperationFailedException("could not complete afw sign up. Error code is " + response.getStatus() + ". Reason: " + response.getErrorMessage());
        } else {
            LOGGER.debug("AFW sign up complete");
            customer.setProperty("android.afw.enterpriseId", response.getEnterpriseId());
            // Marks the enrollment as done with managed Google accounts; unenrollAfw removes this
            // value again.
            customer.setProperty("android.afw.enrollmentType", "Managed Google Accounts");

            // parse the ESA data and store it
            parseAndSetServiceAccountData(customer, new String(response.getEsaData(), StandardCharsets.UTF_8));
        }
    }

    /**
     * This will unenroll an AFW customer with managed Google accounts.
     *
     * @param customerId the id of the customer who should be unenrolled
     *
     * @throws AFWOperationFailedException should not occur unless something is wrong with the AFW service
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unenrollAfw(Long customerId) throws AFWOperationFailedException {
        LOGGER.debug("unenrollAfw()");

        // get the customer from the db
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        // call the method the manages all the stuff needed to unenroll a customer from AFW using managed Google accounts
        unenrollAfw(customer);
    }

    /**
     * This will unenroll an AFW customer with managed Google accounts.
     *
     * @param customer the customer who should be unenrolled
     *
     * @throws AFWOperationFailedException should not occur unless something is wrong with the AFW service
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unenrollAfw(Customer customer) throws AFWOperationFailedException {
        LOGGER.debug("unenrollAfw()");

        UnenrollRequest request = new UnenrollRequest();
        // fill the request with the necessary data
        fillBaseRequestData(request, customer);
        // The enterprise id is read before the properties are deleted below, so these two steps
        // cannot be swapped.
        request.setEnterpriseId(customer.getPropertyValue("android.afw.enterpriseId"));

        // send the unenroll request
        UnenrollResponse response = sendRequest(request, UnenrollResponse.class, "/unenrollV2", customer);

        // check the enrollment service response
        if (response.getStatus() != OKAY) {
            throw new AFWOperationFailedException("failed to unenroll AFw customer " + customer + ". Error code is " + response.getStatus() + ". Reason: " + response.getErrorMessage());
        }

        // remove all AFW properties from customer
        customer.deleteProperty("android.afw.serviceAccount");
        customer.deleteProperty("android.afw.enterpriseId");
        customer.deleteProperty("android.afw.email");
        customer.deleteProperty("android.afw.projectId");
        customer.deleteProperty("android.afw.privateKey");
        customer.deleteProperty("android.afw.privateKeyId");
        customer.deleteProperty("android.afw.clientId");
        customer.deleteProperty("android.afw.pageid.enterprise");
        customer.deleteProperty("android.afw.pageid.business");
        customer.deleteProperty("android.afw.pageid.travel");
        customer.deleteProperty("android.afw.pageid.productivity");
        customer.deleteProperty("android.afw.pageid.communication");
        customer.deleteProperty("android.afw.pageid.financial");
        customer.deleteProperty("android.afw.pageid.media");
        customer.deleteProperty("android.afw.pageid.social");
        customer.deleteProperty("android.afw.pageid.education");
        customer.deleteProperty("android.afw.pageid.utilities");
        customer.deleteProperty("android.afw.pageid.other");
        customer.deleteProperty("android.afw.enrollmentType");
        customer.deleteProperty("android.afw.signUpCompletionToken");
        customer.deleteProperty("android.afw.enterpriseToken");
        // Local AFW state is removed only after the service answered OKAY, so any failure above
        // leaves every property in place. A new android.afw property that is set elsewhere must be
        // added to this list too.
        customer.deleteProperty("android.afw.forbiddenNotEnrolled");

        // remove all google user ids and google user account identifiers of this customers users
        userDAO.deleteUserProperties(customer.getCustomerId(), Arrays.asList(new String[]{ "google_user_id", "google_user_account_identifier" }));

        // delete all entries for approved afw apps for this customer from the database
        approvedAfwAppDAO.deleteAllForCustomer(customer.getCustomerId(), "system");
    }

    /**
     * Re-creates the service account used to communicate with the Google play services
     *
     * @param customerId the customer to whom the service account has been assigned
     *
     * @throws AFWOperationFailedException should not occur unless something is wrong with the AFW service
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void recreateServiceAccount(Long customerId) throws AFWOperationFailedException {
        LOGGER.debug("recreateServiceAccount()");

        // get the current customer
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        try {
            // get the android client and request the creation of a new service account
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
            ServiceAccountKey newAccount = new ServiceAccountKey();
            newAccount.setType("googleCredentials");
            String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
            AndroidEnterprise.Serviceaccountkeys.Insert insert = androidEnterprise.serviceaccountkeys().insert(enterpriseId, newAccount);

            // execute the request and get the service account
            ServiceAccountKey createdAccount = executeRequest(insert, customer);

            // parse and store the service account data
            parseAndSetServiceAccountData(customer, createdAccount.getData());
            // The new key's id is already stored as privateKeyId at this point. Scheduling the
            // cleanup only after that keeps the new key out of the deletion list.
            LOGGER.debug("new service account created");

            // delete the old service account keys delayed, with retries
            retryHandler.retry().times(3).delay(5000).executeDelayed(() -> deleteUnusedServiceAccountKeys(customerId));
        } catch (IOException e) {
            // Only IOException is wrapped here. An error while parsing the new key data propagates
            // as its own AFWOperationFailedException.
            throw new AFWOperationFailedException("could not re-create AFW service account for " + customer + ". [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Tries to delete all unused service account keys from Google. This call expects that another call has replaced
     * the service account that is currently in use.
     *
     * @param customerId the id of the customer for whom service account keys should be deleted
     *
     * @throws IOException if the service account keys could not be deleted
     */
    protected void deleteUnusedServiceAccountKeys(Long customerId) throws IOException {
        LOGGER.debug("deleteUnusedServiceAccountKeys()");

        // get the customer with the customer id and some properties
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        // The customer is reloaded by id, so the active key id is whatever is stored when this
        // runs, not what the scheduling caller saw.
        try {
            // get an android enterprise service object and fetch all service account keys
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
            String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
            // The filter keeps every key whose id differs from the stored privateKeyId, so this
            // must run only after the new key's id has been stored. Example: keys A, B and C with
            // active id B queue deletes for A and C only.
            String activeServiceAccountId = customer.getPropertyValue("android.afw.privateKeyId");
            AndroidEnterprise.Serviceaccountkeys.List listServiceAccounts = androidEnterprise.serviceaccountkeys().list(enterpriseId);
            ServiceAccountKeysListResponse listResponse = executeRequest(listServiceAccounts, customer);

            // iterate over all responses and remove the service account key which we are currently using
            List<String> unusedServiceAccounts = listResponse.getServiceAccountKey().stream()
                    .filter(account -> !account.getId().equals(activeServiceAccountId))
                    .map(account -> account.getId())
                    .collect(Collectors.toList());
            LOGGER.debug("found " + unusedServiceAccounts.size() + " unused service accounts for " + customer);

            // create a batch to delete all unused service accounts
            BatchRequest batch = getBatch(androidEnterprise);
            for (String unusedAccount : unusedServiceAccounts) {
                // One delete per unused key is queued, and nothing is sent until executeBatch
                // runs.
                queueRequestToBatch(androidEnterprise.serviceaccountkeys().delete(enterpriseId, unusedAccount), batch, new DeleteServiceAccountsCallback(customer.getCustomerId(), unusedAccount));
            }

            // delete all found unused service accounts
            executeBatch(batch, customer);
        } catch (IOException e) {
            LOGGER.error("could not delete unused AFW service accounts for " + customer + ". [" + e.getMessage() + "]");
            // Rethrown after logging so the caller sees the failure, such as the retry handler
            // that schedules this method.
            throw e;
        }
    }

    /**
     * Parses a json string containing service account data. The service account data will then be stored in
     * the customers properties.
     *
     * @param customer the customer whose proeprties should be updated
     * @param data the json string containing the parseable data
     *
     * @throws AFWOperationFailedException if the data can not be parsed
     */
    protected void parseAndSetServiceAccountData(Customer customer, String data) throws AFWOperationFailedException {
        // parse the account data
        Map<String, String> parsedData = JSONTools.mapFromJson(data, String.class, String.class);
        // Only a completely empty map is rejected. A single missing field yields null for that
        // property without an error.
        if (parsedData.isEmpty()) {
            throw new AFWOperationFailedException("could not parse AFW service account data");
        }
        // These plain fields are set before the private key is converted. A failure in the key
        // handling below still leaves them updated on the customer.
        customer.setProperty("android.afw.serviceAccount", parsedData.get(SERVICE_ACCOUNT_PROPERTY));
        customer.setProperty("android.afw.projectId", parsedData.get(AFW_PROJECT_ID));
        customer.setProperty("android.afw.clientId", parsedData.get(AFW_CLIENT_ID));
        customer.setProperty("android.afw.privateKeyId", parsedData.get(AFW_PRIV_KEY_ID));

        // create a pkcs8 encoded versgion of the private key and and store it in a customer property
        String privKeyPem = parsedData.get(AFW_PRIV_KEY);
        byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            PrivateKey privKey = CertTools.privateKeyFromPkcs8(privKeyPem);
            byte[] privKeyAsBytes = privKey.getEncoded();
            // Only the PKCS#8 encoded key is stored, encrypted with the customer specific key; the
            // PEM text itself is not kept.
            String encryptedAccountData = AES.encryptAndEncode(privKeyAsBytes, encryptionKey);
            // Marked as internal property type, unlike the other service account fields.
            customer.setProperty("android.afw.privateKey", encryptedAccountData, CustomerPropertyType.internal);
        } catch (IOException e) {
            throw new AFWOperationFailedException("could not create private key from received service account data", e);
        } catch (EncryptionException e) {
            throw new AFWOperationFailedException("could not encrypt service account data", e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }
    }

    @Override
    public void handleGoogleJsonError(GoogleJsonError error, Long customerId) {
        // here we may want to do something in case we receive errors from the Google services
    }

    /**
     * Sends a request to the AFW enrollment service
     *
     * @param request The request
     * @param responseClass the class of the object used to represent the response
     * @param requestPath the path to call
     * @param customer the customer the request is sent for, is needed to sign the request
     * @param <T> the type of the response class
     *
     * @return an instance of the object representing the response
     *
     * @throws AFWOperationFailedException if the request could not be sent, the response could not be received or parsed
     */
    protected <T extends JsonResponse> T sendRequest(JsonRequest request, Class<T> responseClass, String requestPath, Customer customer)
            throws AFWOperationFailedException {
        LOGGER.debug("sendRequest()");
        // we need the signature key to sign the beast
        byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

        // create the request
        byte[] requestBytes;
        byte[] signedRequestBytes;
        try {
            requestBytes = JSONTools.toJsonAsByteArray(request);
            // The signature covers exactly these bytes, and the same array is written as the body
            // below. Serializing the request again could change the bytes so that the signature
            // header no longer matches.
            signedRequestBytes = SignatureTools.signData("smc_signature", requestBytes, customer, encryptionKey);
        } catch (SignatureException e) {
            throw new AFWOperationFailedException("could not sign enrollment request [" + e.getMessage() + "]", e);
        } finally {
            // clear the encryption key from memory
            if (encryptionKey != null) {
                // Cleared right after signing and before any network I/O, since the key is not
                // needed for sending.
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }

        // send the request to the enrollment services
        HttpURLConnection connection = null;
        try {
            connection = httpConnFactory.openHttpConnection(config.getAFWServiceUrl() + requestPath, false, "afw-enrollment.example (dialogs certificate authority)", "CN=afw-enrollment.example");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setUseCaches(false);
            // setDefaultUseCaches changes the default for URLConnections created afterwards, not
            // only for this connection.
            connection.setDefaultUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            // The body stays plain JSON; the signature travels Base64 encoded in this header.
            connection.setRequestProperty(HEADER_PARAM_SIGNATURE, org.apache.commons.codec.binary.Base64.encodeBase64String(signedRequestBytes));
            connection.getOutputStream().write(requestBytes);

            // check if the request was accepted and that the server is working properly
            int statusCode = connection.getResponseCode();
            // Only exactly 200 is accepted. Any other code, including other 2xx codes, fails the
            // call.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new AFWOperationFailedException("received unexpected http status code from afw enrollment service. status code is " + statusCode);
            }

            // read the response
            byte[] responseData = IOUtils.toByteArray(connection.getInputStream());

            // A parsed response can still carry an error status, so callers must compare
            // getStatus() with OKAY.
            return JSONTools.fromJson(responseData, responseClass);
        } catch (HttpConnectionException | IOException e) {
            // Connection, I/O and parse errors are all reported as AFWOperationFailedException,
            // with the cause attached.
            throw new AFWOperationFailedException("could not read response from afw enrollment service[" + e.getMessage() + "]", e);

        } finally {
            if (connection != null) {
                // Disconnected in every case, including status errors and parse failures.
                connection.disconnect();
            }
        }
    }

    /**
     * Fills all basic information in an json request
     *
     * @param request the request
     * @param customer the customer for whom the information should be filled
     */
    protected void fillBaseRequestData(JsonRequest request, Customer customer) {
        // The timestamp is taken now, so fill the base data just before sending rather than ahead
        // of time.
        request.setTimeStamp(System.currentTimeMillis());
        request.setCustomerId(customer.getCustomerId());
        // The server address sent is the customer specific URL from the configuration.
        request.setServerFqdn(config.getCustomerizedServerUrl(customer));
    }

    /**
     * Method is used to obtain the MDM system configuration. All subclasses have to provide a mdm
     * system configuration
     *
     * @return the mdm configuration in use
     */
    @Override
    protected MdmSystemConfiguration getMdmSystemConfiguration() {
        return config;
    }

    /**
     * Obtains the used logger instance
     *
     * @return the logger instance to use
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Used to be called with the callback of an delete service account expression
     */
    protected static class DeleteServiceAccountsCallback extends JsonBatchCallback<Void> {
        private Long customerId;
        private String serviceAccountkey;

        /**
         * Takes a primitive long, so the customer id passed in is unboxed.
         */
        public DeleteServiceAccountsCallback(long customerId, String serviceAccountkey) {
            this.customerId = customerId;
            this.serviceAccountkey = serviceAccountkey;
        }

        @Override
        public void onSuccess(Void unused, HttpHeaders httpHeaders) throws IOException {
            LOGGER.debug("successfully removed unused service accounts for customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError googleJsonError, HttpHeaders httpHeaders) throws IOException {
            // A failed delete within the batch is only logged here and not raised, so it does not
            // count as a failed attempt for the caller.
            LOGGER.error("could not remove unused service accounts  with id + \"" + serviceAccountkey + "\" for customer with id " + customerId);
        }
    }
}
