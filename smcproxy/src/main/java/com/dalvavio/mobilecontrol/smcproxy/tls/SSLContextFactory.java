/*
 * Builds the server-side TLS context from the keystore named in the configuration. The keystore
 * password is stored encrypted, so it is decrypted with the installation timestamp through
 * ConfigEncrypter before the store is opened. The store is read as PKCS12 first, then as JKS if
 * that fails. A missing keystore, or any failure while building the context, falls back to the JVM
 * default SSLContext instead of throwing.
 */
package com.dalvavio.mobilecontrol.smcproxy.tls;

import com.dalvavio.mobilecontrol.smcproxy.configuration.Config;
import com.dalvavio.mobilecontrol.smcproxy.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.smcproxy.util.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SSLContextFactory {

    private static final Log LOGGER = LogFactory.getLog(SSLContextFactory.class.getSimpleName());

    private SSLContextFactory() {
    }

    public static SSLContext createInboundSSLContext(final Config config) throws NoSuchAlgorithmException {
        SSLContext toBeReturned = null;
        char[] sslKeystorePassword = null;
        try {
            // A null or empty path leaves toBeReturned null, so the default context is returned
            // below.
            if (config.getKeyStore() == null || config.getKeyStore().isEmpty()) {
                LOGGER.warn("No keystore configured, using default keystore");

            } else {
                final String encryptedPwd = config.getKeyStorePassword();
                if (encryptedPwd != null && !encryptedPwd.isEmpty()) {
                    // With no stored password, null is passed on both to the keystore load and to
                    // the key manager init.
                    sslKeystorePassword = ConfigEncrypter.decryptKeystorePwd(encryptedPwd, config.getInstallationTimestamp());
                }
                final KeyStore keyStore = loadKeyStore(config.getKeyStore(), sslKeystorePassword);
                final KeyManagerFactory keyManagerFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password must unlock both the store and its private key entries.
                keyManagerFactory.init(keyStore, sslKeystorePassword);
                toBeReturned = SSLContext.getInstance("TLS");
                // Only key managers are supplied; the null trust managers and null SecureRandom
                // make JSSE use its defaults for both.
                toBeReturned.init(keyManagerFactory.getKeyManagers(), null, null);
            }

        }
        catch (Exception e) {
            // Decryption errors, unreadable files and bad passwords all land here and degrade to
            // the default context.
            LOGGER.warn("Failed to initialize the server-side SSLContext, using default: ", e);

        }finally {
            if(sslKeystorePassword != null) {
                // Overwrites the clear password on every path, whether or not the context was
                // built.
                Arrays.fill(sslKeystorePassword, 'X');
            }
        }

        if (toBeReturned == null) {
            // This is the only place the declared NoSuchAlgorithmException can escape.
            toBeReturned = SSLContext.getDefault();
        }
        return toBeReturned;

    }

    private static KeyStore loadKeyStore(final String path, final char[] password) throws
            KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        InputStream inputStream = null;
        KeyStore keyStore = null;
        try {
            inputStream = new FileInputStream(path);
            keyStore = KeyStore.getInstance("pkcs12");
            // An empty password is treated like none, so the store loads without an integrity
            // check.
            if (password != null && password.length > 0) {
                keyStore.load(inputStream, password);
            }
            else {
                keyStore.load(inputStream, null);
            }
        }
        catch (IOException ioEx) {
            LOGGER.debug(ioEx);
            // try with JKS provider
            IOUtils.closeQuietly(inputStream, LOGGER);
            inputStream = new FileInputStream(path);
            keyStore = KeyStore.getInstance("jks");
            if (password != null && password.length > 0) {
                keyStore.load(inputStream, password);
            } else {
                keyStore.load(inputStream, null);
            }
        }
        finally {
            // Closes whichever stream is current, the JKS one in the fallback case.
            IOUtils.closeQuietly(inputStream, LOGGER);
        }
        return keyStore;
    }
}
