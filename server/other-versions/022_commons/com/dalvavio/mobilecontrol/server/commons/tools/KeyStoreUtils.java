package com.dalvavio.mobilecontrol.server.commons.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * helper methods to work with key and truststores.
 *
 */
public class KeyStoreUtils {

    /**
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(KeyStoreUtils.class);

    /**
     * hidden constructor.
     */
    private KeyStoreUtils() {
    }

    /**
     * change password of keystore and of its first key entry.
     *
     * @param keystore    keystore to change password of
     * @param oldPassword old password
     * @param newPassword new password
     * @return keystore stored with the new password as base64 string
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static String changeKeystoreAndSingleEntryPassword(KeyStore keystore, char[] oldPassword,
                                                              char[] newPassword) throws KeyStoreException,
            UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {

        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final String entryAlias = keystore.aliases().nextElement();
            if (keystore.isKeyEntry(entryAlias)) {
                Key keyEntry = keystore.getKey(entryAlias, oldPassword);
                keystore.setKeyEntry(entryAlias, keyEntry, newPassword, keystore.getCertificateChain(entryAlias));
            }
            keystore.store(out, newPassword);
            return Base64.encodeBase64String(out.toByteArray());
        }
    }

    /**
     * opens and decrypts the given keystore, which has to be of type pkcs12.
     *
     * @param keystoreB64 keystore content as base64 string
     * @param password    password of the keystore
     * @return decrypted, plain keystore
     * @throws KeyStoreException        if any error occurs
     * @throws NoSuchAlgorithmException thrown from keystore
     * @throws CertificateException     thrown from keystore
     * @throws IOException              thrown from keystore
     */
    public static KeyStore openKeystoreB64(String keystoreB64, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        try (final InputStream in = new ByteArrayInputStream(Base64.decodeBase64(keystoreB64))) {
            final KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, password);
            return keystore;
        }
    }

    /**
     * method to import an encrypted keystore into another encrypted keystore.
     *
     * @param intoThis    into this keystore importing
     * @param fromThis    from this keystore exporting
     * @param oldPassword password for fromThis keystore
     * @param newPassword password for intoThis keystore
     * @param newAlias    alias of the imported entry in intoThis keystore
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    public static void importIntoKeystore(KeyStore intoThis, KeyStore fromThis, char[] oldPassword, char[] newPassword,
                                          String newAlias)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

        final String givenAlias = fromThis.aliases().nextElement();
        final Key keyToImport = fromThis.getKey(givenAlias, oldPassword);
        final Certificate[] certChain = fromThis.getCertificateChain(givenAlias);

        LOGGER.debug("Importing chain");
        for (final Certificate cert : certChain) {
            LOGGER.debug("importing: " + ((X509Certificate) cert).getSubjectX500Principal().toString());
        }

        intoThis.setKeyEntry(newAlias, keyToImport, newPassword, certChain);
    }

    /**
     * removes expired certificates from the given keystore.
     *
     * @param ks keystore to remove expired certificates from.
     * @throws KeyStoreException
     */
    public static void removeExpiredCertificates(KeyStore ks) throws KeyStoreException {

        if (ks == null) {
            return;
        }

        final Enumeration<String> aliases = ks.aliases();
        final Set<String> aliasesToRemove = new HashSet<>();

        while (aliases.hasMoreElements()) {
            String nextElement = aliases.nextElement();

            try {
                // check if certificate is expired and if so, remove it, otherwise ignore it
                ((X509Certificate) ks.getCertificate(nextElement)).checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                LOGGER.debug(String.format("", "Certificate expired in customer's truststore: " +
                        ((X509Certificate) ks.getCertificate(nextElement)).getSubjectX500Principal(), e.getMessage()));
                aliasesToRemove.add(nextElement);
            }
        }

        for (String alias : aliasesToRemove) {
            ks.deleteEntry(alias);
        }
    }
}
