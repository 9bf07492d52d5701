/*
 * Turns a Base64 DER certificate into a serializable summary: readCertificate parses it with the
 * BouncyCastle provider and fills every field through the setters, and fromCertificate reuses that
 * path by encoding an X509Certificate first. Display name, fingerprint and hash are derived from
 * the parsed certificate rather than given by callers. Instances built with new CertInfo() and no
 * setter calls hold only nulls.
 */
package com.dalvavio.mobilecontrol.server.cdi.producer.x509;

import com.dalvavio.mobilecontrol.server.tools.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Contains information of a X.509 certificate.
 */
public class CertInfo implements Serializable {

    private static final long serialVersionUID = 5996126682579212681L;

    private String displayName;

    private Date validFrom;

    private Date validTo;

    private String b64Data;

    private String b64ASN1DER;

    private String fingerprint;

    private String issuer;

    private String subject;

    private byte[] sha256Hash;

    /**
     * Any failure inside, such as a missing BC provider, undecodable data or bytes that are not a
     * certificate, is rethrown as a CertificateException with the cause attached, so callers see
     * one exception type.
     */
    public static CertInfo readCertificate(String b64Data) throws CertificateException {
        try {
            CertInfo info = new CertInfo();
            // The input string is stored as given before parsing, while b64ASN1DER below is
            // rebuilt from the parsed certificate's own encoding, so the two can differ in
            // formatting.
            info.setB64Data(b64Data);

            InputStream in = new ByteArrayInputStream(Base64.decodeBase64(b64Data));
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(in);
            info.setSubject(x509.getSubjectDN().getName());
            X500Name x500name = new JcaX509CertificateHolder(x509).getSubject();
            RDN[] rdNs = x500name.getRDNs(BCStyle.CN);

            // The display name is the first CN value of the subject; a subject without CN, e.g.
            // only O=Example, falls back to the whole subject string.
            if (ArrayUtils.isNotEmpty(rdNs)) {
                info.setDisplayName(IETFUtils.valueToString(rdNs[0].getFirst().getValue()));
            } else {
                info.setDisplayName(info.getSubject());
            }

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            // Hash and fingerprint come from the same digest of the DER encoding, so the
            // fingerprint is a text form of sha256Hash.
            byte[] digest = sha256.digest(x509.getEncoded());
            info.setSha256Hash(digest);
            info.setFingerprint(StringUtils.byteToHexStr(digest));
            info.setValidFrom(x509.getNotBefore());
            info.setValidTo(x509.getNotAfter());
            info.setIssuer(x509.getIssuerDN().getName());
            info.setB64ASN1DER(Base64.encodeBase64String(x509.getEncoded()));
            return info;
        } catch (Exception e) {
            throw new CertificateException("could not read certificate info from base 64 data", e);
        }
    }

    /**
     * getEncoded runs outside any try, so its CertificateEncodingException reaches the caller
     * unwrapped; the encoded form is then parsed a second time by readCertificate.
     */
    public static CertInfo fromCertificate(X509Certificate x509) throws CertificateException {
        return readCertificate(Base64.encodeBase64String(x509.getEncoded()));
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getB64Data() {
        return b64Data;
    }

    public void setB64Data(String b64Data) {
        this.b64Data = b64Data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public byte[] getSha256Hash() {
        return sha256Hash;
    }

    public void setSha256Hash(byte[] sha256Hash) {
        this.sha256Hash = sha256Hash;
    }

    public String getB64ASN1DER() {
        return b64ASN1DER;
    }

    public void setB64ASN1DER(String b64asn1der) {
        b64ASN1DER = b64asn1der;
    }


}
