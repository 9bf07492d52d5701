package com.dalvavio.mobilecontrol.server.http;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.logging.Logger;

/**
 * <p>This class creates java HttpURLConnections.</p>
 * <p>It will set up an SSL-Context when the URL is using the https protocol. Server certificates are checked
 * against the configured truststore. It is configured to offer the client certificate stored in the configured
 * keystore.</p>
 */
@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class HttpConnectionFactory implements Serializable {

    private static final long serialVersionUID = -8991599825681413451L;

    @Inject
    Logger logger;

    @Inject
    private MdmSystemConfiguration configuration;

    /**
     * Opens an HttpURLConnection for the given URL like openHttpConnection(String, boolean), with hostname
     * verification.
     */
    public HttpURLConnection openHttpConnection(String url) throws HttpConnectionException {
        return openHttpConnection(url, false);
    }

    /**
     * <p>Opens an HttpURLConnection for the given URL. The URL is checked for the https prefix and if the
     * protocol seems to be https an SSL-Context is initialized with the configured keystore and the configured
     * truststore. The configured http proxy is used.</p>
     * @param url the url to open the connection. use "http://" or "https://" as protocol
     * @param skipHostnameVerification if hostname verification (= hostname of the url is the same as in the
     *                                 server certificate) should be skipped or not
     * @return the opened connection
     * @throws HttpConnectionException if the connection could not be opened
     */
    public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification)
            throws HttpConnectionException {
        Proxy httpProxy = configuration.getCoreHttpProxy();
        return openHttpConnection(url, skipHostnameVerification, httpProxy);
    }

    /**
     * <p>This method works like openHttpConnection(String, boolean) but has an third parameter to decide if the
     * globally defined (MdmSystemConfiguration) http-proxy should be ignored.</p>
     * @param url the url to open the connection. use "http://" or "https://" as protocol
     * @param skipHostnameVerification if hostname verification (= hostname of the url is the same as in the
     *                                 server certificate) should be skipped or not
     * @param ignoreProxy if the default proxy (if set) should be ignored or not
     * @return the opened connection
     * @throws HttpConnectionException if the connection could not be opened
     */
    public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification,
                                                boolean ignoreProxy)
            throws HttpConnectionException {
        if (ignoreProxy) {
            return openHttpConnection(url, skipHostnameVerification, Proxy.NO_PROXY);
        }
        else {
            return openHttpConnection(url, skipHostnameVerification);
        }
    }

    private HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification, Proxy httpProxy)
            throws HttpConnectionException {
        HttpURLConnection connection = null;
        try {
            if (url.toLowerCase().startsWith("https://")) {

                KeyManager[] keyManagers = null;
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

                KeyStore keyStore = configuration.getCoreSSLKeyStoreKeyStore();
                keyManagerFactory.init(keyStore, configuration.getCoreSSLKeyStorePassword().toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();

                TrustManagerFactory trustmanagerFactory = TrustManagerFactory.getInstance("SunX509");
                trustmanagerFactory.init(configuration.getCoreSSLTrustStoreKeyStore());
                TrustManager[] trustmanagers = trustmanagerFactory.getTrustManagers();

                SSLContext sslContext = null;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, trustmanagers, new SecureRandom());

                connection = (HttpsURLConnection) new URL(url).openConnection(httpProxy);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());

                if (skipHostnameVerification) {
                    // accept any hostname
                    ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String host, SSLSession sslSession) {
                            return true;
                        }
                    });
                }
            }
            else {
                connection = (HttpURLConnection) new URL(url).openConnection(httpProxy);
            }
            return connection;
        }
        catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" +
                    url + "\"", e);
        }
    }

    /**
     * <p>This method will open a simple HttpUrlConnection using the configured http proxy. It doesn't handle SSL
     * at all.</p>
     * @param url the url to open the connection
     * @return the opened connection
     * @throws HttpConnectionException if the connection could not be opened
     */
    public HttpURLConnection openSimpleHttpConnection(String url) throws HttpConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection(configuration.getCoreHttpProxy());
            return connection;
        }
        catch (Exception e) {
            throw new HttpConnectionException("could not open http connection to \"" +
                    url + "\"", e);
        }
    }
}
