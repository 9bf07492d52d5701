/*
 * Loads a PKCS12 keystore that must hold exactly one Apple push (APNS) certificate and reads from
 * it the push topic from the subject's UID field, whether the CN marks a development certificate,
 * and the validity dates. One constructor takes a Base64 keystore and an encrypted password from
 * customer properties; the other takes raw bytes and a password. Both pass through loadKeystore,
 * which fills every field, and any failure becomes an Exception wrapping the cause.
 */
package com.dalvavio.mobilecontrol.server.tools.x509;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class APNSKeystoreTools {

    private static final Logger logger = Logger
            .getLogger(APNSKeystoreTools.class);

    private static final String FIELD_CN = "CN";
    // field UID string
    private static final String FIELD_UID = "UID";
    // UID field written as its OID
    // 0.9.2342.19200300.100.1.1
    private static final String FIELD_UID_NEW = "0.9.2342.19200300.100.1.1";
    // string to be found in the cert within the CN field, identifying the
    // cert as a development or production cert.
    private static final String CN_DEVELOPMENT = "Development";
    private static final String CN_PRODUCTION = "Production";

    // this will hold the loaded keystore
    private KeyStore keystore;
    // push topic as found within the cert
    private String pushTopic;
    // was keystore marked as development or production cert?
    private boolean development;
    // start and end date of validity for this certificate
    private Date validFrom;
    private Date validTo;

    /**
     * constructor used when reading keystore attached with customer
     */
    public APNSKeystoreTools(Customer customer, byte[] customerKey,
                             byte[] initVector) throws Exception {
        logger.debug("analyzing APNS keystore for customer id "
                + customer.getCustomerId());

        String tmpKeystore = customer
                .getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        String tmpKeystorePwd = customer
                .getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");

        if ((tmpKeystore == null) || (tmpKeystore.length() < 1))
            throw new Exception("could not find keystore or password");

        // Starts as an empty array so the finally block can wipe it even when decoding or
        // decryption fails before a password is assigned.
        char[] keystorePwd = new char[0];
        try {
            byte[] keystoreBytes = Base64.decodeBase64(tmpKeystore);
            // Decrypts the stored password with the customer key and IV; new String turns the
            // bytes into characters using the platform default charset.
            keystorePwd = new String(AES.decodeAndDecrypt(tmpKeystorePwd,
                    customerKey, initVector)).toCharArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(keystoreBytes);
            loadKeystore(bais, keystorePwd);
        } catch (Exception e) {
            throw new Exception("could not load keystore for customer=\""
                    + customer + "\"", e);
        } finally {
            // Overwrites the password characters whether loading succeeded or failed, so the
            // decrypted password does not stay in this array.
            Arrays.fill(keystorePwd, '\0');
        }
    }

    /**
     * constructor used when reading a generic keystore
     */
    public APNSKeystoreTools(byte[] keystore, char[] password) throws Exception {
        logger.debug("analyzing APNS keystore");

        try {
            InputStream keystoreIn = new ByteArrayInputStream(keystore);
            // The caller keeps the password array; unlike the customer constructor, this one does
            // not wipe it.
            loadKeystore(keystoreIn, password);
        } catch (Exception e) {
            throw new Exception("could not load keystore", e);
        }
    }

    private void loadKeystore(InputStream keystoreIn, char[] password)
            throws Exception {
        try {
            KeyStore tmp = KeyStore.getInstance("PKCS12");
            tmp.load(keystoreIn, password);
            // With exactly one entry required, the first alias from aliases() is the push
            // certificate and no lookup by name is needed.
            if (tmp.size() != 1)
                throw new Exception("keystore has " + tmp.size()
                        + " entries, but should have only one");

            Enumeration<String> aliases = tmp.aliases();
            Certificate cert = tmp.getCertificate(aliases.nextElement());
            X509Certificate x509cert = (X509Certificate) cert;
            validFrom = x509cert.getNotBefore();
            validTo = x509cert.getNotAfter();

            String subject = x509cert.getSubjectDN().toString();
            // The subject is split on commas and each part trimmed; for example
            // UID=com.example.app, CN=Push Services Development: com.example.app, C=US sets
            // pushTopic to com.example.app and development to true.
            for (String field : subject.split(",")) {
                field = field.trim();
                if (field.startsWith(APNSKeystoreTools.FIELD_CN)) {
                    // Production and an unmatched CN both leave development false, so only a CN
                    // containing Development marks a development certificate; a later CN field
                    // overrides an earlier one.
                    if (field.contains(APNSKeystoreTools.CN_DEVELOPMENT))
                        development = true;
                    else if (field.contains(APNSKeystoreTools.CN_PRODUCTION))
                        development = false;
                    else
                        development = false;
                } else if (field.startsWith(APNSKeystoreTools.FIELD_UID) || field.startsWith(APNSKeystoreTools.FIELD_UID_NEW)) {
                    // vals[1] is the text between the first and second equals sign, so
                    // UID=com.example.app yields com.example.app.
                    String[] vals = field.split("=");
                    pushTopic = vals[1];
                }
            }

            keystore = tmp;
        } catch (Exception e) {
            throw new Exception("could not load keystore", e);
        }
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    public String getPushTopic() {
        return pushTopic;
    }

    public boolean isDevelopmentCert() {
        return development;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }
}
