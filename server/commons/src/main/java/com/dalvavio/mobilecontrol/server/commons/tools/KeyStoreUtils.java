/*
 * Loads, creates, copies and serializes Java KeyStore objects, moving them between in-memory
 * instances and Base64 strings of their stored bytes. openKeystoreB64 and createNewKeystore
 * produce PKCS12 stores, keystoreToB64 and changeKeystoreAndSingleEntryPassword turn stores back
 * into Base64, and getJRECaCertsKeystore converts the JRE's JKS cacerts file into a PKCS12 store
 * of certificate entries. copyKeyStore makes an independent instance by storing to bytes and
 * loading them back. createNewKeystore and keystoreToB64 wrap checked keystore failures in
 * KeyPrerequisiteMissingException, while the open, import and password-change methods let them
 * propagate.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.exception.KeyPrerequisiteMissingException;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class KeyStoreUtils {

    private static final String JKS = "jks";
    private static final String PKCS12 = "PKCS12";
    private KeyStoreUtils() {

    }

    /**
     * Password for reading the JRE cacerts file and for the PKCS12 store built from it;
     * copyTrustStore also substitutes it when no password is given.
     */
    final static char[] DEFAULT_PW = "changeit".toCharArray();

    private static final Logger LOGGER = Logger.getLogger(KeyStoreUtils.class);

    /**
     * Works on the first alias that aliases() returns: if that alias is a key entry, it is
     * re-protected with newPassword and keeps its certificate chain. The whole store is then
     * written with newPassword and returned as Base64. The passed keystore is changed in place,
     * and an empty keystore makes nextElement throw NoSuchElementException.
     */
    public static String changeKeystoreAndSingleEntryPassword(KeyStore keystore, char[] oldPassword, char[] newPassword)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        String keystoreB64;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final String entryAlias = keystore.aliases().nextElement();
            if (keystore.isKeyEntry(entryAlias)) {
                final Key keyEntry = keystore.getKey(entryAlias, oldPassword);
                keystore.setKeyEntry(entryAlias, keyEntry, newPassword, keystore.getCertificateChain(entryAlias));
            }
            // The store password changes to newPassword even when the first entry is a certificate
            // entry and was not re-keyed.
            keystore.store(out, newPassword);
            keystoreB64 = Base64.encodeBase64String(out.toByteArray());
        }
        return keystoreB64;
    }

    public static KeyStore openKeystoreB64(String keystoreB64, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The decoded bytes are always read as PKCS12; a wrong password or bytes in another format
        // surface as an IOException from load.
        try (InputStream in = new ByteArrayInputStream(Base64.decodeBase64(keystoreB64))) {
            KeyStore keystore = KeyStore.getInstance(PKCS12);
            keystore.load(in, password);
            return keystore;
        }
    }

    /**
     * Takes the key and chain under the first alias of fromThis, which oldPassword must unlock,
     * and adds them to intoThis under newAlias, protected by newPassword.
     */
    public static void importIntoKeystore(KeyStore intoThis, KeyStore fromThis, final char[] oldPassword,
            final char[] newPassword, final String newAlias)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        String givenAlias = fromThis.aliases().nextElement();
        Key keyToImport = fromThis.getKey(givenAlias, oldPassword);
        Certificate[] certChain = fromThis.getCertificateChain(givenAlias);

        LOGGER.debug("Importing chain");
        // The debug loop casts every chain element to X509Certificate to print its subject.
        for (Certificate cert : certChain) {
            LOGGER.debug("importing: " + ((X509Certificate) cert).getSubjectX500Principal().toString());
        }

        // If newAlias already exists in intoThis, setKeyEntry replaces that entry.
        intoThis.setKeyEntry(newAlias, keyToImport, newPassword, certChain);
    }

    /**
     * Removes every entry whose certificate fails checkValidity at the current time, including
     * certificates that are not valid yet. A null store is a no-op.
     */
    public static void removeExpiredCertificates(KeyStore ks) throws KeyStoreException {
        if (ks == null) {
            return;
        }
        Enumeration<String> aliases = ks.aliases();
        // Deletion waits until the alias enumeration is finished, so entries are not removed while
        // it is being read.
        Set<String> aliasesToRemove = new HashSet<>();
        while (aliases.hasMoreElements()) {
            final String nextElement = aliases.nextElement();
            try {
                ((X509Certificate) ks.getCertificate(nextElement)).checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {

                LOGGER.debug(String.format("%s: %s",
                        "Certificate expired in customer's truststore: "
                                + ((X509Certificate) ks.getCertificate(nextElement)).getSubjectX500Principal(),
                        e.getMessage()));
                aliasesToRemove.add(nextElement);

            }
        }
        for (String a : aliasesToRemove) {
            ks.deleteEntry(a);
        }
    }

    public static KeyStore createNewKeystore(char[] keystorePw) {
        KeyStore keystore;
        try {
            keystore = KeyStore.getInstance(PKCS12);
            // Loading from a null stream initializes an empty store; without this, adding entries
            // would throw KeyStoreException.
            keystore.load(null, keystorePw);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new KeyPrerequisiteMissingException(e);
        }
        return keystore;
    }

    /**
     * Stores the keystore under keystorePw and returns the bytes as Base64, the same form
     * openKeystoreB64 reads back.
     */
    public static String keystoreToB64(KeyStore keystore, char[] keystorePw) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            keystore.store(out, keystorePw);
            return Base64.encodeBase64String(out.toByteArray());
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new KeyPrerequisiteMissingException(e);
        }
    }

    /**
     * Each call reads JAVA_HOME/lib/security/cacerts as JKS and copies each certificate entry,
     * under the same alias, into a new PKCS12 store. Any failure is logged and rethrown as
     * IllegalStateException.
     */
    public static KeyStore getJRECaCertsKeystore() {
        try (InputStream in = new FileInputStream(
                new File(new File(SystemProperties.JAVA_HOME), "/lib/security/cacerts"))) {
            KeyStore sslTrustStore = KeyStore.getInstance(JKS);
            sslTrustStore.load(in, DEFAULT_PW);

            KeyStore sslTrustStorePKCS12 = KeyStore.getInstance(PKCS12);

            // The PKCS12 target must be initialized empty before setCertificateEntry can be
            // called.
            sslTrustStorePKCS12.load(null, DEFAULT_PW);
            Enumeration<String> aliases = sslTrustStore.aliases();
            while (aliases.hasMoreElements()) {
                String nextElement = aliases.nextElement();
                sslTrustStorePKCS12.setCertificateEntry(nextElement, sslTrustStore.getCertificate(nextElement));
            }

            return sslTrustStorePKCS12;
        } catch (Exception e) {
            LOGGER.error("Failed to initialize CACERTS truststore", e);
            throw new IllegalStateException("CACERTS not available");
        }
    }

    /**
     * Performs a copy of this {@link KeyStore} to ensure that future changes made to the result set are not affecting the original.
     */
    public static KeyStore copyKeyStore(KeyStore toBeCopied, char[] keyStorePassword) throws IOException {
        // The copy is a serialize-and-reload round trip, so the result shares no entries with the
        // source. The same password is used to write and to read the bytes.
        if (toBeCopied == null) {
            throw new IllegalArgumentException("KeyStore must not be null");
        }
        if (keyStorePassword == null) {
            throw new IllegalArgumentException("KeyStorePassword must not be null");
        }
        byte[] byteArray;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            toBeCopied.store(os, keyStorePassword);
            byteArray = os.toByteArray();
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new KeyPrerequisiteMissingException(e);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Certificates could not be stored to stream", e);
        }

        if (byteArray == null) {
            throw new IllegalArgumentException("Could not retrieve KeyStore bytes");
        }

        try (InputStream in = new java.io.ByteArrayInputStream(byteArray)) {
            // Reusing the source's type and provider lets the bytes be read by the same format
            // that wrote them.
            KeyStore copied = KeyStore.getInstance(toBeCopied.getType(), toBeCopied.getProvider());
            copied.load(in, keyStorePassword);
            return copied;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new KeyPrerequisiteMissingException(e);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Certificates could not be read from stream", e);
        }
    }

    /**
     * Performs a copy of this {@link KeyStore}, which is expected to be a TrustStore to ensure that future changes made to the result set are not affecting the original.
     * If the TrustStore has no {@code trustStorePassword} then {@link KeyStoreUtils#DEFAULT_PW} will be used.
     */
    public static KeyStore copyTrustStore(KeyStore trustStoreToBeCopied, char[] trustStorePassword)
            throws IOException {
        // A null password becomes DEFAULT_PW, so a truststore with no password is stored and
        // reloaded under DEFAULT_PW.
        if (trustStorePassword == null) {
            return copyKeyStore(trustStoreToBeCopied, DEFAULT_PW);
        }
        return copyKeyStore(trustStoreToBeCopied, trustStorePassword);
    }
}
