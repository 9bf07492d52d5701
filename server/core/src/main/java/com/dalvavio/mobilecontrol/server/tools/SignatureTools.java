/*
 * Signs and verifies byte data with SHA256withRSA, both as raw signatures and as CMS (PKCS#7)
 * signed-data envelopes. Customer-based methods decode the Base64 PKCS#12 keystore held in the
 * customer's X509_CA_PKCS12 property. They open it with the Base64 text of customerKey as password
 * and overwrite that password array afterwards. The CMS helpers detect whether bytes already parse
 * as signed data, unwrap the embedded content, and report a signer certificate's SHA-1 fingerprint
 * only after the signature is verified. Each method that requests the "BC" provider by name
 * registers it just before; Security.addProvider changes nothing when it is already installed.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.jboss.logging.Logger;

/**
 * Utility methods for smc signature handling
 */

public final class SignatureTools {

    /**
     * System Logger
     */
    private static Logger logger = Logger.getLogger(SignatureTools.class);

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private SignatureTools() {
    }

    /**
     * Try to read Customers CA Keystore
     *
     * @return the loaded Keystore
     * @throws GeneralSecurityException if the customer has no CA keystore or it cannot be loaded
     */
    private static KeyStore loadCustomerCaKeyStore(Customer customer, char[] keyStorePwd) throws GeneralSecurityException {
        // The property holds the keystore as Base64 text; a missing or empty value fails here with
        // CertificateException, before any decoding.
        String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
        if (customerCaKeyStoreB64 == null || customerCaKeyStoreB64.isEmpty()) {
            // TODO what about global ca keys?
            throw new CertificateException(customer + " does not have a ca pkc12");
        }
        KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
        try {
            // A wrong password or corrupt keystore surfaces as IOException from load and is
            // rethrown as CertificateException, so callers only ever see GeneralSecurityException.
            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
        } catch (IOException e) {
            throw new CertificateException(e);
        }
        return caKeyStore;
    }

    /**
     * Verifies a raw signature with the certificate stored under alias in the customer's CA
     * keystore; a mismatch returns false, while any failure, including a missing keystore, becomes
     * SignatureException.
     */
    public static boolean verify(String alias, byte[] content, byte[] signature, Customer customer, byte[] customerKey) throws SignatureException {
        KeyStore caKeyStore = null;
        // The keystore password is the Base64 text of customerKey, the same derivation used by
        // every customer-based method here, so the customer keystore must be protected with
        // exactly that text.
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
        try {

            caKeyStore = loadCustomerCaKeyStore(customer, keyStorePwd);
            X509Certificate cert = (X509Certificate) caKeyStore.getCertificate(alias);
            return verify(content, signature, cert);
        } catch (Exception e) {
            throw new SignatureException("could not sign data with ca certificate from " + customer, e);
        } finally {
            // Overwrites the password characters whether loading succeeded or failed.
            if (keyStorePwd != null) Arrays.fill(keyStorePwd, 'x');
        }
    }

    /**
     * Checks a plain, non-CMS SHA256withRSA signature over content against the public key in cert.
     * A mismatch returns false; provider, key or malformed-signature errors become
     * SignatureException.
     */
    public static boolean verify(byte[] content, byte[] signature, X509Certificate cert) throws SignatureException {
        Security.addProvider(new BouncyCastleProvider());

        try {
            Signature signer = java.security.Signature.getInstance("SHA256WithRSA", "BC");
            signer.initVerify(cert);
            signer.update(content);

            return signer.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new SignatureException("could not sign data", e);
        }
    }

    /**
     * Produces a raw signature with no certificate attached, using the private key under alias;
     * the keystore password also unlocks the key entry, so the two passwords must be equal.
     */
    public static byte[] signData(String alias, byte[] content, Customer customer, byte[] customerKey) throws SignatureException {
        KeyStore caKeyStore = null;
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
        try {

            caKeyStore = loadCustomerCaKeyStore(customer, keyStorePwd);
            PrivateKey privateKey = (PrivateKey) caKeyStore.getKey(alias, keyStorePwd);
            return signData(content, privateKey);
        } catch (Exception e) {
            throw new SignatureException("could not sign data with ca certificate from " + customer, e);
        } finally {
            if (keyStorePwd != null) Arrays.fill(keyStorePwd, 'x');
        }
    }

    /**
     * Returns only the signature bytes, so the caller must keep content and signature together and
     * check them with verify(content, signature, cert).
     */
    public static byte[] signData(byte[] content, PrivateKey privateKey) throws SignatureException {
        Security.addProvider(new BouncyCastleProvider());
        try {

            Signature signer = java.security.Signature.getInstance("SHA256withRSA", "BC");
            signer.initSign(privateKey);
            signer.update(content);

            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new SignatureException("could not sign data", e);
        }
    }


    /**
     * Unlike signData, this wraps content in a CMS envelope through signByteArray and uses the
     * fixed alias "smc_ca" for both key and certificate. The keystore is loaded inline, so a
     * missing property fails during decoding or load, and any error becomes SignatureException.
     */
    public static byte[] signDataWithCustomerCa(byte[] content, Customer customer, byte[] customerKey) throws SignatureException {
        String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
        // TODO what about global ca keys?
        KeyStore caKeyStore = null;
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
        try {

            caKeyStore = KeyStore.getInstance("PKCS12");
            caKeyStore.load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);

            PrivateKey caPrivateKey = (PrivateKey) caKeyStore.getKey("smc_ca", keyStorePwd);
            X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
            return signByteArray(content, caPrivateKey, caCert);
        } catch (Exception e) {
            throw new SignatureException("could not sign data with ca certificate from " + customer, e);
        } finally {
            if (keyStorePwd != null) Arrays.fill(keyStorePwd, 'x');
        }
    }

    /**
     * sign a data block with a key and certificate
     *
     * @param content    the data block to be signed
     * @param privateKey the private key to be used
     * @param cert       the certificate
     * @return a pkcs7 signature
     */
    public static byte[] signByteArray(byte[] content, PrivateKey privateKey, X509Certificate cert) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // Input that already parses as CMS signed data is returned unchanged, so signing twice
        // never nests one envelope inside another.
        if (isSigned(content)) {
            logger.debug("signByteArray() - file is already signed");
            return content;
        }
        logger.debug("signByteArray() - signing data");
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        CMSTypedData msg = new CMSProcessableByteArray(content);
        certList.add(cert);
        Store<?> certs = new JcaCertStore(certList);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        // A single signer using SHA-256 with RSA through BC, identified by cert; the digest
        // calculator also comes from BC.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey);
        gen.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                        .build(contentSigner, cert));

        // Embeds cert in the envelope, where readers such as retrieveSignersFingerprint look up
        // the signer certificate via getCertificates.
        gen.addCertificates(certs);

        // true encapsulates the content, so the encoded result carries the data itself and
        // stripSignature can recover it.
        CMSSignedData sigData = gen.generate(msg, true);

        return sigData.getEncoded();

    }


    /**
     * check if a pkcs7 signature is included in the data
     *
     * @return true if a signature was found, false otherwise
     */
    public static boolean isSigned(byte[] data) {
        Security.addProvider(new BouncyCastleProvider());

        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            // Any bytes that parse as CMS signed data count as signed, without the signature being
            // checked. Null input makes the ByteArrayInputStream constructor throw
            // NullPointerException, which is caught like a parse error, so null, empty or other
            // data give false.
            CMSSignedData signedData = new CMSSignedData(in);
            signedData.getVersion();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("could not close input stream", e);
                }
            }
        }
    }

    /**
     * retrieve the data included in a signed pkcs7 data blob
     *
     * @param data a signed pkcs7 data blob
     * @return the raw data
     * @throws Exception if the signed data cannot be parsed
     */
    public static byte[] stripSignature(byte[] data) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        // Unsigned input is returned as is; signed input is parsed a second time below.
        if (!isSigned(data)) return data;

        ByteArrayInputStream in = new ByteArrayInputStream(data);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            CMSSignedData signedData = new CMSSignedData(in);
            // Writes the encapsulated content; for an envelope made by signByteArray this is
            // exactly the original bytes.
            signedData.getSignedContent().write(baos);

            return baos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("could not close input stream", e);
                }
            }
        }
    }

    /**
     * get the sha1 fingerprint of the (last matching) certificate of a given signature
     */
    public static String retrieveSignersFingerprint(String signature, byte[] data) {
        // Same as the three-argument form with no issuer filter, so a certificate from any issuer
        // is accepted.
        return retrieveSignersFingerprint(signature, data, null);
    }

    /**
     * get the sha1 fingerprint of the (last matching) certificate of a given signature.
     * If "issuerSearch" is given, only certificates whose issuers contain this string will be
     * accepted
     */
    public static String retrieveSignersFingerprint(String signature, byte[] data, String issuerSearch) {
        // signature is the Base64 text of a detached CMS signature and data is the signed content.
        // For each signer, every embedded certificate matching its identifier, and whose issuer
        // string contains issuerSearch if one is given, is hashed with SHA-1 and used to verify
        // that signer. A failed or erroring verification returns null at once. With two accepted
        // certificates the later one's fingerprint wins; with none, or on a parse error, null is
        // returned.
        String fingerprint = null;

        try {

            CMSProcessableByteArray content = new CMSProcessableByteArray(data);

            CMSSignedData signedData = new CMSSignedData(content, Base64.decodeBase64(signature));

            Store certs = signedData.getCertificates();

            SignerInformationStore signers = signedData.getSignerInfos();
            Collection<SignerInformation> signerList = signers.getSigners();

            for (SignerInformation signer : signerList) {
                Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());

                //check all certificates found
                for (X509CertificateHolder x509holder : certCollection) {

                    // if a matching issuer string was supplied, only this certificate can be taken into account
                    if (issuerSearch == null || x509holder.getIssuer().toString().contains(issuerSearch)) {

                        //get the fingerprint of the certificate
                        MessageDigest md = MessageDigest.getInstance("SHA1");
                        md.update(x509holder.getEncoded());

                        byte[] fp = md.digest();

                        // Set before verification, and only returned if no later verification
                        // fails.
                        fingerprint = StringUtils.byteToHexStr(fp);
                        JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
                        try {
                            if (!signer.verify(builder.build(x509holder))) {
                                logger.error("Could not verify signature");
                                return null;
                            }

                        } catch (Exception e) {

                            logger.error("Could not verify signature");
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("could not retrieve signer certificate fingerprint", e);
        }

        return fingerprint;

    }

}
