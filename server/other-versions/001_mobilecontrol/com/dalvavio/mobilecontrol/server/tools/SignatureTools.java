/*
 * Wraps data in CMS signed envelopes with Bouncy Castle, detects and unwraps such envelopes, and
 * reads the signer certificate's SHA-1 fingerprint from a detached signature.
 * signDataWithCustomerCa opens the customer's PKCS#12 store and hands the key and certificate to
 * signByteArray. signByteArray returns data unchanged when isSigned already recognizes it.
 * stripSignature uses the same isSigned test to pass unsigned data through untouched, which lets
 * callers such as PListUtils accept both forms. signByteArray, isSigned and stripSignature each
 * register the Bouncy Castle provider themselves.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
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
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.jboss.logging.Logger;

public class SignatureTools {

    private static Logger logger = Logger.getLogger(SignatureTools.class);

    private SignatureTools() {}


    /**
     * Attempts to sign the given data by the CA certificate and
     * private key contained in the certificate store from the given customer.
     * @param content
     * @param customer
     * @param customerKey
     * @return byte signed data
     * @throws SignatureException
     */
    public static byte[] signDataWithCustomerCa(final byte[] content, final Customer customer,
    		final byte[] customerKey)
    		throws SignatureException {

        // The customer's CA store is read from a customer property as Base64 text holding a
        // PKCS#12 store.
        String customerCaKeyStoreB64 = customer.getPropertyValue("");
        KeyStore caKeyStore = null;

        // The store password is the Base64 text of customerKey's bytes as chars; the array is
        // overwritten with 'x' in finally whether signing succeeds or fails.
        char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();

        try {
            caKeyStore = KeyStore.getInstance("PKCS12");
            caKeyStore.load(new ByteArrayInputStream(
                    Base64.decodeBase64(customerCaKeyStoreB64)),
                    keyStorePwd);

            final PrivateKey caPrivateKey = (PrivateKey)caKeyStore.getKey("", keyStorePwd);
            final X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("");

            return SignatureTools.signByteArray(content, caPrivateKey, caCert);
        } catch (Exception e) {
            // All failures, including a bad password or a wrong store format, surface as
            // SignatureException with the customer's toString in the message.
            throw new SignatureException("could not sign data with ca certificate from "+customer, e);
        } finally {
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, 'x');
            }
        }

    }

    /**
     * Signs a byte array with CMS using the given private key and certificate.
     * @param content
     * @param privateKey
     * @param cert
     * @return signedData
     * @throws Exception
     */
    public static byte[] signByteArray(final byte[] content, final PrivateKey privateKey,
    		final X509Certificate cert) throws Exception {

        // Security.addProvider returns -1 and changes nothing when Bouncy Castle is already
        // registered, so repeated calls install only one provider.
        Security.addProvider(new BouncyCastleProvider());

        // Already-signed input is returned as is rather than wrapped in a second signature layer.
        if (isSigned(content)) {
            logger.debug("signByteArray() - file is already signed");
            return content;
        }

        logger.debug("signByteArray() - signing data");

        final List<X509Certificate> certList = new ArrayList<X509Certificate>();
        final CMSTypedData msg = new CMSProcessableByteArray(content);
        // Put the certificate in a list
        certList.add(cert);
        // Only the signer certificate goes into the store, so the output carries no chain beyond
        // it.
        Store certs = new JcaCertStore(certList);

        // Create the generator for creating an smime/pkcs7Message
         final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        final ContentSigner sha1Signer = new JcaContentSignerBuilder("")
                .setProvider("")
                .build(privateKey);

        // The signer info ties the content signer to cert; retrieveSignersFingerprint later
        // matches certificates to signers through this signer identifier.
        gen.addSignerInfoGenerator( new JcaSignerInfoGeneratorBuilder(
                                        new JcaDigestCalculatorProviderBuilder().setProvider("").build()
                                            ).build(sha1Signer, cert)
                                   );

         // Embeds the store so the certificate travels inside the signed output.
         gen.addCertificates(certs);

         // Generate the signed data
         final CMSSignedData sigData = gen.generate(msg, true);

         // Because generate was told to encapsulate the content, the encoded bytes hold the
         // payload too, so stripSignature can recover it from them alone.
         return sigData.getEncoded();
    }

    /**
     * Returns true if the data is a signed byte array.
     * @param data
     * @return boolean signature present
     */
    public static boolean isSigned(final byte[] data) {

        // Null data or any bytes that do not parse as CMS SignedData end in the catch and give
        // false; only a successful parse reaches the true return.
        Security.addProvider(new BouncyCastleProvider());

        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            CMSSignedData signedData = new CMSSignedData(in);
            signedData.getVersion();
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

        return true;
    }

    /**
     * Removes the signature from the given CMS signed data.
     * @param data
     * @return byte[] pkcs7Unsigned data
     * @throws Exception
     */
    public static byte[] stripSignature(final byte[] data) throws Exception {

        // strip the CMS signature and return the plain signed content
        Security.addProvider(new BouncyCastleProvider());

        // Unsigned input passes through unchanged, so callers can strip without checking first.
        if (!isSigned(data)) {
            return data;
        }

        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The data is parsed a second time because isSigned keeps no result of its own parse.
            final CMSSignedData signedData = new CMSSignedData( in );
            // getSignedContent yields the encapsulated payload, which is present in output from
            // signByteArray since it embeds the content.
            signedData.getSignedContent().write(baos);
            return baos.toByteArray();

         } catch (Exception e) {
            // Rethrown unchanged; the finally still closes the stream.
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
     * @param signature
     * @param data
     * @return the fingerprint of the signer certificate of the given
     * signature
     */
    public static String retrieveSignersFingerprint(final String signature, final byte[] data) {

        // Remains null when nothing matches or any step throws.
        String fingerprint = null;

        try {
            final CMSProcessableByteArray content = new CMSProcessableByteArray(data);

            // signature is Base64 of a detached CMS structure, and data is supplied separately as
            // its signed content.
            CMSSignedData signedData = new CMSSignedData(content, Base64.decodeBase64(signature));

            final Store certs = signedData.getCertificates();
            final SignerInformationStore signers = signedData.getSignerInfos();


            final Collection<SignerInformation> signerList = signers.getSigners();

            for (SignerInformation signer : signerList) {
                // getMatches selects the embedded certificates whose identity matches this signer.
                final Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());

                for (X509CertificateHolder x509holder : certCollection) {

                    // SHA-1 over the DER certificate bytes gives a 20-byte digest that
                    // StringUtils.byteToHexStr turns into text; with several signers or matches,
                    // the last one overwrites earlier values.
                    final MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(x509holder.getEncoded());
                    final byte[] fp = md.digest();
                    fingerprint = StringUtils.byteToHexStr(fp);


                }
            }

        } catch (Exception e) {
            // Errors are logged and null is returned instead of throwing.
            logger.error("could not retrieve signer certificate fingerprint", e);
        }

        return fingerprint;
    }

}
