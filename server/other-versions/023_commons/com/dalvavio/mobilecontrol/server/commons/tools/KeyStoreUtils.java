/*
 * Helpers for Java KeyStore objects: loading a PKCS12 store from Base64, re-saving a store under a
 * new password, and copying the key entry of one store into another under a new alias. The two
 * helpers that read entries use only the first alias returned by aliases(), and both modify the
 * KeyStore object they are given.
 */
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
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class KeyStoreUtils
{
    private static final Logger LOGGER = Logger.getLogger(KeyStoreUtils.class);

    private KeyStoreUtils() {}

    /**
     * changes the password of a java keystore and of the key within the keystore
     * NOTE: only the first entry of the keystore is changed
     *
     * @return the keystore stored with the new password, base64 encoded
     */
    public static String changeKeystoreAndSingleEntryPassword(final KeyStore keystore, final char[] oldPassword,
                                                              final char[] newPassword)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            // An empty keystore makes nextElement throw NoSuchElementException before anything is
            // written.
            final String entryAlias = keystore.aliases().nextElement();

            // change key password
            if (keystore.isKeyEntry(entryAlias)) {
                final Key keyEntry = keystore.getKey(entryAlias, oldPassword);
                // Rewrites the entry inside the given keystore itself and keeps its certificate
                // chain; a wrong old password makes getKey throw UnrecoverableKeyException first.
                keystore.setKeyEntry(entryAlias, keyEntry, newPassword, keystore.getCertificateChain(entryAlias));
            }

            // change keystore password
            keystore.store(out, newPassword);

            return Base64.encodeBase64String(out.toByteArray());
        }
    }

    /**
     * Opens a PKCS12 keystore from a base64 string.
     */
    public static KeyStore openKeystoreB64(final String keystoreB64, final char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Decodes the Base64 text and loads it as PKCS12 with the given password; the stream is
        // closed after loading.
        try (final InputStream in = new ByteArrayInputStream(Base64.decodeBase64(keystoreB64))) {
            final KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, password);
            return keystore;
        }
    }

    public static void importIntoKeystore(final KeyStore intoThis, final KeyStore fromThis, final char[] oldPassword,
                                          final char[] newPassword, final String newAlias)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // The first alias of the source store is taken as its only entry.
        final String givenAlias = fromThis.aliases().nextElement();
        final Key keyToImport = fromThis.getKey(givenAlias, oldPassword);
        final Certificate[] certChain = fromThis.getCertificateChain(givenAlias);

        LOGGER.debug("Importing chain");
        for (Certificate cert : certChain) {
            // Each certificate in the chain is cast to X509Certificate only to log its subject.
            LOGGER.debug("importing: " + ((X509Certificate) cert).getSubjectX500Principal().getName());
        }

        // setKeyEntry replaces any entry that already exists under newAlias in the target store.
        intoThis.setKeyEntry(newAlias, keyToImport, newPassword, certChain);
    }
}
