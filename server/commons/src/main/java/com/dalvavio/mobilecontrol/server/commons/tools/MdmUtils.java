package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public class MdmUtils {

    private static final Logger LOGGER = Logger.getLogger(MdmUtils.class);

    /**
     * String for placeholder FQDN.
     */
    private static final String PLACEHOLDER_FQDN = "";

    private MdmUtils() {
        // private constructor to hide implicit one.
    }

    /**
     * set customized url for customer.
     * replaces the fqdn placeholder in the url by the customer's fqdn.
     * If no customer fqdn is available, the core server's fqdn is used.
     *
     * @param url             url to prepare and return
     * @param customerFqdn    customer's fqdn
     * @param coreServerFqdn  fqdn of core server to overwrite placeholder
     * @return customized url
     */
    public static String getCustomerizedUrl(String url, String customerFqdn, String coreServerFqdn) {

        if (url == null) {
            return null;
        }

        if (!url.contains(PLACEHOLDER_FQDN)) {
            return url;
        }

        if (StringUtils.isNotBlank(customerFqdn)) {
            return url.replace(PLACEHOLDER_FQDN, customerFqdn);
        }

        return url.replace(PLACEHOLDER_FQDN, coreServerFqdn);
    }

    /**
     * returns the trust ssl trust store which can be used to perform SSL requests. If the key store information are not
     * configured, the systems default truststore will be used as fallback.
     *
     * @return the ssl trust store, null if the system truststore is not available.
     * @throws KeyStoreException
     */
    public static KeyStore getCoreSSLTrustStore(String coreSslTrustStore, String coreSslTrustStorePassword)
            throws KeyStoreException {
        KeyStore sslTrustStore = null;

        try {
            if (StringUtils.isNotBlank(coreSslTrustStore)) {
                try (InputStream trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore))) {

                    // try to read truststore as pkcs12
                    sslTrustStore = KeyStore.getInstance("pkcs12");
                    if ((coreSslTrustStorePassword != null) && (coreSslTrustStorePassword.length() > 0)) {
                        // password defined
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        // no password
                        sslTrustStore.load(trustStoreIn, null);
                    }

                    trustStoreIn.close();

                } catch (IOException e) {
                    try (InputStream trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore))) {
                        sslTrustStore = KeyStore.getInstance("");
                        if ((coreSslTrustStorePassword != null) && (coreSslTrustStorePassword.length() > 0)) {
                            // password defined
                            sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                        } else { // no password
                            sslTrustStore.load(trustStoreIn, null);
                        }
                    }
                }
            } else { // use standard truststore
                sslTrustStore = KeyStore.getInstance("");
                final File jreDir = new File(SystemProperties.JAVA_HOME);
                final File systemTrustStore = new File(jreDir, "/lib/security/cacerts");
                try (InputStream in = new FileInputStream(systemTrustStore)) {
                    sslTrustStore.load(in, null);
                } catch (Exception e) {
                    LOGGER.error("could not load system SSL trust store from \"" + systemTrustStore + "\"", e);
                    sslTrustStore = null;
                }
            }
        } catch (Exception e) {
            throw new KeyStoreException("could not load ssl truststore", e);
        }
        return sslTrustStore;

    }

    /**
     * returns the core services ssl key store, or <code>null</code> if the key store is not configured and not available.
     *
     * @return the core services ssl key store, or <code>null</code> if the key store is not configured and not available.
     * @throws KeyStoreException
     */
    public static KeyStore getCoreSSLKeyStore(String coreSslKeystore, String coreSslKeyStorePassword)
            throws KeyStoreException {

        InputStream trustStoreIn = null;

        try {
            KeyStore sslTrustStore = null;

            if ((coreSslKeystore != null) && (coreSslKeystore.length() > 0)) {
                try {
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslKeystore));

                    sslTrustStore = KeyStore.getInstance("pkcs12");

                    if ((coreSslKeyStorePassword != null) && (coreSslKeyStorePassword.length() > 0)) {
                        sslTrustStore.load(trustStoreIn, coreSslKeyStorePassword.toCharArray());
                    } else {
                        sslTrustStore.load(trustStoreIn, null);
                    }

                    trustStoreIn.close();

                } catch (IOException e) {
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslKeystore));

                    sslTrustStore = KeyStore.getInstance("");
                    if ((coreSslKeyStorePassword != null) && (coreSslKeyStorePassword.length() > 0)) {
                        sslTrustStore.load(trustStoreIn, coreSslKeyStorePassword.toCharArray());
                    } else {
                        sslTrustStore.load(trustStoreIn, null);
                    }

                    trustStoreIn.close();
                }
            }
            return sslTrustStore;
        } catch (Exception e) {
            throw new KeyStoreException("could not load ssl keystore", e);
        } finally {
            if (trustStoreIn != null) {
                try {
                    trustStoreIn.close();
                } catch (Exception e) {
                    LOGGER.warn("could not close ssl trust store input stream", e);
                }
            }
        }
    }

    /**
     * returns the mac address of this server.
     *
     * @return mac address of this server.
     */
    public static String getMacAddress() {
        LOGGER.debug("getMacAddress()");
        StringBuilder result = new StringBuilder(12); // 6 bytes as 12 hex characters
        try {
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] hardwareAddress = ni.getHardwareAddress();
                if (hardwareAddress != null) {
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        result.append(String.format("", hardwareAddress[i]));
                    }
                    if ((result.length() > 0) && !ni.isLoopback()) {
                        LOGGER.debug("retrieved mac address: \"" + result.toString() + "\"");
                        return result.toString();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("could not retrieve mac address", e);
        }
        return result.toString();
    }

    /**
     * returns the valid date for the about header page.
     *
     * @param encryptedData base64 encoded encrypted data
     * @param publicKeyData base64 encoded public key data
     * @return valid Date from encrypted data
     */
    public static Date getAboutValidDate(String encryptedData, String publicKeyData) {

        Date validDate = null;

        try {

            // public key
            final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(publicKeyData)));
            final PublicKey publicKey = (PublicKey) ois.readObject();
            final byte[] encryptedBytes = Base64.decodeBase64(encryptedData);

            // decrypted data
            final Cipher cipher = Cipher.getInstance(new String(
                    new byte[]{}, StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            final byte[] decrypted = cipher.doFinal(encryptedBytes);

            final Properties props = new Properties();
            props.load(new ByteArrayInputStream(decrypted));

            final String scheduled = (String) props.get(new String(
                    new byte[]{}, StandardCharsets.UTF_8));

            // valid date
            validDate = new SimpleDateFormat("yyyy-MM-dd").parse(scheduled);

            // valid until the end of that day
            final Calendar cal = Calendar.getInstance();
            cal.setTime(validDate);

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            validDate = cal.getTime();

        } catch (final Exception e) {
            LOGGER.error("could not get valid date for about page", e);
        }

        return validDate;
    }

    /**
     * returns the number for the about header page.
     *
     * @param encryptedData base64 encoded encrypted data
     * @param publicKeyData base64 encoded public key data
     * @return number from encrypted data
     */
    public static String getAboutNumber(String encryptedData, String publicKeyData) {

        String about = null;

        try {

            // public key
            final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(publicKeyData)));
            final PublicKey publicKey = (PublicKey) ois.readObject();
            final byte[] encryptedBytes = Base64.decodeBase64(encryptedData);

            // decrypted data
            final Cipher cipher = Cipher.getInstance(new String(
                    new byte[]{}, StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            final byte[] decrypted = cipher.doFinal(encryptedBytes);

            final Properties props = new Properties();
            props.load(new ByteArrayInputStream(decrypted));

            about = (String) props.get(new String(
                    new byte[]{}, StandardCharsets.UTF_8));

        } catch (final Exception e) {
            LOGGER.error("could not get valid date for about page", e);
        }

        return about;
    }
}
