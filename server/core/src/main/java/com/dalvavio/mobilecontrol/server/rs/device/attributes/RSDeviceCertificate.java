/*
 * Copies the identity and validity data of an installed certificate into a flat object for output:
 * common name, issuer and subject DNs, fingerprint and the two bounds of its validity period.
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A certificate installed on a device.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceCertificate {

    @XmlElement(required = false, nillable = true)
    protected String commonName;

    @XmlElement(required = false, nillable = true)
    protected String issuerDN;

    @XmlElement(required = false, nillable = true)
    protected String subjectDN;

    @XmlElement(required = false, nillable = true)
    protected String fingerprint;

    /**
     * validFrom and validTo hold whatever Date values the certificate returned and are not checked
     * against each other, so their order is exactly as the source gives it.
     */
    @XmlElement(required = false, nillable = true)
    protected Date validFrom;

    @XmlElement(required = false, nillable = true)
    protected Date validTo;

    public RSDeviceCertificate() {
    }

    /**
     * All six values are assigned as the certificate returns them, with no formatting and no null
     * checks; only cert itself has to be non-null.
     */
    public RSDeviceCertificate(InstalledCertificate cert) {
        this.commonName = cert.getCommonName();
        this.issuerDN = cert.getIssuerDN();
        this.subjectDN = cert.getSubjectDN();
        this.fingerprint = cert.getFingerprint();
        this.validFrom = cert.getValidFrom();
        this.validTo = cert.getValidTo();
    }

    public String getCommonName() {
        return commonName;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }
}
