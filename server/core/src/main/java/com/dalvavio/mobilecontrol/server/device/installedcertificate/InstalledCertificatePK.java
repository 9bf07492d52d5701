/*
 * Holds the two-part key of an installed certificate row: a device id and a certificate
 * fingerprint, embedded in the owning entity as its identity. Equality and hashing both use this
 * same pair, so two keys match only when both fields are equal, nulls included.
 */
package com.dalvavio.mobilecontrol.server.device.installedcertificate;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of table <i>installedcertificate</i>: device id and certificate fingerprint.
 */
@Embeddable
public class InstalledCertificatePK implements Serializable {

    /**
     * JPA requires composite key classes to be Serializable.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "deviceid", nullable = false)
    private Long deviceId;

    @Column(name = "fingerprint", nullable = false)
    private String fingerprint;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(final String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InstalledCertificatePK)) {
            return false;
        }
        InstalledCertificatePK other = (InstalledCertificatePK) o;
        return Objects.equals(deviceId, other.deviceId) && Objects.equals(fingerprint, other.fingerprint);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys always land in the same
        // bucket. If one is changed without the other, hash-based lookups break.
        return Objects.hash(deviceId, fingerprint);
    }
}
