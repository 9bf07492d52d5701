package com.dalvavio.mobilecontrol.server.ewsproxy;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystem;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.ProxySocketFactory;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

/**
 * Factory for creating connection instances for exchange-EWS-connections.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
// Make sure that the initialization of MdmSystemConfiguration is completed
@DependsOn("MdmSystemConfiguration")
public class EasEwsProxyConnectionFactory implements Serializable {
    // Fixed text shared by the log entry and the exception thrown when building the TLS socket
    // factory fails.
    private static final String FAILED_INITIALIZING_SSL_CONTEXT = "Failed initializing ssl context";

    private static final long serialVersionUID = 4918284049720403742L;
    private static final Logger LOGGER = Logger.getLogger(EasEwsProxyConnectionFactory.class);

    private static final String REQUEST_HEADER_AUTHORIZATION = "authorization";

    // Generated once per class load. It only protects an in-memory key store that holds no keys,
    // so it is never stored or shown.
    private static final char[] EMPTY_KEYSTORE_PW = SecureRandomStringUtils.randomAlphanumeric(10).toCharArray();

    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private SystemProperties systemProperties;
    @PersistenceContext
    private EntityManager em;

    // Built lazily and replaced when the truststore entry changes. It is only read and written
    // under the lock of createExchangeEWSConnection, because bean-managed concurrency means the
    // container does not serialize calls.
    private transient ProxySocketFactory proxySocketFactory;
    // Time in milliseconds of the truststore entry last used to build the factory. It starts at 0,
    // so any real entry date counts as newer.
    private transient long updateDate = 0;

    /**
     * Creates a HttpsURLConnection or HttpURLConnection for the exchange EWS resource.
     * <p>
     * Depending on the configured exchange activesync URL a https or a http connection object will
     * be created.
     * </p>
     *
     * @param easRequest The HttpServletRequest to get the needed headers from
     * @return the created connection
     * @throws IOException               if there's an error with the communication
     * @throws HttpConnectionException if the connection fails
     */
    public synchronized HttpURLConnection createExchangeEWSConnection(HttpServletRequest easRequest) throws IOException,
            HttpConnectionException {
        String serverUrl = config.getEasExchangeUrl();

        URL url = new URL(serverUrl);
        boolean isHttps = "https".equalsIgnoreCase(url.getProtocol());

        if (isHttps) {
            // Only the host of the configured ActiveSync URL is kept. Its port, path and query are
            // dropped, and the configured EWS URI is appended.
            serverUrl = "https://" + url.getHost() + config.getEasEwsUri();

            // The check must run before building the connection, because createExchangeConnection
            // attaches whatever factory is current.
            if (shouldInitSslSocketFactory()) {
                initSslSocketFactory();
            }
        } else {
            serverUrl = "http://" + url.getHost() + config.getEasEwsUri();
        }

        return createExchangeConnection(serverUrl, easRequest, null, null);
    }

    /**
     * This method provides functionality to create a HTTP connection to Exchange.
     *
     * @param url               URL of the request. The server will not add new parameters to the connection.
     * @param easRequest        Request which holds all needed Headers for Exchange.
     * @param connectionTimeout The connection timeout in milliseconds or null.
     * @param readTimeout       The read timeout in milliseconds or null.
     * @return HttpURLConnection used to communicate with the exchange server.
     * @throws IOException              If the connection could not be established.
     * @throws HttpConnectionException If the connection could not be created.
     */
    HttpURLConnection createExchangeConnection(String url, HttpServletRequest easRequest, Integer connectionTimeout,
                                               Integer readTimeout) throws IOException, HttpConnectionException {
        HttpURLConnection exchangeConnection = (HttpURLConnection) new URL(url).openConnection();

        if (url.toLowerCase().startsWith("https://")) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) exchangeConnection;
            // Plain http URLs keep the JDK's default socket handling. Only https connections use
            // the factory built from the configured truststore.
            sslConnection.setSSLSocketFactory(proxySocketFactory);
        }

        exchangeConnection.setRequestMethod(easRequest.getMethod());

        LOGGER.debug("---------------------------------------------");

        if (easRequest.getContentType() != null && easRequest.getContentType().length() > 0) {
            exchangeConnection.setRequestProperty("Content-Type", easRequest.getContentType());
            LOGGER.debug("adding header: 'Content-Type' with value '" + easRequest.getContentType() + "'");
        } else {
            // Content-Type is always set, even when the device sent none or an empty one.
            exchangeConnection.setRequestProperty("Content-Type", " ");
        }

        // A length of -1 means the device did not declare one, and then no Content-Length is set
        // here.
        if (easRequest.getContentLength() >= 0) {
            exchangeConnection.setRequestProperty("Content-Length", String.valueOf(easRequest.getContentLength()));
            LOGGER.debug("adding header: 'Content-Length' with value '"
                    + String.valueOf(easRequest.getContentLength()) + "'");
        }

        Enumeration<String> deviceRequestHeaders = easRequest.getHeaderNames();

        String header;
        while (deviceRequestHeaders.hasMoreElements()) {
            header = deviceRequestHeaders.nextElement();
            // Every device header except Content-Type, which was set above, is added, including
            // Content-Length. The skip below only suppresses their second log line.
            if (!"Content-Type".equalsIgnoreCase(header)) {
                exchangeConnection.addRequestProperty(header, easRequest.getHeader(header));
            }

            if ("Content-Length".equalsIgnoreCase(header) || "Content-Type".equalsIgnoreCase(header)) {
                continue;
            }
            if (REQUEST_HEADER_AUTHORIZATION.equalsIgnoreCase(header)) {
                // The credential value is never written to the log.
                LOGGER.debug("adding header: '" + header + "' with value ***OBSCURED***");
            } else {
                LOGGER.debug("adding header: '" + header + "' with value '" + easRequest.getHeader(header) + "'");
            }
        }

        // A null timeout leaves the connection's current setting untouched.
        // createExchangeEWSConnection always passes null.
        if (connectionTimeout != null) {
            exchangeConnection.setConnectTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
            exchangeConnection.setReadTimeout(readTimeout);
        }
        LOGGER.debug("---------------------------------------------");

        return exchangeConnection;
    }

    /**
     * This method checks if the eas.ssl.truststore needs to be initialized.
     *
     * @return boolean, whether the ssl.truststore needs to be reinitialized.
     */
    boolean shouldInitSslSocketFactory() {
        // The first call always builds the factory without touching updateDate. Because updateDate
        // is still 0, the next call that finds a dated entry rebuilds once more. For example, an
        // entry dated T > 0 sets updateDate to T, and later calls return false until the entry's
        // date passes T.
        if (proxySocketFactory == null) {
            return true;
        }

        TypedQuery<MdmSystem> tq = em.createNamedQuery("MdmSystem.getByName", MdmSystem.class);
        tq.setParameter("param1", "config.eas.sslTruststore");
        List<MdmSystem> resultList = tq.getResultList();

        if (resultList.isEmpty()) {
            return false;
        }

        MdmSystem val = resultList.get(0);
        Date toCheck = val.getUpdateDate();
        // Entries never updated only carry an insert date. If both dates are null, no rebuild
        // happens.
        if (toCheck == null) {
            toCheck = val.getInsertDate();
        }

        if (checkUpdateDateNewer(toCheck)) {
            // This is recorded before initSslSocketFactory runs. If building then fails, the old
            // factory stays in use until the entry changes again.
            updateDate = toCheck.getTime();
            return true;
        }

        return false;
    }

    /**
     * Helper method to check if a entity date is newer than the current update date.
     *
     * @param date The entity date
     * @return True if the given date is newer than the current update date.
     */
    boolean checkUpdateDateNewer(Date date) {
        if (date != null) {
            return date.getTime() > updateDate;
        }

        return false;
    }

    /**
     * Initializes the ssl socket-factory.
     * <p>
     * Initializes a key-manager-factory with an empty key store and a trust-manager-factory with the
     * configured truststore.
     * </p>
     * <p>
     * Possible Exceptions: KeyStoreException, NoSuchAlgorithmException, CertificateException,
     * IOException, UnrecoverableKeyException.
     * </p>
     *
     * @throws HttpConnectionException If the ssl socket-factory failed creating.
     */
    void initSslSocketFactory() throws HttpConnectionException {
        try {
            KeyStore emptyKeyStore = KeyStore.getInstance("jks");
            // Loading with a null stream creates an empty store. With no keys in it, the key
            // manager offers no client certificate during the handshake.
            emptyKeyStore.load(null, EMPTY_KEYSTORE_PW);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            // If this returns null, TrustManagerFactory falls back to the JVM's default trust
            // material.
            trustManagerFactory.init(config.getEasSslTruststoreKeystore());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(emptyKeyStore, EMPTY_KEYSTORE_PW);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

            // The field is assigned last, so a failure in any step above leaves the previous
            // factory, or null, in place.
            proxySocketFactory = new ProxySocketFactory(context.getSocketFactory(),
                    systemProperties.getProperty("smc.easproxy.tls.protocols"));
        } catch (Exception e) {
            ExceptionConstants.handleKnownException(LOGGER, e, FAILED_INITIALIZING_SSL_CONTEXT);
            // Every failure is turned into this one exception with the fixed message. The cause is
            // only logged.
            throw new HttpConnectionException(FAILED_INITIALIZING_SSL_CONTEXT);
        }
    }
}
