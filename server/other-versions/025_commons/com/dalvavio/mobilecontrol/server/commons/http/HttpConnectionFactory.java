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
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Bean to create http(s) connections using the configured truststore and proxy.
 */
@ApplicationScoped
@Interceptors({ DebugMethodCallInterceptor.class })
public class HttpConnectionFactory implements Serializable {

  private static final long serialVersionUID = -8991599825681413451L;

  private static final Logger LOGGER = Logger.getLogger(HttpConnectionFactory.class);
  @Inject
  private MdmSystemConfiguration configuration;

  /**
   * Creates an http connection using the configured core truststore and proxy.
   *
   * @param url
   *            The url to create the connection to
   * @param skipHostnameVerification
   *            skip the host name verification on https connections
   * @param alias
   *            Certificate alias
   * @param cn
   *            Common Name
   * @return an http connection
   * @throws HttpConnectionException
   *             if the connection could not be created
   */
  public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification, String alias, String cn) throws HttpConnectionException {
    try {
      return createHttpConnection(url, skipHostnameVerification, configuration.getCoreSSLTrustStoreKeyStore(), configuration.getCoreHttpProxy(), alias, cn);
    } catch (Exception e) {
      throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
    }
  }

  public HttpURLConnection openHttpConnection(String url, boolean skipHostnameVerification) throws HttpConnectionException {
    try {
      return createHttpConnection(url, skipHostnameVerification, configuration.getCoreSSLTrustStoreKeyStore(), configuration.getCoreHttpProxy(), null, null);
    } catch (Exception e) {
      throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
    }
  }

  /**
   * Creates an httpconnection using the truststore from the given customer and
   * the core http proxy, unless the proxy is ignored.
   *
   * @param url
   *            The url to create the connection to
   * @param skipHostnameVerification
   *            skip the host name verification on https connections
   * @param customer
   *            the customer
   * @param ignoreProxy
   *            ignore the proxy
   * @return an http connection
   * @throws HttpConnectionException
   *             if the connection could not be created
   */
  public HttpURLConnection openHttpConnectionWithCustomerTruststore(String url, boolean skipHostnameVerification,
      Customer customer, boolean ignoreProxy) throws HttpConnectionException {
    try {
      if (ignoreProxy) {
        return createHttpConnection(url, skipHostnameVerification,
            CustomerUtils.getSSLTrustStoreKeyStore(customer, configuration), Proxy.NO_PROXY, null, null);
      }
      return createHttpConnection(url, skipHostnameVerification,
          CustomerUtils.getSSLTrustStoreKeyStore(customer, configuration), configuration.getCoreHttpProxy(), null, null);
    } catch (Exception e) {
      throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
    }
  }

  /**
   * Creates an httpconnection using the truststore from the given customer and
   * the core http proxy.
   *
   * @param url
   *            The url to create the connection to
   * @param skipHostnameVerification
   *            skip the host name verification on https connections
   * @param customer
   *            the customer
   * @return an http connection
   * @throws HttpConnectionException
   *             if the connection could not be created
   */
  public HttpURLConnection openHttpConnectionWithCustomerTruststore(String url, boolean skipHostnameVerification,
      Customer customer) throws HttpConnectionException {
    return openHttpConnectionWithCustomerTruststore(url, skipHostnameVerification, customer, false);
  }

  /**
   * Creates an http connection using using the given keystore and proxy.
   *
   * @param url
   *            the url to create the connection to
   * @param skipHostnameVerification
   *            skip host name verification on https connections
   * @param truststore
   *            the truststore to use
   * @param httpProxy
   *            the http proxy to use
   * @param alias
   *            the certificate alias
   * @param cn
   *            the Common Name
   * @return the http connection
   * @throws HttpConnectionException
   *             if the connection could not be created
   */
  private HttpURLConnection createHttpConnection(String url, boolean skipHostnameVerification, KeyStore truststore,
      Proxy httpProxy,
      String alias, String cn) throws HttpConnectionException {
    HttpURLConnection connection = null;

    try {
      if (url.toLowerCase().startsWith("https://")) {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        KeyStore keyStore = configuration.getCoreSSLKeyStoreKeyStore();
        keyManagerFactory.init(keyStore, configuration.getCoreSSLKeyStorePassword().toCharArray());

        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        if (StringUtils.isNotEmpty(alias) && StringUtils.isNotEmpty(cn)) {
          try {
            X509Certificate certificatetoUse = null;

            Certificate[] certs = keyStore.getCertificateChain(alias);

            for (Certificate certificate : certs) {
              String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName();
              if (StringUtils.containsIgnoreCase(subject, cn)) {
                certificatetoUse = (X509Certificate) certificate;
                break;
              }
            }

            String certificateKeyStoreAlias = keyStore.getCertificateAlias(certificatetoUse);

            if (certificatetoUse != null) {
              keyManagers = new KeyManager[1];
              keyManagers[0] = new FilteredKeyManager((X509KeyManager) keyManagerFactory.getKeyManagers()[0], certificatetoUse,
                  certificateKeyStoreAlias);
            }
          } catch (Exception e) {
            LOGGER.warn("could not build key manager for alias " + alias + " and " + cn, e);
          }
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
            .getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagerFactory.getTrustManagers(), new SecureRandom());

        connection = (HttpsURLConnection) new URL(url).openConnection(httpProxy);

        ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());

        if (skipHostnameVerification) {
          ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
      } else {
        connection = (HttpURLConnection) new URL(url).openConnection(httpProxy);
      }

      connection.setReadTimeout(configuration.getCoreHttpReadTimeout() * 1000);
      connection.setConnectTimeout(configuration.getCoreHttpConnectTimeout() * 1000);

      return connection;
    } catch (Exception e) {
      throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
    }
  }

  /**
   * Creates an http connection without any truststore.
   *
   * @param url
   *            the url to open the connection to
   * @return the http connection
   * @throws HttpConnectionException
   *             if the connection could not be created
   */
  public HttpURLConnection openSimpleHttpConnection(String url) throws HttpConnectionException {
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(url).openConnection(configuration.getCoreHttpProxy());

      connection.setReadTimeout(configuration.getCoreHttpReadTimeout() * 1000);
      connection.setConnectTimeout(configuration.getCoreHttpConnectTimeout() * 1000);

      return connection;
    } catch (Exception e) {
      throw new HttpConnectionException("could not open http connection to \"" + url + "\"", e);
    }
  }

  private static class FilteredKeyManager implements X509KeyManager {

    private final X509KeyManager originatingKeyManager;
    private final X509Certificate sslCertificate;
    private final String certificateKeyStoreAlias;

    public FilteredKeyManager(X509KeyManager originatingKeyManager, X509Certificate certOverride,
        String certificateKeyStoreAlias) {
      this.originatingKeyManager = originatingKeyManager;
      this.sslCertificate = certOverride;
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
      return new X509Certificate[] { sslCertificate };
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
