package com.dalvavio.mobilecontrol.server.commons.http;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * factory to open specific http connections
 */
@ApplicationScoped
@Interceptors({DebugMethodCallInterceptor.class})
public class HttpConnectionFactory implements Serializable {
    private static final long serialVersionUID = -8991599825681413451L;

    private static final Logger LOGGER = Logger.getLogger(HttpConnectionFactory.class);

    @Inject
    private MdmSystemConfiguration configuration;

    public HttpConnectionFactory() {
    }

    /**
     * open a http connection to the specified url as specified by given parameter
     * @param url webservice url, must start with http or https
     * @param skipHostnameVerification if a webserver is shared between different domains with one ssl certificate, the hostname of the
     *                                 public and the request name do not match. in this case it is necessary to disable the hostname check.
     * @param alias the alias of the specific ssl certificate
     * @param cn  the common name of the ssl certificate
     * @return a nearly configured http connection to the specified url
     * @throws HttpConnectionException
     */
    public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification, String alias, String cn) throws HttpConnectionException {
        try {
            return createHttpConnection(url, skipHostnameVerification, this.configuration.getCoreSSLTrustStoreKeyStore(), this.configuration.getCoreHttpProxy(), alias, cn);
        } catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
        }
    }

    /**
     * open a http connection to the specified url as specified by given parameter
     * @param url webservice url, must start with http or https
     * @param skipHostnameVerification if a webserver is shared between different domains with one ssl certificate, the hostname of the
     *                                 public and the request name do not match. in this case it is necessary to disable the hostname check.
     * @return a nearly configured http connection to the specified url
     * @throws HttpConnectionException
     */
    public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification) throws HttpConnectionException {
        try {
            return createHttpConnection(url, skipHostnameVerification, this.configuration.getCoreSSLTrustStoreKeyStore(), this.configuration.getCoreHttpProxy(), null, null);
        } catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
        }
    }

    /**
     * open a http connection to the specified url as specified by given parameter
     * and using the truststore of the customer instead of
     * {@link MdmSystemConfiguration#getCoreSSLTrustStoreKeyStore()} for the
     * HttpsConnection
     *
     * @param url                      webservice url, must start with http or https
     * @param skipHostnameVerification if a webserver is shared between different domains with one ssl certificate, the hostname of the public
     *                                 and the request name do not match. in this case it is necessary to disable the hostname check.
     * @param customer                 A instance of {@link Customer} which provides the truststore to use for this connection.
     * @param ignoreProxy              Set this to true if the configured proxy should be ignored, else false
     * @return a nearly configured http connection to the specified url
     * @throws HttpConnectionException
     */
    public HttpURLConnection openHttpConnectionWithCustomerTruststore(
            String url, boolean skipHostnameVerification, Customer customer, boolean ignoreProxy)
            throws HttpConnectionException {
        try {
            if (ignoreProxy) {
                return createHttpConnection(url, skipHostnameVerification, CustomerUtils.getSSLTrustStoreKeyStore(customer, configuration), Proxy.NO_PROXY, null, null);
            } else {
                return createHttpConnection(url, skipHostnameVerification, CustomerUtils.getSSLTrustStoreKeyStore(customer, configuration), configuration.getCoreHttpProxy(), null, null);
            }
        } catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
        }
    }

    /**
     * open a http connection to the specified url as specified by given parameter
     * and using the truststore of the customer instead of
     * {@link MdmSystemConfiguration#getCoreSSLTrustStoreKeyStore()} for the
     * HttpsConnection
     *
     * @param url                      webservice url, must start with http or https
     * @param skipHostnameVerification if a webserver is shared between different domains with one ssl certificate, the hostname of the public
     *                                 and the request name do not match. in this case it is necessary to disable the hostname check.
     * @param customer                 A instance of {@link Customer} which provides the truststore to use for this connection.
     * @return a nearly configured http connection to the specified url
     * @throws HttpConnectionException
     */
    public HttpURLConnection openHttpConnectionWithCustomerTruststore(
            String url, boolean skipHostnameVerification, Customer customer)
            throws HttpConnectionException {
        return openHttpConnectionWithCustomerTruststore(url, skipHostnameVerification, customer, false);
    }


    /**
     * Utility method to implement creation of a http connection using the
     * specified configuration used in all other methods
     *
     * @param url                      webservice url, must start with
     *                                 http or https
     * @param skipHostnameVerification if a webserver is shared between different domains with one ssl certificate, the hostname of the public
     *                                 and the request name do not match. in this case it is necessary to disable the hostname check.
     * @param truststore               The Truststore to use for the HttpsConnection
     * @param httpProxy                The Proxy to use for the Connection
     * @param alias                    the alias of the specific ssl certificate
     * @param cn                       the common name of the ssl certificate
     * @return a nearly configured http connection to the specified url
     * @throws HttpConnectionException
     */
    private HttpURLConnection createHttpConnection(String url, boolean skipHostnameVerification, KeyStore truststore, Proxy httpProxy, String alias, String cn) throws HttpConnectionException {
        HttpURLConnection conn = null;

        try {
            if (url.toLowerCase().startsWith("https://")) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

                KeyStore keyStore = this.configuration.getCoreSSLKeyStoreKeyStore();
                keyManagerFactory.init(keyStore, this.configuration.getCoreSSLKeyStorePassword().toCharArray());

                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
                if (StringUtils.isNotEmpty(alias) && StringUtils.isNotEmpty(cn)) {
                    try {
                        X509Certificate certificatetoUse = null;
                        Certificate[] certs = keyStore.getCertificateChain(alias);
                        // loop all certificates under the given alias and check if the common name match
                        for (Certificate certificate : certs) {
                            String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName();
                            if (StringUtils.containsIgnoreCase(subject, cn)) {
                                // if cn found, used this certificate
                                certificatetoUse = (X509Certificate) certificate;
                                break;
                            }
                        }
                        String certificateKeyStoreAlias = keyStore.getCertificateAlias(certificatetoUse);
                        if (certificatetoUse != null) {
                            keyManagers = new KeyManager[]{new FilteredKeyManager((X509KeyManager) keyManagerFactory.getKeyManagers()[0], certificatetoUse, certificateKeyStoreAlias)};
                        }
                    } catch (Exception e) {
                        LOGGER.warn("could not build key manager for alias " + alias + " and " + cn, e);
                    }
                }

                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance("SunX509");

                trustManagerFactory.init(truststore);

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, trustManagerFactory.getTrustManagers(), new SecureRandom());

                URL secureUrl = new URL(url);

                conn = (HttpsURLConnection) secureUrl.openConnection(httpProxy);

                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());

                if (skipHostnameVerification) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
                }
            } else {
                conn = (HttpURLConnection) new URL(url).openConnection(this.configuration.getCoreHttpProxy());
            }
            return conn;
        } catch (Exception e) {
            throw new HttpConnectionException(
                    "could not open http connection to \"" + url + "\"", e);
        }
    }

    /**
     * creates a simple http connection ignoring ssl certificate settings and so on
     *
     * @param url source url
     * @return the http connection bound to the url
     * @throws HttpConnectionException
     */
    public HttpURLConnection openSimpleHttpConnection(String url) throws HttpConnectionException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection(this.configuration.getCoreHttpProxy());
            return conn;
        } catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
        }
    }

    private static class FilteredKeyManager implements X509KeyManager {
        private final X509KeyManager originatingKeyManager;
        private final X509Certificate sslCertificate;
        private final String certificateKeyStoreAlias;

        public FilteredKeyManager(X509KeyManager originatingKeyManager, X509Certificate sslCertificate, String certificateKeyStoreAlias) {
            this.originatingKeyManager = originatingKeyManager;
            this.sslCertificate = sslCertificate;
            this.certificateKeyStoreAlias = certificateKeyStoreAlias;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return certificateKeyStoreAlias;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return originatingKeyManager.chooseServerAlias(keyType, issuers, socket);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{sslCertificate};
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return originatingKeyManager.getClientAliases(keyType, issuers);
        }


        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return originatingKeyManager.getServerAliases(keyType, issuers);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return originatingKeyManager.getPrivateKey(alias);
        }
    }
}
