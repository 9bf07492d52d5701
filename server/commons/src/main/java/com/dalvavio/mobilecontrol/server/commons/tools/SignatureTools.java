/*
 * Signs and checks data with SHA256withRSA in two forms: raw signatures over the content, and CMS
 * signed-data containers that embed the content and the signer's certificate chain. The customer
 * variants read a Base64 PKCS12 store from the customer's X509_CA_PKCS12 property. They open it
 * using the Base64 form of the customer key as the password, and overwrite that password array
 * when done. The CMS helpers work together: signByteArray returns input unchanged when isSigned
 * already accepts it, and stripSignature recovers the embedded content. Validation checks one
 * signer's signature and then a PKIX path from that signer to a given trust store.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;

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
import java.security.cert.CertPathBuilder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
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

public final class SignatureTools {

  private static final Logger LOGGER = Logger.getLogger(SignatureTools.class);


  private SignatureTools() {
  }

  /**
   * Needs a non-empty X509_CA_PKCS12 property, otherwise it throws CertificateException. The same
   * password opens the store and, in the callers, its keys.
   */
  private static KeyStore loadCustomerCaKeyStore(Customer customer, final char[] keyStorePwd)
      throws GeneralSecurityException {
    final String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");
    if (customerCaKeyStoreB64 != null && !customerCaKeyStoreB64.isEmpty()) {
      KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
      try {
        // A wrong password or corrupt store data shows up as IOException. It is wrapped as
        // CertificateException so callers only need to handle GeneralSecurityException.
        caKeyStore
            .load(new ByteArrayInputStream(Base64.decodeBase64(customerCaKeyStoreB64)), keyStorePwd);
        return caKeyStore;
      } catch (IOException e) {
        throw new CertificateException(e);
      }
    } else {
      throw new CertificateException(customer + " does not have a ca pkc12");
    }
  }

  /**
   * verifies data with customer ca public certificate
   */
  public static boolean verify(String alias, byte[] content, byte[] signature, Customer customer, byte[] customerKey)
      throws SignatureException {
    KeyStore caKeyStore = null;
    // The store password is the Base64 text of the raw key bytes, so a 32-byte key gives a
    // 44-character password.
    char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
    try {
      caKeyStore = loadCustomerCaKeyStore(customer, keyStorePwd);
      // KeyStore returns null for an unknown alias, and the later verify call then fails. That
      // failure reaches the caller as SignatureException like every other error here.
      X509Certificate cert = (X509Certificate) caKeyStore.getCertificate(alias);
      return verify(content, signature, cert);
    } catch (Exception e) {
      throw new SignatureException("could not sign data with ca certificate from " + customer,
          e);
    } finally {
      if (keyStorePwd != null) {
        // Overwrites the password characters whether loading succeeded or threw, so the secret
        // does not stay in the array.
        Arrays.fill(keyStorePwd, 'x');
      }
    }
  }

  /**
   * verifies data with the given certificate
   */
  public static boolean verify(final byte[] content, final byte[] signature, final X509Certificate cert) throws SignatureException {

    // Registers Bouncy Castle only when it is absent, because the explicit "BC" lookup below would
    // otherwise throw NoSuchProviderException.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    try {
      final Signature signer = Signature.getInstance("SHA256WithRSA", "BC");
      signer.initVerify(cert);
      signer.update(content);
      // Returns false for a well-formed signature that does not match. Malformed signature bytes
      // throw instead and are wrapped.
      return signer.verify(signature);
    } catch (final GeneralSecurityException e) {
      throw new SignatureException("could not sign data", e);
    }
  }


  /**
   * signs data with customer ca certificate
   */
  public static byte[] signData(String alias, byte[] content, Customer customer, byte[] customerKey)
      throws SignatureException {
    KeyStore caKeyStore = null;
    char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
    try {
      caKeyStore = loadCustomerCaKeyStore(customer, keyStorePwd);
      PrivateKey privateKey = (PrivateKey) caKeyStore.getKey(alias, keyStorePwd);
      // Produces a bare signature with no certificates or content around it, and it pairs with the
      // three-argument verify, not with the CMS validation.
      return signData(content, privateKey);
    } catch (Exception e) {
      throw new SignatureException("could not sign data with ca certificate from " + customer,
          e);
    } finally {
      if (keyStorePwd != null) {
        Arrays.fill(keyStorePwd, 'x');
      }
    }
  }

  /**
   * signs data with the given private key
   */
  public static byte[] signData(final byte[] content, final PrivateKey privateKey) throws SignatureException {

    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    try {
      final Signature signer = Signature.getInstance("SHA256withRSA", "BC");
      signer.initSign(privateKey);
      signer.update(content);
      // The result is as long as the RSA modulus, for example 256 bytes for a 2048-bit key.
      return signer.sign();
    } catch (final GeneralSecurityException e) {
      throw new SignatureException("could not sign data", e);
    }
  }

  /**
   * signs data with customer ca certificate
   */
  public static byte[] signDataWithCustomerCa(byte[] content, Customer customer, byte[] customerKey)
      throws SignatureException {

    // Unlike signData, this fixes the alias to "smc_ca" and returns a full CMS container that
    // carries the CA chain.
    final String customerCaKeyStoreB64 = customer.getPropertyValue("X509_CA_PKCS12");

    KeyStore caKeyStore = null;
    char[] keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
    try (ByteArrayInputStream in = new ByteArrayInputStream(
        Base64.decodeBase64(customerCaKeyStoreB64))) {
      caKeyStore = KeyStore.getInstance("PKCS12");
      caKeyStore.load(in, keyStorePwd);

      PrivateKey caPrivateKey = (PrivateKey) caKeyStore
          .getKey("smc_ca", keyStorePwd);
      // Element 0 of this chain becomes the signer certificate in signByteArray, so it must belong
      // to the private key read just above.
      Certificate[] caCert = caKeyStore.getCertificateChain("smc_ca");

      return signByteArray(content, caPrivateKey, caCert);

    } catch (Exception e) {
      throw new SignatureException("could not sign data with ca certificate from " + customer,
          e);
    } finally {
      if (keyStorePwd != null) {
        Arrays.fill(keyStorePwd, 'x');
      }
    }
  }

  /**
   * signs data with given keystore
   */
  public static byte[] signDataWithGivenKeystore(byte[] content, KeyStore keyStore, char[] keyStorePw)
      throws SignatureException {
    try {
      // Only the first alias is used. An empty store throws NoSuchElementException, which is
      // wrapped as SignatureException.
      String alias = keyStore.aliases().nextElement();
      PrivateKey signerPrivateKey = (PrivateKey) keyStore.getKey(alias, keyStorePw);
      Certificate[] signerCert = keyStore.getCertificateChain(alias);

      return signByteArray(content, signerPrivateKey, signerCert);

    } catch (Exception e) {
      throw new SignatureException("could not sign data with given keystore ", e);
    }
  }

  public static byte[] signByteArray(final byte[] content, final PrivateKey privateKey,
      final Certificate[] certificateChain) throws SignatureException {

    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    // Input that already parses as CMS is returned as is, so signing twice never adds a second
    // layer.
    if (isSigned(content)) {
      LOGGER.debug("signByteArray() - file is already signed");
      return content;
    }

    LOGGER.debug("signByteArray() - signing data");

    final List<X509Certificate> certList = new ArrayList<>();
    final CMSProcessableByteArray array = new CMSProcessableByteArray(content);

    // Every chain entry must be an X509Certificate. This cast runs outside the try, so a wrong
    // type escapes as ClassCastException rather than SignatureException.
    for (Certificate x509Certificate : certificateChain) {
      certList.add((X509Certificate) x509Certificate);
    }

    try {
      final Store<?> certs = new JcaCertStore(certList);

      final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

      final ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
          .build(privateKey);

      gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder()
              .setProvider("BC").build())
          .build(contentSigner, (X509Certificate) certificateChain[0]));

      gen.addCertificates(certs);

      // Passing true puts the content inside the container, which is what stripSignature later
      // reads back.
      final CMSSignedData sigData = gen.generate((CMSTypedData) array, true);

      return sigData.getEncoded();
    } catch (final Exception e) {
      throw new SignatureException("could not sign data", e);
    }

  }

  public static boolean isSigned(final byte[] data) {

    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    // An exception from creating the stream or parsing the bytes, including null input, is caught
    // and gives false.
    try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
      final CMSSignedData signedData = new CMSSignedData(in);
      signedData.getVersion();

      return true;
    } catch (final Exception e) {
      return false;
    }

  }

  public static byte[] stripSignature(final byte[] data) throws SignatureException {

    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    // Unsigned input passes through unchanged, so callers can strip without checking first.
    if (!isSigned(data)) {
      return data;
    }

    try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final CMSSignedData signedData = new CMSSignedData(in);

      // A detached container carries no content. The resulting failure is reported as
      // SignatureException.
      signedData.getSignedContent().write(baos);
      return baos.toByteArray();
    } catch (final Exception e) {
      throw new SignatureException("could not strip signature", e);
    }
  }

  /**
   * Returns true only when some embedded signer verifies and a PKIX path runs from that signer's
   * certificate to a trusted entry of trustAnchor.
   */
  public static boolean validateSignatureAndTrustWithGivenTruststore(byte[] data, KeyStore trustAnchor) {
    LOGGER.debug("validateSignatureAndTrustWithGivenTruststore()");

    Security.addProvider(new BouncyCastleProvider());

    Collection<SignerInformation> signerInformation;
    Store<X509CertificateHolder> certStore;
    Collection<X509CertificateHolder> allCertificates;
    boolean verified = false;
    X509CertificateHolder verifiedSignerCertificate = null;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("CMSSignedData: " + Base64.encodeBase64String(data));
    }

    try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
      final CMSSignedData signedData = new CMSSignedData(in);

      certStore = signedData.getCertificates();
      SignerInformationStore signerInformationStore = signedData.getSignerInfos();

      signerInformation = signerInformationStore.getSigners();
      allCertificates = certStore.getMatches(null);

      // Stops at the first signer whose signature verifies. Any further signers are never checked.
      for (Iterator<SignerInformation> iterator = signerInformation.iterator(); iterator.hasNext(); ) {
        SignerInformation signer = iterator.next();
        Collection<X509CertificateHolder> signerCertificates = certStore.getMatches(signer.getSID());
        // A signer with no matching embedded certificate throws here, and that ends the check with
        // false.
        X509CertificateHolder signerCertificate = signerCertificates.iterator().next();
        if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signerCertificate))) {
          verified = true;
          verifiedSignerCertificate = signerCertificate;
          LOGGER.debug("verification successful");
          break;
        }
      }

      if (!verified) {
        LOGGER.debug("verification failed");
        return false;
      }

      LOGGER.debug("checking certificate path");

      JcaCertStoreBuilder builder = new JcaCertStoreBuilder();

      // All embedded certificates are offered to the path builder, so intermediates only need to
      // be inside the signed data.
      for (Iterator<X509CertificateHolder> iterator = allCertificates.iterator(); iterator.hasNext(); ) {
        builder.addCertificate(iterator.next());
      }

      X509CertSelector signerSelector = new X509CertSelector();
      signerSelector.setCertificate(
          new JcaX509CertificateConverter().setProvider("BC").getCertificate(verifiedSignerCertificate));

      // Trusted certificate entries of the keystore become the anchors, and the selector pins the
      // path's end to the verified signer certificate.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchor, signerSelector);

      params.addCertStore(builder.build());

      // Revocation is not checked, and a maximum path length of -1 means PKIX places no limit on
      // the number of intermediates.
      params.setRevocationEnabled(false);
      params.setMaxPathLength(-1);

      // The built path is discarded. Only success matters, because a missing path throws and the
      // catch returns false.
      CertPathBuilder.getInstance("PKIX", "BC").build(params);
      LOGGER.debug("valid certificate path");

    } catch (Exception e) {
      // Parsing, lookup, verification and path-building failures all end here with false, so
      // callers cannot tell them apart.
      ExceptionConstants.handleKnownException(LOGGER, e, "Failed to verify signature");
      return false;
    }

    return true;
  }

  public static String retrieveSignersFingerprint(String signature, byte[] data, String digestAlgorithm) {
    // Passing null as the issuer filter accepts every signer certificate.
    return retrieveSignersFingerprint(signature, data, null, digestAlgorithm);
  }

  /**
   * returns the hex fingerprint of the signer certificate, or null if the signature cannot be verified
   */
  public static String retrieveSignersFingerprint(String signature, byte[] data, String issuerSearch,
                                                  String digestAlgorithm) {
    byte[] fp;
    String fingerprint = null;

    try {
      CMSProcessableByteArray content = new CMSProcessableByteArray(data);
      // The signature is a detached Base64 CMS blob, and the signed bytes come separately in data.
      CMSSignedData signedData = new CMSSignedData(content, Base64.decodeBase64(signature));
      Store<?> certs = signedData.getCertificates();
      SignerInformationStore signers = signedData.getSignerInfos();
      Collection<SignerInformation> signerList = signers.getSigners();

      for (SignerInformation signer : signerList) {
        Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
        for (X509CertificateHolder x509holder : certCollection) {

          if (issuerSearch != null) {
            // The filter is a plain substring test on the issuer name's string form. For example,
            // "Example" matches an issuer "CN=Example CA".
            if (!x509holder.getIssuer().toString().contains(issuerSearch)) {
              continue;
            }
          }

          MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
          md.update(x509holder.getEncoded());
          // The digest covers the certificate's full encoded form. With "SHA-256" it is 32 bytes,
          // which become 64 lowercase hex characters.
          fp = md.digest();
          fingerprint = StringUtils.byteToHexStr(fp);

          JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();

          try {
            // Any certificate that fails verification makes the whole call return null, even if
            // another one verified earlier.
            if (!signer.verify(builder.build(x509holder))) {
              LOGGER.error("Could not verify signature");
              return null;
            }

          } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "could not verify signature", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("could not retrieve signer certificate fingerprint", e);
    }
    // Holds the fingerprint of the last certificate that passed the filter and verified, or null
    // when none matched.
    return fingerprint;
  }
}
