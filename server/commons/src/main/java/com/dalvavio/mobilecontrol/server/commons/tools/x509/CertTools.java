package com.dalvavio.mobilecontrol.server.commons.tools.x509;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Certificate helpers for the commons packages. The certificate authority, CSR and parsing helpers are those of
 * {@link com.dalvavio.mobilecontrol.server.tools.x509.CertTools}.
 */
public final class CertTools {

    private static final int DEFAULT_KEY_SIZE = 2048;

    private static final long ONE_DAY_MILLIS = 1000L * 3600 * 24;

    private CertTools() {
    }

    public static KeyStore createCertificationAuthority(String issuer, String subject, int validityDays,
        char[] keyStorePwd) throws CertificateException {
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.createCertificationAuthority(issuer, subject,
            validityDays, keyStorePwd);
    }

    public static KeyStore createRegistrationAuthority(String subject, int validityDays, KeyStore caKeyStore,
        char[] keyStorePwd) throws CertificateException {
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.createRegistrationAuthority(subject, validityDays,
            caKeyStore, keyStorePwd);
    }

    /**
     * Puts the CSR's public key into a new certificate with the given subject, issued by the certification authority
     * of the key store (alias smc_ca). The answer is the PKCS#7 structure of the older
     * {@link com.dalvavio.mobilecontrol.server.tools.x509.CertTools#signCSRWithOtherSubject}, whose signer is the CA
     * here.
     */
    public static byte[] signCSRWithOtherSubject(PKCS10CertificationRequest csr, X500Name subject, int validity,
        KeyStore caKeyStore, char[] keyStorePwd) throws Exception {
        KeyStore signer = KeyStore.getInstance("PKCS12");
        signer.load(null, null);
        String ca = com.dalvavio.mobilecontrol.server.tools.x509.CertTools.ALIAS_CERTIFICATION_AUTHORITY;
        signer.setKeyEntry(com.dalvavio.mobilecontrol.server.tools.x509.CertTools.ALIAS_REGISTRATION_AUTHORITY,
            caKeyStore.getKey(ca, keyStorePwd), keyStorePwd, caKeyStore.getCertificateChain(ca));
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.signCSRWithOtherSubject(csr, subject, validity,
            signer, keyStorePwd);
    }

    public static Certificate getCertFromByteArray(byte[] bytes) throws CertificateException {
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.getCertFromByteArray(bytes);
    }

    public static boolean isIdentityCertificate(X509Certificate x509Certificate) throws CertificateParsingException {
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.isIdentityCertificate(x509Certificate);
    }

    /**
     * @return the common name (CN) of the subject, or an empty string if there is none
     */
    public static String getSubjectCommonName(X509Certificate x509Certificate)
        throws IOException, CertificateEncodingException {
        return com.dalvavio.mobilecontrol.server.tools.x509.CertTools.getCommonName(x509Certificate);
    }

    public static KeyStore createNewKeyPair(KeyStore keyStore, String alias, String issuer, String subject,
        int validityDays, char[] keyStorePwd) throws CertificateException {
        return createNewKeyPair(keyStore, alias, issuer, subject, validityDays, keyStorePwd, DEFAULT_KEY_SIZE);
    }

    /**
     * Creates an RSA key pair with a certificate for signing and encryption and stores it in the key store under the
     * alias.
     *
     * @return the given key store
     */
    public static KeyStore createNewKeyPair(KeyStore keyStore, String alias, String issuer, String subject,
        int validityDays, char[] keyStorePwd, int keySize) throws CertificateException {
        try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
            kpGen.initialize(keySize, new SecureRandom());
            KeyPair keyPair = kpGen.generateKeyPair();

            Date notBefore = new Date(System.currentTimeMillis() - ONE_DAY_MILLIS);
            Date notAfter = new Date(System.currentTimeMillis() + ONE_DAY_MILLIS * validityDays);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject), keyPair.getPublic());
            builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

            keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyStorePwd, new Certificate[] { certificate });
            return keyStore;
        } catch (Exception e) {
            throw new CertificateException("could not create key pair " + alias, e);
        }
    }

    /**
     * Reads a private key in PEM form (PKCS#8, "BEGIN PRIVATE KEY").
     */
    public static PrivateKey privateKeyFromPkcs8(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            if (!(object instanceof PrivateKeyInfo)) {
                throw new IOException("no PKCS#8 private key found");
            }
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) object);
        }
    }

    /**
     * @return true if the customer's APNS certificate has an expiry date ("APNS expiry date", milliseconds) that has
     *         passed; a customer without expiry date counts as not expired
     */
    public static boolean isCertExpired(Customer customer) {
        String expiryDate = customer.getPropertyValue("APNS expiry date");
        return StringUtils.isNotEmpty(expiryDate) && Long.parseLong(expiryDate) < System.currentTimeMillis();
    }

    /**
     * Reads an uploaded X.509 certificate (DER or PEM) of the given size.
     *
     * @return its info, or empty if the upload is not a readable certificate
     */
    public static Optional<CertInfo> readUploadedCertificate(long size, InputStream in) {
        try {
            byte[] data = new byte[(int) size];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    return Optional.empty();
                }
                read += n;
            }
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
            return Optional.of(CertInfo.fromCertificate(x509));
        } catch (IOException | CertificateException | ClassCastException e) {
            return Optional.empty();
        }
    }
}
