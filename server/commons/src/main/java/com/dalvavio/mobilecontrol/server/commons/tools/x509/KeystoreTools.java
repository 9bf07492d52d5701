/*
 * Opens a PKCS12 keystore that must hold exactly one entry and extracts metadata from its
 * certificate: the validity dates, the CN subject, an uppercase SHA-256 fingerprint and two
 * key-usage flags. One constructor takes raw bytes and a password. The other reads a base64
 * keystore and an AES-encrypted password from customer properties and decrypts the password with
 * the customer key. Both call loadKeystore from inside the constructor, so a subclass such as
 * APNSKeystoreTools can extend it. The static isCertExpired works only from a stored expiry
 * timestamp.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.x509;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class KeystoreTools {

    private static final Logger LOGGER = Logger.getLogger(KeystoreTools.class);
    private static final String SUBJECT = "CN=";

    /**
     * Assigned only after every extraction step succeeds, so a subclass that overrides
     * loadKeystore can read it right after calling super.
     */
    protected KeyStore keystore;
    private Date validFrom;
    private Date validTo;
    private String subject;
    private String sha256Fingerprint;
    private boolean digitalSignatureCapable;
    private boolean dataEnciphermentCapable;

    /**
     * Any failure, including a KeyStoreException already thrown by loadKeystore, is wrapped once
     * more.
     */
    public KeystoreTools(byte[] keystore, char[] password) throws KeyStoreException {
        LOGGER.debug("analyzing APNS keystore");
        try {
            InputStream keystoreIn = new ByteArrayInputStream(keystore);
            loadKeystore(keystoreIn, password);
        } catch (Exception e) {
            throw new KeyStoreException("could not load keystore", e);
        }
    }

    /**
     * The property names come from the subclass. An empty keystore or password throws
     * IllegalArgumentException outside the try block, so that case is not wrapped in
     * KeyStoreException.
     */
    public KeystoreTools(Customer customer, byte[] customerKey, String keyStoreKey, String passwordKey) throws KeyStoreException {
        LOGGER.debug("analyzing APNS keystore for customer id " + customer.getCustomerId());
        String tmpKeystore = customer.getPropertyValue(keyStoreKey);
        String tmpKeystorePwd = customer.getPropertyValue(passwordKey);

        if (StringUtils.isEmpty(tmpKeystorePwd) || StringUtils.isEmpty(tmpKeystore)){
            throw new IllegalArgumentException("keystore or password are empty");
        }

        // Starts as an empty array so the finally block has something to wipe even when decryption
        // fails before the assignment.
        char[] keystorePwd = new char[0];
        try {
            byte[] keystoreBytes = Base64.decodeBase64(tmpKeystore);

            // The decrypted password bytes are read as UTF-8.
            keystorePwd = new String(AES.decodeAndDecrypt(tmpKeystorePwd, customerKey), StandardCharsets.UTF_8).toCharArray();
            loadKeystore(new ByteArrayInputStream(keystoreBytes), keystorePwd);
        } catch (Exception e) {
            throw new KeyStoreException("could not load keystore for customer=\"" + customer + "\"", e);
        } finally {
            // wipe the decrypted password from memory
            Arrays.fill(keystorePwd, '\0');
        }
    }

    /**
     * Package-private and called from both constructors, so an override runs before the subclass's
     * own constructor body.
     */
    void loadKeystore(InputStream keystoreIn, char[] password) throws KeyStoreException {
        try {
            KeyStore tmp = KeyStore.getInstance("PKCS12");
            tmp.load(keystoreIn, password);
            // A key and its certificate chain stored under one alias count as a single entry.
            if (tmp.size() != 1) {
                throw new IllegalArgumentException("keystore has " + tmp.size() + " entries, but should have only one");
            }

            Enumeration<String> aliases = tmp.aliases();
            Certificate cert = tmp.getCertificate(aliases.nextElement());
            X509Certificate x509cert = (X509Certificate) cert;
            validFrom = x509cert.getNotBefore();
            validTo = x509cert.getNotAfter();
            // getKeyUsage returns null when the extension is absent, which leaves both flags
            // false. Index 0 is digitalSignature and index 3 is dataEncipherment in the X.509
            // KeyUsage bit order.
            if(x509cert.getKeyUsage()!=null){
                digitalSignatureCapable = x509cert.getKeyUsage()[0];
                dataEnciphermentCapable = x509cert.getKeyUsage()[3];
            }

            String x509subject = x509cert.getSubjectDN().toString();
            String fields[] = x509subject.split(",");
            for (String field : fields) {
                // The last field starting with "CN=" wins; for example "CN=Push Cert, O=Org" gives
                // "Push Cert".
                if (field.trim().startsWith(SUBJECT)){
                    subject = field.replace(SUBJECT, "").trim();
                }
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(x509cert.getEncoded());
            byte[] fp = md.digest();
            // The fingerprint is uppercased so it always reads as 64 uppercase hex characters.
            sha256Fingerprint = StringUtils.byteToHexStr(fp).toUpperCase();
            keystore = tmp;
        } catch (Exception e) {
            throw new KeyStoreException("could not load keystore", e);
        }
    }

    /**
     * The property holds epoch milliseconds. The certificate counts as expired once now is at or
     * past that value; for example a stored 1000 with now at 2000 gives true. A missing property
     * gives false, and a non-numeric value throws NumberFormatException.
     */
    public static boolean isCertExpired(Customer customer, String expiryDatePropertyKey) {
        if(customer.getPropertyValue(expiryDatePropertyKey)!=null){
            Long expiryDate = Long.valueOf(customer.getPropertyValue(expiryDatePropertyKey));
            if (System.currentTimeMillis() < expiryDate) {
                return false;
            }
            return true;
        }
        return false;
    
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public boolean isDigitalSignatureCapable() {
        return digitalSignatureCapable;
    }

    public boolean isDataEnciphermentCapable() {
        return dataEnciphermentCapable;
    }

    public String getSubject() {
        return subject;
    }

    public String getSha256Fingerprint() {
        return sha256Fingerprint;
    }
}
