/*
 * Parses a SCEP certificate request from its raw CMS signed-data bytes and exposes what a
 * responder needs. The constructor runs init on those bytes, and only then stores the
 * already-parsed PKCS#10 request, so init never touches it. init takes the digest algorithm from
 * the first signer and the signer certificate from the first embedded certificate. From each
 * signer's signed attributes it reads the message type, sender nonce and transaction ID, and any
 * failure surfaces as ScepOperationException. The getters return those fields, while the
 * challenge, public key and subject come from the PKCS#10 request.
 */
package com.dalvavio.mobilecontrol.server.clientapi.scep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jboss.logging.Logger;

public class ScepRequestMessage
{
  private static final Logger logger = Logger.getLogger(ScepRequestMessage.class);
  
  public static final String OID_MESSAGETYPE = "2.16.840.1.113733.1.9.2";

  public static final String OID_PKISTATUS = "2.16.840.1.113733.1.9.3";

  public static final String OID_FAILINFO = "2.16.840.1.113733.1.9.4";

  public static final String OID_SENDERNONCE = "2.16.840.1.113733.1.9.5";

  public static final String OID_RECIPIENTNONCE = "2.16.840.1.113733.1.9.6";

  public static final String OID_TRANSACTIONID = "2.16.840.1.113733.1.9.7";

  public static final int MSGTYPE_PKCSREQ = 19;

  private static final String PKCS10_ATTR_CHALLENGE_OID = "1.2.840.113549.1.9.7";

  private PKCS10CertificationRequest pkcs10Request;

  private String transactionId = null;

  private Certificate signerCertificate;

  /**
   * Default kept only when the message has no signer; otherwise init replaces it with the first
   * signer's digest OID.
   */
  private String digestAlgorithmOid = CMSSignedGenerator.DIGEST_MD5;

  /**
   * Raw nonce bytes held as Base64 text; null until init finds a sender nonce attribute.
   */
  private String senderNonce = null;

  public ScepRequestMessage(byte[] msg, PKCS10CertificationRequest pkcs10Req)
      throws ScepOperationException
  {
    init(msg);
    this.pkcs10Request = pkcs10Req;
  }

  public void init(byte[] scepmsg) throws ScepOperationException
  {
    try
    {
      // Parsing here validates the CMS structure; malformed bytes throw and end in the catch at
      // the bottom of init.
      CMSSignedData csd = new CMSSignedData(scepmsg);

      SignerInformationStore infoStore = csd.getSignerInfos();
      Collection<SignerInformation> signers = infoStore.getSigners();
      Iterator<SignerInformation> iter = signers.iterator();
      // Only the first signer's digest algorithm is kept, even when several signers are present.
      if (iter.hasNext())
      {
        SignerInformation si = iter.next();
        digestAlgorithmOid = si.getDigestAlgOID();
      }

      // Reads the same bytes a second time at the raw ASN.1 level to reach the SignedData
      // structure and its certificate set; the cast assumes the outermost object is a sequence.
      ASN1InputStream seqAsn1In = new ASN1InputStream(new ByteArrayInputStream(scepmsg));
      ASN1Sequence asn1Sequence = null;
      try
      {
        asn1Sequence = (ASN1Sequence) seqAsn1In.readObject();
      }
      finally
      {
        seqAsn1In.close();
      }

      ContentInfo contentInfo = ContentInfo.getInstance(asn1Sequence);

      String contentTypeId = contentInfo.getContentType().getId();
      // Rejects any content type other than signed data, e.g. an enveloped-data message.
      if (!contentTypeId.equals(CMSObjectIdentifiers.signedData.getId()))
      {
        throw new ScepOperationException("request is invalid, content is not of type Signed Data");
      }

      SignedData signedData = SignedData.getInstance(contentInfo.getContent());

      ASN1Set certs = signedData.getCertificates();
      // Only the first entry of the set becomes the signer certificate; it is not matched against
      // the signer info.
      if (certs.size() > 0)
      {
        ASN1Encodable derCert = certs.getObjectAt(0);
        if (derCert != null)
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // Re-encodes the entry as DER so the JCA certificate factory receives plain certificate
          // bytes.
          baos.write(derCert.toASN1Primitive().getEncoded(ASN1Encoding.DER));
          if (baos.size() > 0)
          {
            try
            {
              // Requires the Bouncy Castle provider to be registered; NoSuchProviderException is
              // not a CertificateException, so it goes straight to the outer catch.
              CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
              ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
              signerCertificate = cf.generateCertificate(bais);
            }
            catch (CertificateException e)
            {
              // The outer catch wraps this again, so callers see "could not parse SCEP request"
              // with this exception as its cause.
              throw new ScepOperationException("could not parse signer certificate", e);
            }
          }
        }
      }

      SignerInformationStore signerStore = csd.getSignerInfos();

      Iterator<?> signerIter = signerStore.getSigners().iterator();
      while (signerIter.hasNext())
      {
        Object obj = signerIter.next();
        if (!(obj instanceof SignerInformation))
        {
          continue;
        }
        SignerInformation signer = (SignerInformation) obj;

        AttributeTable attribTable = signer.getSignedAttributes();
        // AttributeTable.get returns null when the attribute is absent, so a signer without
        // message type, sender nonce or transaction ID fails in the dereference below and lands in
        // the outer catch.
        Attribute msgType = attribTable.get(new ASN1ObjectIdentifier(ScepRequestMessage.OID_MESSAGETYPE));
        ASN1Encodable[] values = msgType.getAttributeValues();
        for (ASN1Encodable messagetypeValue : values)
        {
          // The value must be a printable string holding a decimal number: "19" passes, while "3"
          // or a non-numeric string makes init fail.
          int messageType = Integer.parseInt(((DERPrintableString) messagetypeValue).getString());
          if (messageType != ScepRequestMessage.MSGTYPE_PKCSREQ)
          {
            throw new ScepOperationException(
                "unsupported SCEP message type \"" + messageType + "\" requested");
          }
        }

        Attribute senderNonceAttrib = attribTable.get(new ASN1ObjectIdentifier(ScepRequestMessage.OID_SENDERNONCE));
        values = senderNonceAttrib.getAttributeValues();
        for (ASN1Encodable nonceValue : values)
        {
          // Stored as Base64 so it can travel as a String; e.g. a 16-byte nonce becomes 24
          // characters, and the response side decodes it back to the same bytes.
          senderNonce = Base64.encodeBase64String(((DEROctetString) nonceValue).getOctets());
          logger.debug("parsed senderNonce is \"" + senderNonce + "\"");
        }

        Attribute transId = attribTable.get(new ASN1ObjectIdentifier(ScepRequestMessage.OID_TRANSACTIONID));
        values = transId.getAttributeValues();
        for (ASN1Encodable transIdValue : values)
        {
          // With several signers or values, the last value read wins.
          transactionId = ((DERPrintableString) transIdValue).getString();
          logger.debug("parsed transactionId is \"" + transactionId + "\"");
        }
      }

    }
    catch (Exception e)
    {
      // Every exception in init, including ScepOperationException raised above, is rewrapped with
      // this message.
      throw new ScepOperationException("could not parse SCEP request", e);
    }
  }

  public String getChallenge()
  {
    // Needs the constructor to have stored a PKCS#10 request; returns null when no challenge
    // attribute carries a value.
    org.bouncycastle.asn1.pkcs.Attribute[] challengeAttribs = pkcs10Request
        .getAttributes(new ASN1ObjectIdentifier(ScepRequestMessage.PKCS10_ATTR_CHALLENGE_OID));
    // first value of the first challenge attribute that has one
    for (org.bouncycastle.asn1.pkcs.Attribute attr : challengeAttribs)
    {
      ASN1Encodable[] attributeValues = attr.getAttributeValues();
      for (ASN1Encodable value : attributeValues)
      {
        return value.toString();
      }
    }
    return null;

  }

  public String getDigestAlgorithmOid()
  {
    return digestAlgorithmOid;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public Certificate getSignerCertificate()
  {
    return signerCertificate;
  }

  public String getSenderNonce()
  {
    return senderNonce;
  }

  /**
   * Public key and subject come from the PKCS#10 request, not from the signer certificate.
   */
  public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
  {
    return pkcs10Request.getSubjectPublicKeyInfo();
  }

  public X500Name getSubjectDn()
  {
    return pkcs10Request.getSubject();
  }

}
