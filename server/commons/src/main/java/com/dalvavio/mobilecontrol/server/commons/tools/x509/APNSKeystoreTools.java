/*
 * Applies KeystoreTools to the APNS PKCS12 keystore. The customer constructor reads the keystore
 * and password from fixed customer property names. The overridden loadKeystore first lets the base
 * class load the keystore and read its metadata. It then scans the certificate subject for a CN
 * that marks a development certificate and for a UID that supplies the push topic. Static helpers
 * check expiry from a stored property or from the keystore itself, and revocation from a customer
 * flag.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.x509;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.jboss.logging.Logger;

/**
 * Tools for APNS pkcs12 encoded keystores.
 */
public class APNSKeystoreTools extends KeystoreTools {

    private static final Logger LOGGER = Logger.getLogger(APNSKeystoreTools.class);
    private static final String FIELD_CN = "CN";
    private static final String FIELD_UID = "UID";
    /**
     * The dotted OID of the UID attribute, matched in case the subject string prints the OID
     * instead of the name UID.
     */
    private static final String FIELD_UID_NEW = "0.9.2342.19200300.100.1.1";
    private static final String CN_DEVELOPMENT = "Development";

    /**
     * Neither field has an initializer, and that must stay so: these fields are set inside
     * loadKeystore, which runs from the superclass constructor. Subclass field initializers run
     * after super() returns and would overwrite the values.
     */
    private String pushTopic;
    private boolean development;

    public APNSKeystoreTools(Customer customer, byte[] customerKey) throws KeyStoreException {
        super(customer, customerKey, "APPLE_PUSHSERVER_PKCS12_KEYSTORE", "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
    }

    public APNSKeystoreTools(byte[] keystore, char[] password) throws KeyStoreException {
        super(keystore, password);
    }

    @Override
    void loadKeystore(InputStream keystoreIn, char[] password) throws KeyStoreException {

        super.loadKeystore(keystoreIn, password);

        // The base class has already required exactly one entry and assigned keystore as its last
        // step, so the first alias is the only certificate.
        Certificate cert = keystore.getCertificate(keystore.aliases().nextElement());
        X509Certificate x509cert = (X509Certificate) cert;
        String subject = x509cert.getSubjectDN().toString();
        String fields[] = subject.split(",");
        for (String field : fields) {
            field = field.trim();
            // The last CN field in the subject decides the flag; a CN without "Development" sets
            // it back to false.
            if (field.startsWith(FIELD_CN)) {
                if (field.contains(CN_DEVELOPMENT))
                    development = true;
                else {
                    development = false;
                }
            } else if (field.startsWith(FIELD_UID) || field.startsWith(FIELD_UID_NEW)) {
                // For example "UID=topic.x" gives the push topic "topic.x".
                String vals[] = field.split("=");
                pushTopic = vals[1];
            }
        }
    }

    public static boolean isCertExpired(Customer customer) {
        return KeystoreTools.isCertExpired(customer, "APNS expiry date");
    }

    /**
     * Opens the keystore with a key derived from the customer id. Any failure is logged and
     * reported as not expired, so an unreadable keystore does not count as expired.
     */
    public static boolean isCertExpiredCalculated(Customer customer, MdmSystemConfiguration config) {
        byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, key);
            Date validTo = apnsTools.getValidTo();
            Date now = new Date();
            return validTo.before(now);
        } catch (Exception e) {
            LOGGER.log(Logger.Level.ERROR, "Could not calculate expiry date from keystore.", e);
        }
        return false;
    }

    /**
     * Reads the stored flag only and does not look at the certificate.
     */
    public static boolean isCertRevoked(Customer customer) {
        return BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"));
    }

    public String getPushTopic() {
        return pushTopic;
    }

    /** The push topic of the customer's APNS keystore, opened with the customer's key. */
    public static String getPushTopic(Customer customer, byte[] customerKey) throws KeyStoreException {
        return new APNSKeystoreTools(customer, customerKey).getPushTopic();
    }

    public boolean isDevelopmentCert() {
        return development;
    }
}
