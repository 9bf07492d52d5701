/*
 * Each call to createHttpClient builds a new Apache HTTP client, which the caller owns and must
 * close. When the injected configuration holds a trust store, withJvmTrust merges it with the
 * JVM's default trusted issuers into the client's SSL context. When asked to, the client also goes
 * through the configured proxy, with credentials if a proxy user is set.
 */
package com.dalvavio.mobilecontrol.server.commons.http;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds Apache HTTP clients that trust the system's trust store (in addition to the JVM's) and go
 * through the configured HTTP proxy.
 */
@ApplicationScoped
public class NextGenHttpConnectionFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private MdmSystemConfiguration configuration;

    /**
     * @param useProxy whether the configured proxy (when active) is used
     */
    public CloseableHttpClient createHttpClient(boolean useProxy) {
        // useSystemProperties takes the standard JVM networking properties as defaults; the SSL
        // context and proxy set below replace them.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        try {
            // With no trust store configured, the builder keeps its default SSL handling.
            KeyStore trustStore = configuration.getCoreSSLTrustStoreKeyStore();
            if (trustStore != null) {
                // The null trust strategy means only certificates in the merged store are trusted,
                // so the JVM issuers are merged in to keep public servers reachable.
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(withJvmTrust(trustStore), null).build();
                builder.setSSLContext(sslContext);
            }
        } catch (Exception e) {
            // Any failure, including a bad trust store, stops client creation instead of falling
            // back to default trust.
            throw new IllegalStateException("could not initialize the ssl context", e);
        }
        // Boolean.TRUE.equals treats an unset active flag as off.
        if (useProxy && Boolean.TRUE.equals(configuration.getCoreHttpProxyActive())
                && StringUtils.isNotEmpty(configuration.getCoreHttpProxyHost())) {
            HttpHost proxy = new HttpHost(configuration.getCoreHttpProxyHost(), configuration.getCoreHttpProxyPort());
            builder.setProxy(proxy);
            if (StringUtils.isNotEmpty(configuration.getCoreHttpProxyUser())) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // The credentials apply only to the proxy's host and port, not to the target
                // servers.
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(
                        configuration.getCoreHttpProxyUser(), configuration.getCoreHttpProxyPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }

    private static KeyStore withJvmTrust(KeyStore trustStore) throws GeneralSecurityException, IOException {
        KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store; setCertificateEntry fails on a store that was
        // never loaded.
        merged.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        int i = 0;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    // The running counter keeps aliases unique, e.g. jvm-0, jvm-1, while the
                    // "sys-" prefix below keeps system aliases from clashing with them.
                    merged.setCertificateEntry("jvm-" + i++, cert);
                }
            }
        }
        for (String alias : Collections.list(trustStore.aliases())) {
            Certificate cert = trustStore.getCertificate(alias);
            // Aliases that yield no certificate are skipped.
            if (cert != null) {
                merged.setCertificateEntry("sys-" + alias, cert);
            }
        }
        return merged;
    }
}
