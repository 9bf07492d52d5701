/*
 * Static helpers for the server. They swap a host-name placeholder in URLs, build key stores from
 * Base64 text or from the JRE's default trust store, and read a local hardware address. They also
 * decrypt a Base64 blob with a serialized public key to read values for an about page. The methods
 * share no state except the logger. The two key store builders follow the same step sequence, as
 * do the two about-page readers. Failures are handled differently: the key store builders mostly
 * propagate exceptions, while the address and about-page methods log errors and return what they
 * have or null.
 */
package com.dalvavio.mobilecontrol.server.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Utility class for different purposes.
 *
 */
public class MdmUtils {

    private static final String PLACEHOLDER_FQDN = "";

    private static final Logger logger = Logger.getLogger(MdmUtils.class);

    /**
     * Private constructor; only the static methods are meant to be used.
     */
    private MdmUtils() {
        //nothing to do
    }

    /**
     *
     * @param url
     * @param customerFqdn
     * @param coreServerFqdn
     * @return the customerized url with replaced fqdn
     */
    public static String getCustomerizedUrl(final String url, final String customerFqdn,
            final String coreServerFqdn) {

        if (url == null) {
            return null;
        }
        if (!url.contains(PLACEHOLDER_FQDN)) {
            return url;
        }
        // A non-empty customer host takes precedence; a null or empty one falls back to
        // coreServerFqdn, which must then be non-null because String.replace rejects a null
        // replacement.
        if ((customerFqdn != null) && (customerFqdn.length() > 0)) {
            return url.replace(PLACEHOLDER_FQDN, customerFqdn);
        } else {
            return url.replace(PLACEHOLDER_FQDN, coreServerFqdn);
        }
    }

    /**
     * Creates a KeyStore from the given String which is Base64 encoded.
     *
     * @param coreSslTrustStore
     * @param coreSslTrustStorePassword
     * @return KeyStore
     * @throws Exception
     */
    public static KeyStore getCoreSSLTrustStore(final String coreSslTrustStore,
            final String coreSslTrustStorePassword)
            throws Exception {

        // Declared outside the try so the finally block can close it whichever branch ran.
        InputStream trustStoreIn = null;

        try {

            KeyStore sslTrustStore = null;
            // Non-empty Base64 text is decoded and loaded as a key store; null or empty input
            // switches to the JRE's cacerts file instead.
            if ((coreSslTrustStore != null) && (coreSslTrustStore.length() > 0)) {

                try {
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));

                    // PKCS#12 is tried first. An IOException from a wrong format or a bad password
                    // drops into the catch below.
                    sslTrustStore = KeyStore.getInstance("pkcs12"); //$NON-NLS-1$

                    // An empty password is passed to load as null rather than as an empty char
                    // array.
                    if ((coreSslTrustStorePassword != null) && (coreSslTrustStorePassword.length() > 0)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        sslTrustStore.load(trustStoreIn, null);
                    }
                    trustStoreIn.close();
                } catch (IOException e) {

                    // Decodes the text again into a fresh stream because the first one may already
                    // be partly consumed by the failed load.
                    trustStoreIn = new ByteArrayInputStream(Base64.decodeBase64(coreSslTrustStore));

                    sslTrustStore = KeyStore.getInstance(""); //$NON-NLS-1$

                    if ((coreSslTrustStorePassword != null) && (coreSslTrustStorePassword.length() > 0)) {
                        sslTrustStore.load(trustStoreIn, coreSslTrustStorePassword.toCharArray());
                    } else {
                        sslTrustStore.load(trustStoreIn, null);
                    }
                    trustStoreIn.close();
                }

            } else {
                //try to access JSSE cacerts truststore
                sslTrustStore = KeyStore.getInstance(""); //$NON-NLS-1$
                // The file is looked up under the running JRE's java.home; if it is missing,
                // FileInputStream throws and the exception leaves the method.
                File jreDir = new File(System.getProperty("java.home")); //$NON-NLS-1$
                File systemTrustStore = new File(jreDir, "/lib/security/cacerts"); //$NON-NLS-1$
                InputStream in = new FileInputStream(systemTrustStore);
                try {
                    // Loaded without a password; any load failure is logged and the method returns
                    // null instead of throwing.
                    sslTrustStore.load(in, null);
                } catch (Exception e) {
                    logger.error(new StringBuilder().append("could not load system SSL trust store from \"")
                            .append(systemTrustStore).append("\"").toString(), e); //$NON-NLS-1$
                    sslTrustStore = null;
                } finally {
                    // Closed in its own finally because this stream is not tracked by
                    // trustStoreIn.
                    in.close();
                }
            }

            return sslTrustStore;
        } catch (Exception e) {
            // Exceptions reach the caller unchanged, and the finally below still closes
            // trustStoreIn.
            throw e;
        } finally {
            // trustStoreIn may already be closed by a branch above; closing a ByteArrayInputStream
            // again has no effect.
            if (trustStoreIn != null) {
                try {
                    trustStoreIn.close();
                } catch (Exception e) {
                    logger.warn("could not close ssl trust store input stream", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Creates a KeyStore from the given String which is Base64 encoded.
     *
     * @param coreSslKeystore
     * @param coreSslKeyStorePassword
     * @return KeyStore
     * @throws Exception
     */
    public static KeyStore getCoreSSLKeyStore(final String coreSslKeystore,
            final String coreSslKeyStorePassword)
            throws Exception {

        // Runs the same decode-and-load sequence as getCoreSSLTrustStore, including the PKCS#12
        // attempt and the retry on IOException, but null or empty input returns null with no
        // system store fallback.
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

            // Null here only when coreSslKeystore was null or empty.
            return sslTrustStore;
        } catch (Exception e) {
            throw e;
        } finally {
            if (trustStoreIn != null) {
                try {
                    trustStoreIn.close();
                } catch (Exception e) {
                    logger.warn("could not close ssl trust store input stream", e);
                }
            }
        }
    }

    /**
     * Returns the MAC address of the local machine as a String without
     * separation characters.
     *
     * @return macAddress
     */
    public static String getMacAddress() {
        logger.debug("getMacAddress()");

        // The builder is shared across loop passes and is returned as is when no interface
        // qualifies or an error occurs, so the result may be empty.
        final StringBuilder result = new StringBuilder(12);

        try {
            // Interfaces are visited in the order NetworkInterface reports them; the first that
            // leaves a non-empty result and is not loopback ends the search.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = ni.getHardwareAddress();
                // Interfaces without a hardware address return null and are skipped.
                if (hardwareAddress != null) {
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        result.append(String.format("", hardwareAddress[i])); //$NON-NLS-1$
                    }
                    if ((result.length() > 0) && (!ni.isLoopback())) {
                        logger.debug(new StringBuilder().append("retrieved mac address: \"").append(result.toString()).append("\"").toString()); //$NON-NLS-1$
                        return result.toString();
                    }
                }
            }
        } catch (Exception e) {
            // A SocketException while listing interfaces is logged, not thrown, and whatever text
            // was gathered so far is returned.
            logger.error("could not retrieve mac address", e); //$NON-NLS-1$
        }

        return result.toString();
    }

    /**
     * @param encrypted
     * @param key
     * @return the valid date as {@link Date} object
     *
     */
    public static Date getAboutValidDate(final String encrypted, final String key) {
        // Stays null when any step fails, so callers get null rather than an exception.
        Date validated = null;
        try {

            // key is Base64 of a Java-serialized PublicKey object read back with
            // ObjectInputStream; any other object type fails the cast and lands in the catch.
            ObjectInputStream ois =
                    new ObjectInputStream(
                            new ByteArrayInputStream(
                                    Base64.decodeBase64(key)
                                    ));
            PublicKey publicKey = (PublicKey) ois.readObject();

            byte[] encnob64 = Base64.decodeBase64(encrypted);

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}));
            // The Base64-decoded ciphertext is decrypted with the public key read above.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] devs = cipher.doFinal(encnob64);

            // The plaintext is parsed as Java properties text of key=value lines, and one property
            // holds the date.
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(devs));
            String scheduled = (String) props.get(new String(new byte[]{}));


            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; for example, month 13 becomes January of the following year.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            // A missing property gives null, which parse rejects, so the method then returns null.
            validated = dateFormatter.parse(scheduled);
            Calendar cal = Calendar.getInstance();
            cal.setTime(validated);
            // The time is moved to 23:59:59 in the default time zone so the date stays valid
            // through the whole named day; milliseconds are already zero from parsing.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            validated = cal.getTime();


        } catch (Exception e) {
            logger.error("could not get valid date for about page", e);
        }
        return validated;
    }


    /**
     * Runs the same key, decrypt and properties steps as getAboutValidDate but returns the raw
     * property string, or null on failure or when the property is absent.
     */
    public static String getAboutNumber(final String encrypted, final String key) {
        String number = null;
        try {

            ObjectInputStream ois =
                    new ObjectInputStream(
                            new ByteArrayInputStream(
                                    Base64.decodeBase64(key)
                                    ));
            PublicKey publicKey = (PublicKey) ois.readObject();

            byte[] encnob64 = Base64.decodeBase64(encrypted);

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] devs = cipher.doFinal(encnob64);

            Properties props = new Properties();
            props.load(new ByteArrayInputStream(devs));
            number = (String) props.get(new String(new byte[]{}));

        } catch (Exception e) {
            logger.error("could not get valid date for about page", e);
        }
        return number;
    }

}
