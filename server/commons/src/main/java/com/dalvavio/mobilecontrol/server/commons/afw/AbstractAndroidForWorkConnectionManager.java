/*
 * Builds per-customer Android Enterprise API clients and runs their requests, either one at a time
 * or in batches. Subclasses supply the system configuration and the logger. buildAndroidEnterprise
 * first makes an HTTP transport with the configured trust store and an optional proxy. It then
 * makes a service-account credential whose RSA private key is decrypted from customer properties
 * with a customer-specific key. executeRequest and executeBatch pass any JSON error details to the
 * subclass's handleGoogleJsonError before rethrowing, so subclasses can react per customer.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidenterprise.AndroidEnterprise;
import com.google.api.services.androidenterprise.AndroidEnterpriseRequest;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.jboss.logging.Logger;

/**
 * The main connection manager, needed for access the google AFW api. Its main
 * job is to create connections for AFW for customer with nearly all required
 * parameter for the operations.
 */
public abstract class AbstractAndroidForWorkConnectionManager {

    public static final String APPLICATION_NAME = "Dalvavio Mobile Control";
    public final static JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * The single scope granted to every service-account credential built by readEmmSdkCredential.
     */
    public final static Collection<String> EMM_SCOPES = Collections.unmodifiableCollection(
            Arrays.asList("https://www.googleapis.com/auth/androidenterprise"));

    protected abstract MdmSystemConfiguration getMdmSystemConfiguration();

    protected abstract Logger getLogger();

    protected AndroidEnterprise buildAndroidEnterprise(final Customer customer) throws IOException {
        getLogger().trace("buildAndroidEnterprise()");

        // A customer whose forbiddenNotEnrolled property parses as true is rejected before any
        // transport or credential is built, and the message cites HTTP 403.
        if (BooleanParser.isValueTrue(customer.getPropertyValue("android.afw.forbiddenNotEnrolled"))) {
            throw new IOException(customer + " is not AFW enrolled, last Google erros code"
                    + " was " + HttpStatus.SC_FORBIDDEN
                    + ", customer needs to reenroll AFW again");
        }

        final HttpTransport httpTransport = buildHttpTransport();

        final Credential credential = readEmmSdkCredential(httpTransport, customer);
        final AndroidEnterprise.Builder builder = new AndroidEnterprise.Builder(httpTransport, JSON_FACTORY, credential);
        builder.setApplicationName(APPLICATION_NAME);
        return builder.build();
    }

    /**
     * Reads the service account id and the AES-encrypted private key from the customer's
     * properties. It decrypts the key bytes as a PKCS#8 RSA key and builds a GoogleCredential with
     * no impersonated user. Any exception on the way is rethrown as an IOException with the cause
     * attached.
     */
    protected Credential readEmmSdkCredential(final HttpTransport httpTransport, final Customer customer) throws IOException {
        byte[] decryptionKey = null;
        try {
            final String accocountId = customer.getPropertyValue("android.afw.serviceAccount");

            decryptionKey = getMdmSystemConfiguration().generateCustomerSpecificKey(customer.getCustomerId());
            final String encryptedPivateKeyData = customer.getPropertyValue("android.afw.privateKey");

            final byte[] privateKeyData = AES.decodeAndDecrypt(encryptedPivateKeyData, decryptionKey);

            final KeyFactory kf = KeyFactory.getInstance("RSA");
            final PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));

            return new GoogleCredential.Builder()
                    .setJsonFactory(JSON_FACTORY)
                    .setServiceAccountScopes(EMM_SCOPES)
                    .setTransport(httpTransport)
                    .setServiceAccountId(accocountId)
                    .setServiceAccountUser(null)
                    .setServiceAccountPrivateKey(privateKey)
                    .build();
        } catch (Exception e) {
            throw new IOException("could not read customer afw credentials", e);
        } finally {
            if (decryptionKey != null) {
                // Zeroes the derived key on both success and failure, so the key bytes do not stay
                // in the array after the call.
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    /**
     * Builds an Apache-based transport that trusts the core SSL trust store, and turns a trust
     * store that cannot be applied into an IOException. A proxy is set only when the configured
     * host is not blank, and it uses the configured port.
     */
    protected HttpTransport buildHttpTransport() throws IOException {
        getLogger().trace("buildHttpTransport()");

        final ApacheHttpTransport.Builder transportBuilder = new ApacheHttpTransport.Builder();
        try {
            transportBuilder.trustCertificates(getMdmSystemConfiguration().getCoreSSLTrustStoreKeyStore());
        } catch (final Exception e) {
            throw new IOException("could not use configured "
                    + "trust store for ssl connections for Goolge AFW "
                    + "services.", e);
        }
        final String proxyHost = getMdmSystemConfiguration().getCoreHttpProxyHost();
        if (StringUtils.isNotBlank(proxyHost)) {
            final HttpHost proxy = new HttpHost(proxyHost, getMdmSystemConfiguration().getCoreHttpProxyPort());
            transportBuilder.setProxy(proxy);
        }
        return transportBuilder.build();
    }

    /**
     * Runs one request. On a Google JSON error with details, the subclass handler sees the details
     * first and the original exception is still rethrown, so callers always get the failure.
     */
    protected <T> T executeRequest(final AbstractGoogleJsonClientRequest<T> request, final Customer customer) throws IOException {
        try {
            return request.execute();
        } catch (GoogleJsonResponseException e) {
            if (e.getDetails() != null) {
                handleGoogleJsonError(e.getDetails(), customer.getCustomerId());
            }
            throw e;
        }
    }

    /**
     * Called with error details from failed single or batch executions, together with the owning
     * customer's id.
     */
    public abstract void handleGoogleJsonError(final GoogleJsonError details, final Long customerId);

    /**
     * Results and errors for the queued request arrive through the callback when the batch is
     * executed, not during this call.
     */
    protected void queueRequestToBatch(final AndroidEnterpriseRequest<?> request, final BatchRequest batch, final JsonBatchCallback callback) throws IOException {
        request.queue(batch, callback);
    }

    protected void executeBatch(final BatchRequest batch, final Customer customer) throws IOException {
        // Empty batches are skipped, so no HTTP call is made when nothing was queued.
        if (batch.size() > 0) {
            try {
                batch.execute();
            } catch (GoogleJsonResponseException e) {
                if (e.getDetails() != null) {
                    handleGoogleJsonError(e.getDetails(), customer.getCustomerId());
                }
                throw e;
            }
        }
    }

    protected BatchRequest getBatch(final AndroidEnterprise androidEnterprise) {
        return androidEnterprise.batch();
    }
}
