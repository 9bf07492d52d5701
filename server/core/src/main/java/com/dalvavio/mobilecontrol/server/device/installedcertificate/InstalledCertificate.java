/*
 * Maps a certificate that a device reported as installed onto table installedcertificate. Its key
 * is an embedded id joining the certificate fingerprint and the device id, and the device part is
 * taken from the device relation. The lifecycle callbacks copy the audit user from the linked
 * device before insert, update and removal, so the device must be set before any of these.
 */
package com.dalvavio.mobilecontrol.server.device.installedcertificate;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A certificate a device reported as installed (table <i>installedcertificate</i>).
 */
@Entity
@Table(name = "installedcertificate")
public class InstalledCertificate extends Base {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private InstalledCertificatePK id;

    /**
     * MapsId fills the key's deviceId from this relation. Since the column is not updatable,
     * moving a certificate to another device means a new row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deviceid", updatable = false)
    @MapsId("deviceId")
    private Device device;

    @Column(name = "commonname")
    private String commonName;

    /**
     * DNs can be long, so these columns allow up to 1024 characters.
     */
    @Column(name = "issuerdn", length = 1024)
    private String issuerDN;

    @Column(name = "subjectdn", length = 1024)
    private String subjectDN;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validfrom")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validto")
    private Date validTo;

    @Lob
    @Column(name = "x509data")
    private String x509Data;

    /**
     * Stored as the enum constant name, so renaming a constant breaks reading existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "certificatetype")
    private CertificateType certificateType;

    public String getFingerprint() {
        // Returns null until a fingerprint has been set, because the key is created only then.
        return id != null ? id.getFingerprint() : null;
    }

    public void setFingerprint(final String fingerprint) {
        // The key is created on first use, so the fingerprint can be set before the device.
        if (id == null) {
            id = new InstalledCertificatePK();
        }
        id.setFingerprint(fingerprint);
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(final String commonName) {
        this.commonName = commonName;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(final String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(final String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(final Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(final Date validTo) {
        this.validTo = validTo;
    }

    public String getX509Data() {
        return x509Data;
    }

    public void setX509Data(final String x509Data) {
        this.x509Data = x509Data;
    }

    public CertificateType getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(final CertificateType certificateType) {
        this.certificateType = certificateType;
    }

    // Audit columns follow the device, as for the device properties.
    @PreRemove
    @PreUpdate
    public void preUpdateInstalledCertificate() {
        // Uses the device's last updater and falls back to its inserter. A null device throws
        // NullPointerException here.
        updatedBy = device.getUpdatedBy() != null ? device.getUpdatedBy() : device.getInsertedBy();
    }

    @PrePersist
    public void prePersistInstalledCertificate() {
        // For example, a device inserted by A and later updated by B makes B the certificate's
        // inserter.
        insertedBy = device.getUpdatedBy() != null ? device.getUpdatedBy() : device.getInsertedBy();
    }
}
