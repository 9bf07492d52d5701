/*
 * Builds the SSLContexts an instance's channels use. createServerContext loads the key store named
 * in the service configuration and, when a trust store path is set, a trust store with the same
 * password, then combines both into a TLS context; createClientContext hands back the JVM's
 * default context. Both store files are read again on each call through loadKeyStore.
 */
package com.dalvavio.mobilecontrol.easproxy.server;

import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS contexts of an instance: the server side (devices connecting) from the service's keystore and inbound trust
 * store, the client side (connections to the ActiveSync server) from the JVM defaults.
 */
public class SSLContextFactory {

    private final ServiceConfiguration serviceConfiguration;

    public SSLContextFactory(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    public SSLContext createServerContext() throws GeneralSecurityException, IOException {
        // A null password is passed on as null to both the key store load and the key manager
        // init.
        char[] password = serviceConfiguration.getSslKeyStorePassword() == null ? null
                : serviceConfiguration.getSslKeyStorePassword().toCharArray();

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(loadKeyStore(serviceConfiguration.getSslKeyStorePath(), password), password);

        TrustManagerFactory trustManagerFactory = null;
        // A blank or null path leaves the trust managers null, which makes SSLContext.init fall
        // back to the default trust managers of the installed providers.
        if (StringUtils.isNotBlank(serviceConfiguration.getSslInboundTrustStorePath())) {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust store is opened with the key store's password; there is no separate trust
            // store password.
            trustManagerFactory.init(loadKeyStore(serviceConfiguration.getSslInboundTrustStorePath(), password));
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // The null third argument lets the context use the default SecureRandom.
        context.init(keyManagerFactory.getKeyManagers(),
                trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
        return context;
    }

    public SSLContext createClientContext() throws GeneralSecurityException {
        return SSLContext.getDefault();
    }

    private static KeyStore loadKeyStore(String path, char[] password) throws GeneralSecurityException, IOException {
        // PKCS12 and JKS files are both read by the "pkcs12" type since Java 9
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        // A missing file throws FileNotFoundException here, which reaches the caller as
        // IOException.
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
