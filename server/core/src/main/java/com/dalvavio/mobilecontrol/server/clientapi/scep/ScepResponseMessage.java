/*
 * Builds a signed and encrypted SCEP certificate response. The caller sets the issued certificate,
 * an optional recipient certificate, the nonces, the transaction ID and the signing key with its
 * chain, then calls create and reads getResponseMessage. create places the issued certificate in a
 * content-less signed-data, encrypts that with DES-CBC for the recipient certificate (or the
 * issued one when none is set), and wraps the envelope in an outer signed-data. That outer layer
 * is signed with SHA256withRSA and carries the SCEP fields as signed attributes. Nonces are Base64
 * strings decoded back to the raw bytes that ScepRequestMessage encoded.
 */
package com.dalvavio.mobilecontrol.server.clientapi.scep;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.jboss.logging.Logger;

public class ScepResponseMessage
{
  private static Logger logger = Logger.getLogger(ScepResponseMessage.class);

  private static final int RESPSTATUS_SUCCESS = 0;

  /**
   * Null until create completes; each successful create overwrites it.
   */
  private byte[] responseMessage = null;

  /**
   * Nonces are Base64 text; a null nonce or transaction ID leaves that attribute out of the
   * response.
   */
  private String senderNonce = null;
  private String recipientNonce = null;
  private String transactionId = null;

  /**
   * Encryption target; when null, create encrypts to the issued certificate instead.
   */
  private Certificate recipientCert = null;
  private Certificate issuedCert = null;
  /**
   * Only the first certificate of this collection is used, as the signer certificate of the outer
   * signature.
   */
  private Collection<Certificate> signCertChain = null;
  private PrivateKey signKey = null;

  public void create() throws ScepOperationException, InvalidKeyException, NoSuchAlgorithmException,
      NoSuchProviderException
  {
    CMSTypedData msg = null;
    List<Object> certList = new ArrayList<Object>();
    // Without an issued certificate the inner signed data carries no certificate at all.
    if (issuedCert != null)
    {
      certList.add(issuedCert);
    }
    try
    {
      Store certs = new JcaCertStore(certList);
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      gen.addCertificates(certs);
      // CMSAbsentContent yields a signed-data with no content and no signers, used only as a
      // certificate carrier.
      CMSSignedData s = gen.generate(new CMSAbsentContent());

      CMSEnvelopedDataGenerator envelopeGenerator = new CMSEnvelopedDataGenerator();

      if (recipientCert != null)
      {
        // The cast requires an X.509 certificate; the recipient's public key wraps the
        // content-encryption key.
        envelopeGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) recipientCert));
      }
      else
      {
        envelopeGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) issuedCert));
      }
      // The DER bytes of the certificate carrier are encrypted with DES-CBC through the Bouncy
      // Castle provider.
      CMSEnvelopedData ed = envelopeGenerator.generate(new CMSProcessableByteArray(s.getEncoded()),
          new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_CBC).setProvider("BC").build());

      msg = new CMSProcessableByteArray(ed.getEncoded());
    }
    catch (Exception e)
    {
      // Any failure in this block, such as a non-X.509 certificate or a missing provider, is
      // reported with this one message.
      throw new ScepOperationException("could not add certificates to response", e);
    }

    // Keyed by OID, so putting the same attribute type twice would keep only the later value.
    Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();

    {
      ASN1ObjectIdentifier oid = null;
      Attribute attribute = null;
      DERSet value = null;
      // message type 3 is CertRep
      oid = new ASN1ObjectIdentifier(ScepRequestMessage.OID_MESSAGETYPE);
      value = new DERSet(new DERPrintableString("3"));
      attribute = new Attribute(oid, value);
      attributes.put(attribute.getAttrType(), attribute);

      if (this.transactionId != null)
      {
        oid = new ASN1ObjectIdentifier(ScepRequestMessage.OID_TRANSACTIONID);
        logger.debug("Added transactionId \"" + this.transactionId + "\"");
        value = new DERSet(new DERPrintableString(this.transactionId));
        attribute = new Attribute(oid, value);
        attributes.put(attribute.getAttrType(), attribute);
      }

      // The status is always success; create has no path that reports a failure status.
      oid = new ASN1ObjectIdentifier(ScepRequestMessage.OID_PKISTATUS);
      value = new DERSet(new DERPrintableString(String.valueOf(ScepResponseMessage.RESPSTATUS_SUCCESS)));
      attribute = new Attribute(oid, value);
      attributes.put(attribute.getAttrType(), attribute);

      if (this.senderNonce != null)
      {
        oid = new ASN1ObjectIdentifier(ScepRequestMessage.OID_SENDERNONCE);
        logger.debug("Added senderNonce \"" + this.senderNonce + "\"");
        // Reverses the request-side encoding: a 24-character Base64 nonce becomes 16 raw bytes, so
        // the client sees its own nonce echoed.
        value = new DERSet(new DEROctetString(Base64.decodeBase64(this.senderNonce)));
        attribute = new Attribute(oid, value);
        attributes.put(attribute.getAttrType(), attribute);
      }
      if (this.recipientNonce != null)
      {
        oid = new ASN1ObjectIdentifier(ScepRequestMessage.OID_RECIPIENTNONCE);
        logger.debug("Added recipientNonce \"" + this.recipientNonce + "\"");
        value = new DERSet(new DEROctetString(Base64.decodeBase64(this.recipientNonce)));
        attribute = new Attribute(oid, value);
        attributes.put(attribute.getAttrType(), attribute);
      }
    }

    // setSignKeyInfo must be called first; a null chain throws here, outside any try block, so the
    // exception is not wrapped as ScepOperationException.
    Certificate caCert = signCertChain.iterator().next();

    CMSSignedDataGenerator responseGen = new CMSSignedDataGenerator();
    try
    {
      // The signature algorithm is fixed and ignores the digest algorithm of the request; signKey
      // must be an RSA key or build throws, which the catch below wraps.
      ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(signKey);

      final AttributeTable signedAttributesTable = new AttributeTable(attributes);
      signedAttributesTable.toASN1EncodableVector();
      // The default generator adds content type, signing time and message digest alongside the
      // supplied SCEP attributes.
      final DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(
          signedAttributesTable);
      final SignerInfoGeneratorBuilder signerInfoBuilder = new SignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
      signerInfoBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
      // The signer is identified by the issuer and serial number of the first chain certificate,
      // so that certificate must match signKey for the signature to verify.
      final SignerInfoGenerator signerInfoGenerator = signerInfoBuilder.build(contentSigner,
          new X509CertificateHolder(caCert.getEncoded()));

      responseGen.addSignerInfoGenerator(signerInfoGenerator);

      // true encapsulates the envelope bytes inside the signed data rather than producing a
      // detached signature.
      final CMSSignedData signedData = responseGen.generate(msg, true);

      this.responseMessage = signedData.getEncoded();

      if (this.responseMessage != null)
      {
        logger.debug("generated and encoded data with a size of " + this.responseMessage.length + " Bytes");
      }
      else
      {
        logger.debug("encoded data is null");
      }

    }
    catch (Exception e)
    {
      throw new ScepOperationException("could not get signed and encoded SCEP response", e);
    }

  }

  /**
   * The issued certificate is both carried inside the encrypted payload and used as the fallback
   * encryption target.
   */
  public void setCertificate(Certificate cert)
  {
    this.issuedCert = cert;
  }

  public Certificate getIssuedCertificate()
  {
    return issuedCert;
  }

  public byte[] getResponseMessage()
  {
    return responseMessage;
  }

  public void setSignKeyInfo(Collection<Certificate> certs, PrivateKey key)
  {
    this.signCertChain = certs;
    this.signKey = key;
  }

  /**
   * Always true, matching create, which dereferences the signing chain and key without checks.
   */
  public boolean isRequireSignKeyInfo()
  {
    return true;
  }

  public void setSenderNonce(String senderNonce)
  {
    this.senderNonce = senderNonce;
  }

  public void setRecipientNonce(String recipientNonce)
  {
    this.recipientNonce = recipientNonce;
  }

  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;

  }

  public void setRecipientCertificate(Certificate recipientCert)
  {
    this.recipientCert = recipientCert;
  }

}
